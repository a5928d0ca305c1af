/*
 * Shows the learning home screen's feature icons and opens the matching activity once an icon's
 * shrink animation ends. On view creation it asks the server for a separate set of account
 * credentials (user id, token, phone) if any is missing and keeps them in fields. Those
 * credentials and the current user are then passed as extras to whichever activity is opened. The
 * host activity supplies the current user through Callback, and it must implement it.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.activity.ChooseClassesActivity;
import com.zendeza.cloud.ui.activity.CompositionEnjoyActivity;
import com.zendeza.cloud.ui.activity.OralArithmeticActivity;
import com.zendeza.cloud.ui.activity.PaperSearchActivity;
import com.zendeza.cloud.util.SPUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.widgets.MainIconView;

import org.json.JSONObject;

public class LearningFragment extends CloudFragment implements MainIconView.OnShrinkAnimListener
{
    
    /**
     * The three ARGS keys below name the intent extras that carry the fetched credentials to the
     * launched activities.
     */
    public static final String TAG = LearningFragment.class.getSimpleName();
    
    public static final String ARGS_ZYT_USER_ID = "zyt_user_id";
    
    public static final String ARGS_ZYT_TOKEN = "zyt_token";
    
    public static final String ARGS_ZYT_PHONE = "zyt_phone";
    
    public interface Callback
    {
        User getCurrentUser();
    }
    
    private Callback mCallback;
    
    public static LearningFragment newInstance()
    {
        return new LearningFragment();
    }
    
    private MainIconView mCompositionView;
    
    private MainIconView mArithmeticView;
    
    private MainIconView mSearchPaperView;
    
    private String mZytUserId;
    
    private String mZytToken;
    
    private String mZytMobile;
    
    /**
     * Pending credential fetch, cancelled before a new one starts and when the fragment pauses.
     */
    private Request mGetZytUserRequest;
    
    private User mUser;
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof Callback)
        {
            mCallback = (Callback) activity;
        }
        else
        {
            // Every later step reads the user from the host, so a host without Callback is
            // rejected at attach time.
            throw new IllegalArgumentException("The container activity should implement the " + TAG + "#Callback.");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_learning, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mCompositionView = findView(R.id.icon_composition);
        mArithmeticView = findView(R.id.icon_arithmetic);
        mSearchPaperView = findView(R.id.icon_exam);
        mCompositionView.setOnShrinkAnimListener(this);
        mArithmeticView.setOnShrinkAnimListener(this);
        mSearchPaperView.setOnShrinkAnimListener(this);
        // Both icons start hidden and take up space; nothing shown here makes them visible again.
        mSearchPaperView.setVisibility(View.INVISIBLE);
        mArithmeticView.setVisibility(View.INVISIBLE);
        mUser = mCallback.getCurrentUser();
        // Fetches only when a credential is missing; on the first view all three fields are still
        // null.
        if (TextUtils.isEmpty(mZytUserId) || TextUtils.isEmpty(mZytToken) || TextUtils.isEmpty(mZytMobile))
        {
            getZytUser();
        }
        
        // 角色为 2 且学段大于 1 时隐藏口算练习入口
        if (mUser.mRole == 2)
        {
            try
            {
                int stage = Integer.parseInt(mUser.mStage);
                if (stage > 1)
                {
                    // GONE removes the icon from the layout, unlike INVISIBLE above.
                    mArithmeticView.setVisibility(View.GONE);
                }
            }
            catch (NumberFormatException ignore)
            {
                
            }
        }
        
        initBanner();
    }
    
    private void initBanner()
    {
    }
    
    private void getZytUser()
    {
        if (mGetZytUserRequest != null)
        {
            // Only one fetch is kept pending; starting again cancels the earlier one.
            mGetZytUserRequest.cancel();
        }
        User user = mCallback.getCurrentUser();
        Requests.add(mGetZytUserRequest = Requests.getInstance().getZytUser(user.mUserName, user.mNickName,
                new Response.ResponseListener<JSONObject>()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        mGetZytUserRequest.cancel();
                    }
                    
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        int code = response.optInt("code");
                        // Codes 1 and 2 both deliver credentials; code 2 also shows the server's
                        // message for 2 seconds.
                        if (code == 1 || code == 2)
                        {
                            if (code == 2)
                            {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            mZytUserId = response.optString("userId");
                            mZytToken = response.optString("token");
                            mZytMobile = response.optString("phone");
                        }
                        else
                        {
                            // Any other code shows a non-empty server message for 3.5 seconds,
                            // then takes the error path, which cancels the request; the old
                            // credential fields are left as they were.
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg))
                            {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }
                }));
    }
    
    @Override
    public void onShrinkAnimEnd(View v)
    {
        // When the permission check with level 3 returns true, nothing is opened.
        if (Utils.permissionCheck(getActivityContext(), mCallback.getCurrentUser(), 3, true))
        {
            return;
        }
        Intent intent;
        if (v == mCompositionView)
        {
            intent = new Intent(getActivityContext(), CompositionEnjoyActivity.class);
        }
        else if (v == mArithmeticView)
        {
            // The flag defaults to true, so until it is stored as false the class chooser opens
            // instead of the arithmetic screen.
            boolean first = SPUtils.getInstance().getBoolean("first_input_arithmetic", true);
            if (first)
            {
                intent = new Intent(getActivityContext(), ChooseClassesActivity.class);
            }
            else
            {
                intent = new Intent(getActivityContext(), OralArithmeticActivity.class);
            }
        }
        else if (v == mSearchPaperView)
        {
            intent = new Intent(getActivityContext(), PaperSearchActivity.class);
        }
        else
        {
            // Only the three icons register this listener, so any other view is treated as a
            // programming error.
            throw new IllegalArgumentException("Unknown intent");
        }
        // Sends whatever credentials are held at this moment, along with the user read when the
        // view was created.
        intent.putExtra(ARGS_ZYT_USER_ID, mZytUserId);
        intent.putExtra(ARGS_ZYT_TOKEN, mZytToken);
        intent.putExtra(ARGS_ZYT_PHONE, mZytMobile);
        intent.putExtra("extra-args-user", mUser);
        startActivity(intent);
    }
    
    @Override
    public void onFragmentPause()
    {
        super.onFragmentPause();
        if (mGetZytUserRequest != null)
        {
            // The fetch is not started again on resume; it only runs from onViewCreated.
            mGetZytUserRequest.cancel();
        }
    }
}
