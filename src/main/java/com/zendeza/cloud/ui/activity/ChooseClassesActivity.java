/*
 * Lets the user pick a textbook edition and then a grade before opening the oral arithmetic
 * practice, carrying the user and three zyt values (id, token, phone) through. When the intent
 * already holds all three values, or holds no user, the grade list appears at once. Otherwise the
 * values are first fetched from the server behind a loading view. The grade and edition lists are
 * fragments in one container, switched by adding or showing them. The fragments read the chosen
 * edition and the zyt values back through the callback getters.
 */
package com.zendeza.cloud.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudActivity;
import com.zendeza.cloud.ui.fragment.ChooseClassesFragment;
import com.zendeza.cloud.ui.fragment.ChooseMaterialFragment;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;

import org.json.JSONObject;

public class ChooseClassesActivity extends CloudActivity implements
        ChooseClassesFragment.Callback, ChooseMaterialFragment.Callback,
        ContentView.ContentListener {

    public static final String TAG = "ChooseClassesActivity";
    /**
     * Edition handed to the fragments through getMaterial; it keeps this default until
     * onCompleteMaterialChoice replaces it.
     */
    public String mMaterial = "人教版";

    private ContentView mContentView;
    private String mZytUserId;
    private String mZytToken;
    private String mZytMobile;

    /**
     * The one pending fetch of the zyt values, kept so that a new fetch or onDestroy can cancel
     * it.
     */
    private Request mGetZytUserRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_calsses);
        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        Intent intent = getIntent();

        mUser = intent.getParcelableExtra("extra-args-user");
        mZytUserId = intent.getStringExtra("zyt_user_id");
        mZytToken = intent.getStringExtra("zyt_token");
        mZytMobile = intent.getStringExtra("zyt_phone");

        // Because && binds tighter than ||, the list shows when all three values are non-empty or
        // when there is no user. Only a user lacking any of the values triggers the fetch, which
        // needs mUser for its name fields.
        if (!TextUtils.isEmpty(mZytUserId) && !TextUtils.isEmpty(mZytToken)
                && !TextUtils.isEmpty(mZytMobile) || mUser == null) {
            showClassesFragment();
        } else {
            getZytUser();
        }
    }

    @Override
    public User getCurrentUser() {
        return mUser;
    }

    /**
     * A chosen grade leads to the practice: it starts with the user and the account values. On the
     * first choice the fragment has already started it and finished this screen.
     */
    @Override
    public void showOralArithmetic() {
        // Once finish() has run, a repeated call returns here and starts nothing more.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, OralArithmeticActivity.class);
        intent.putExtra("extra-args-user", mUser);
        intent.putExtra("zyt_user_id", mZytUserId);
        intent.putExtra("zyt_token", mZytToken);
        intent.putExtra("zyt_phone", mZytMobile);
        startActivity(intent);
        // Finishing removes the chooser, so going back from the practice does not return to it.
        finish();
    }

    @Override
    public void chooseMaterial(int position) {
        showMaterialFragment();
    }

    @Override
    public String getMaterial() {
        return mMaterial;
    }

    @Override
    public String getZytUserId() {
        return mZytUserId;
    }

    @Override
    public String getZytToken() {
        return mZytToken;
    }

    @Override
    public String getZytMobile() {
        return mZytMobile;
    }

    @Override
    public void onCompleteMaterialChoice(String currentMaterial) {
        // The new edition is stored before the grade list resumes, so any read through getMaterial
        // during that resume sees it.
        mMaterial = currentMaterial;
        showClassesFragment();
    }

    @Override
    public void onMaterialBack() {
        super.onActivityBackPressed();
    }

    public void showClassesFragment() {
        FragmentTransaction ft = getSupportFragmentTransaction();
        // The fragment is looked up by tag so that it is added only once. Later calls show the
        // existing instance and call its onFragmentResume instead of building a new one.
        ChooseClassesFragment ccf = (ChooseClassesFragment) findFragment(ChooseClassesFragment.TAG);

        if (ccf == null) {
            ccf = ChooseClassesFragment.newInstance();
            ft.add(R.id.container, ccf, ChooseClassesFragment.TAG)
                    .addToBackStack(TAG);
        } else {
            if (ccf.isHidden()) {
                ft.show(ccf);
            }

            ft.show(ccf);
            ccf.onFragmentResume();
        }

        // Allowing state loss lets this run from the network callback even after the activity
        // state has been saved, where a plain commit would throw.
        ft.commitAllowingStateLoss();
    }

    public void showMaterialFragment() {
        FragmentTransaction ft = getSupportFragmentTransaction();
        ChooseMaterialFragment cmf = (ChooseMaterialFragment) findFragment(ChooseMaterialFragment.TAG);

        if (cmf == null) {
            cmf = ChooseMaterialFragment.newInstance();
            ft.add(R.id.container, cmf, ChooseMaterialFragment.TAG)
                    .addToBackStack(TAG);
        } else {
            if (cmf.isHidden()) {
                ft.show(cmf);
            }

            ft.show(cmf);
            cmf.onFragmentResume();

        }

        // A plain commit throws if it runs after the activity state has been saved, so this must
        // be reached while the activity is active.
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a fetch that is still pending, so a late reply does not reach the views of a
        // destroyed activity.
        if (mGetZytUserRequest != null) {
            mGetZytUserRequest.cancel();
        }
    }

    private void getZytUser() {

        // Cancelling any earlier fetch first keeps at most one in flight, for example when the
        // error view is tapped twice.
        if (mGetZytUserRequest != null) {
            mGetZytUserRequest.cancel();
        }

        mContentView.showLoadingView();
        mGetZytUserRequest = Requests
                .getInstance()
                .getZytUser(mUser.mUserName,mUser.mNickName, new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivityContext() != null) {
                            mGetZytUserRequest.cancel();
                            mContentView.showErrorView();
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 count as success, and 2 also shows the server message for
                        // 2000 ms. Any other code, for example 0, shows a non-empty message for
                        // 3500 ms and then ends on the same error view as a network failure.
                        if (code != 1 && code != 2) {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg,
                                        3500).show();
                            }
                            // Passing null works because onErrorResponse never reads its argument.
                            onErrorResponse(null);
                            return;
                        }

                        if (code == 2) {
                            String msg = response.optString("msg");
                            CloudToast.create(getActivityContext(), msg,
                                    2000).show();
                        }
                        // optString yields an empty string for a missing field, so a reply without
                        // userId leaves mZytUserId empty rather than null.
                        mZytUserId = response.optString("userId");
                        mZytToken = response.optString("token");
                        mZytMobile = response.optString("phone");

                        mContentView.showContentView();
                        showClassesFragment();
                    }
                });

        Requests.add(mGetZytUserRequest);
    }

    @Override
    public void onErrorClick(View view) {
        // A retry needs a user, since the fetch reads its name fields.
        if (mUser != null) {
            getZytUser();
        }
    }
}
