/*
 * Screen offering to bind a mobile number before signing in; the sign-in itself and all account
 * state are handled by the host activity through Callback. Choosing to bind runs the AuthCodeView
 * check; on success the verified number is stored and sign-in starts, leading to the student
 * screen. Choosing not to bind clears the number and signs in anyway, sending existing users to
 * signInSuccess and new users to the student screen. The fragment also serves as AuthCodeView's
 * callback, mostly with fixed answers.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.view.AuthCodeView;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;

import java.util.List;

/**
 * 绑定手机
 * </p>
 */
public class BindingFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener,
        AuthCodeView.Callback,
        View.OnClickListener {

    public static final String TAG = "BindingFragment";
    private Callback mCallback;
    private TextView mNotNowView, mNowView;
    private AuthCodeView mAuthCodeView;

    /**
     * Returned by isAuth; nothing in this class sets it to true.
     */
    private boolean isAuth = false;

    public static BindingFragment newInstance() {
        return new BindingFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the BindingFragment#Callback.");
        }

        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_binding, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mAuthCodeView = findView(R.id.auth_code_view);
        mAuthCodeView.setCallback(this);
        mNotNowView = findView(R.id.not_binding_now);
        mNowView = findView(R.id.binding_now);
        mNotNowView.setOnClickListener(this);
        mNowView.setOnClickListener(this);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public int getRole() {
        return mCallback.getRole();
    }

    @Override
    public String setAuthCode(String code) {
        return null;
    }

    @Override
    public String setMobile(String mobile) {
        return null;
    }

    @Override
    public boolean authAutoSubmitEnabled() {
        return false;
    }

    /**
     * Both this and onMobileCheck return true, so the fragment adds no validation of its own.
     */
    @Override
    public boolean onAuthCheck() {
        return true;
    }

    @Override
    public void onAuthError() {

    }

    @Override
    public void onAuthSuccess(List<User> users) {
        // Read the number from the view after verification and store it on the host before signing
        // in.
        mCallback.setMobile(mAuthCodeView.getMobile());
        mCallback.startSigInRequest(new LoginActivity.SignInListener() {
            @Override
            public void onSuccess(User user) {
                mCallback.setUserName(user.mUserName);
                mCallback.showStudentFragment(BindingFragment.this);
            }

            @Override
            public void onFailed() {

            }
        });
    }

    @Override
    public boolean onMobileCheck() {
        return true;
    }

    @Override
    public void onStartGetAuthCode() {

    }

    @Override
    public boolean isResisteNewUser() {
        return false;
    }

    @Override
    public boolean isAuth() {
        return isAuth;
    }

    /**
     * Signs in without a bound number. On failure it shows a toast and leaves this screen; on
     * success it routes by whether the account is newly registered.
     */
    private void requestSign() {
        mCallback.startSigInRequest(new LoginActivity.SignInListener() {
            @Override
            public void onFailed() {
                CloudToast.create(getActivityContext(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                BindingFragment.super.onActivityBackPressed();
            }

            @Override
            public void onSuccess(User user) {
                mCallback.setUserName(user.mUserName);
                if (!mCallback.isRegisterNewUser())
                    mCallback.signInSuccess(BindingFragment.this);
                else {
                    mCallback.showStudentFragment(BindingFragment.this);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        if (v == mNowView) {
            mAuthCodeView.doAuthCheck();
        } else if (v == mNotNowView) {
            // The mobile is cleared to an empty string before the sign-in that skips binding.
            mCallback.setMobile("");
            requestSign();
        }
    }

    /**
     * positiveClicked does nothing, while negativeClicked clears the mobile and signs in the same
     * way as the not-now view.
     */
    private void showDialog() {
        CloudDialog dialog = new CloudDialog(
                getActivityContext(), CloudDialog.ButtonStyle.CANCEL_OK,
                getString(R.string.binding_tips), null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
            }

            @Override
            public void negativeClicked() {
                mCallback.setMobile("");
                requestSign();
            }
        });
        dialog.show();
    }

    /**
     * Host contract that supplies role, credentials and class, and that performs sign-in and
     * navigation.
     */
    public interface Callback {

        int getRole();

        String getNickName();

        String getPassword();

        String getClazz();

        void startSigInRequest(LoginActivity.SignInListener signInListener);

        void signInSuccess(BindingFragment bindingFragment);

        boolean isRegisterNewUser();

        void setUserName(String name);

        void setMobile(String mobile);

        void showStudentFragment(BindingFragment bindingFragment);

    }

}
