/*
 * Shows a single paper detail fragment under a title bar with a back control, and gives that
 * fragment the user, the zyt credentials and the paper from the intent. If all three credentials
 * arrive in the intent, or there is no user, the fragment is shown right away. Otherwise
 * getZytUser fetches the credentials first, and the content view moves between loading, error and
 * content. On back, the activity returns RESULT_CODE_PAPER_DETAIL together with a refresh flag
 * that the fragment can set.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Paper;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.fragment.PaperDetailFragment;
import com.zendeza.cloud.ui.fragment.PaperSearchResultFragment;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;

import org.json.JSONObject;

public class PaperDetailActivity extends CloudActivity implements PaperDetailFragment.PaperDetailCallback, View.OnClickListener,
        ContentView.ContentListener {

    /**
     * Result extra key that carries needRefresh back to the starting activity.
     */
    public static final String EXTRA_ARGS_NEED_REFRESH = "extra-args-need-refresh";
    public static final int RESULT_CODE_PAPER_DETAIL = 0x1;

    private String mZytUserId;
    private String mZytToken;
    private String mZytMobile;
    /**
     * Stays false unless the fragment calls setNeedRefresh; its value is reported on back.
     */
    private boolean needRefresh = false;
    private Request mGetZytUserRequest;

    public TextView tvTitleCenter;
    private View mLayBackView;
    private ContentView mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_detail);

        tvTitleCenter = findView(R.id.tvTitleCenter);
        mLayBackView = findView(R.id.layBack);
        mLayBackView.setOnClickListener(this);
        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);

        tvTitleCenter.setText(getString(R.string.paper_detail));

        final Intent intent = getIntent();
        mUser = intent.getParcelableExtra("extra-args-user");
        mZytUserId = intent.getStringExtra("zyt_user_id");
        mZytToken = intent.getStringExtra("zyt_token");
        mZytMobile = intent.getStringExtra("zyt_phone");
        refreshUser();
        // Same rule as in the other credential screens: skip the lookup when all three values are
        // present or when no user exists to look them up with.
        if ((!TextUtils.isEmpty(mZytUserId) && !TextUtils.isEmpty(mZytToken) && !TextUtils
                .isEmpty(mZytMobile)) || mUser == null) {
            showFragment();
        } else {
            getZytUser();
        }
    }

    /**
     * Creates a new fragment on each call and replaces whatever the container holds, so showing it
     * after a retry does not stack fragments. commitAllowingStateLoss lets this run from the
     * network callback even after the activity's state was saved.
     */
    private void showFragment() {
        final PaperDetailFragment paperDetailFragment = PaperDetailFragment.newInstance();
        final FragmentTransaction ft = getSupportFragmentTransaction();
        ft.replace(R.id.container, paperDetailFragment, PaperSearchResultFragment.TAG).commitAllowingStateLoss();
    }

    public void back() {
        onActivityBackPressed();
    }

    @Override
    public User getCurrentUser() {
        return mUser;
    }

    @Override
    public String getZytToken() {
        return mZytToken;
    }

    @Override
    public String getZytUserId() {
        return mZytUserId;
    }

    @Override
    public String getZytMobile() {
        return mZytMobile;
    }

    /**
     * Read from the intent on every call rather than cached; it is null when the caller supplied
     * no paper.
     */
    @Override
    public Paper getPaper() {
        return (Paper) getIntent().getSerializableExtra("args-paper-data");
    }

    @Override
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * A result only reaches the caller if it is set before the activity finishes, so it is set
     * here before the base class handles the back press.
     */
    @Override
    public boolean onActivityBackPressed() {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_ARGS_NEED_REFRESH, needRefresh);
        setResult(RESULT_CODE_PAPER_DETAIL, intent);
        return super.onActivityBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == mLayBackView) {
            back();
        }
    }

    /**
     * In this class the error view is shown only from getZytUser, which already needs a non-null
     * mUser, so the retry has no user check.
     */
    @Override
    public void onErrorClick(View v) {
        getZytUser();
    }

    /**
     * Works the same way as the lookup in OralArithmeticActivity: codes 1 and 2 store userId,
     * token and phone and then show the fragment, and any other code ends in the error view.
     */
    private void getZytUser() {
        if (mGetZytUserRequest != null) {
            mGetZytUserRequest.cancel();
        }
        mContentView.showLoadingView();
        Requests.add(mGetZytUserRequest = Requests.getInstance().getZytUser(
                mUser.mUserName, mUser.mNickName,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivityContext() == null) {
                            return;
                        }
                        // The error view's tap looks the user up again.
                        mGetZytUserRequest.cancel();
                        mContentView.showErrorView();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        String msg;
                        final int code = response
                                .optInt("code");
                        // A missing code reads as 0 and therefore takes the default branch.
                        switch (code) {
                        case 1:
                        case 2:
                            if (code == 2) {
                                msg = response
                                        .optString("msg");
                                CloudToast.create(getActivityContext(), msg,
                                        2000).show();
                            }
                            mZytUserId = response
                                    .optString("userId");
                            mZytToken = response
                                    .optString("token");
                            mZytMobile = response
                                    .optString("phone");
                            mContentView.showContentView();
                            showFragment();
                            break;
                        default:
                            msg = response
                                    .optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg,
                                        3500).show();
                            }
                            onErrorResponse(null);
                            break;
                        }

                    }
                }));

    }
    
    /**
     * Cancels a credential lookup that is still running when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGetZytUserRequest != null) {
            mGetZytUserRequest.cancel();
        }
    }

}
