/*
 * Runs a sign-in or registration step in which AuthCodeView handles the mobile number and auth
 * code, with this fragment as its Callback. The host activity says whether a new user is being
 * registered. Only in that case is the password field shown and checked for a length of 6 to 16
 * characters during the auth check. Tapping next starts doAuthCheck, and a successful auth passes
 * the mobile number and password to the activity's authSuccess. The keyboard is hidden when the
 * view is created, when the root is touched, after next is tapped and when the fragment stops.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.view.AuthCodeView;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;

import java.util.List;

public class SignInFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener,
		View.OnClickListener, AuthCodeView.Callback {

	public static final String TAG = "FragmentSignIn";

	private HeadView mHeadView;
	private AuthCodeView mAuthCodeView;
	private EditText mPasswordView;
	private View mNextView;

	private Callback mCallback;

	/**
	 * Nothing in this class sets this flag, so isAuth() always returns false.
	 */
	private boolean isAuth = false;

	/**
	 * The host activity supplies the role and the registration mode, and receives the entered
	 * credentials once auth succeeds.
	 */
	public interface Callback {
		 public int getRole();
		public boolean isRegisterNewUser();
		public void authSuccess(SignInFragment fragment, String mobile, String password);
	}

	public static SignInFragment newInstance() {
		return new SignInFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The activity that instance this fragment should implement its Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sign_in, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mHeadView = findView(R.id.head_view);
		mHeadView.setLeftViewClickListener(this);

		mAuthCodeView = findView(R.id.auth_code_view);
		mAuthCodeView.setCallback(this);
		mPasswordView = findView(R.id.password);
		mPasswordView.setOnClickListener(this);

		mNextView = findView(R.id.next);
		mNextView.setOnClickListener(this);

		hideKeyBoard();

		// Visibility is decided once, when the view is created, from isRegisterNewUser.
		if (!mCallback.isRegisterNewUser()) {
			mPasswordView.setVisibility(View.GONE);
		} else {
			mPasswordView.setVisibility(View.VISIBLE);
		}
		findView(R.id.root).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The keyboard is hidden on touch-down, and returning false lets the touch carry
				// on to other handlers.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hideKeyBoard();
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == mNextView) {
			// The auth check starts before the keyboard is hidden.
			mAuthCodeView.doAuthCheck();
			hideKeyBoard();
		}
	}

	@Override
	public void onLeftViewClick(TextView view) {
		onFragmentBackPressed();
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Unlike the other fragments, this returns the activity's own result instead of always
		// true.
		return onActivityBackPressed();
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

	@Override
	public boolean onAuthCheck() {
		// The password is checked only when registering; for sign-in this check always passes.
		if (mCallback.isRegisterNewUser()) {
			String password = mPasswordView.getText().toString();
			//判断密码是否在6-16位之间
			if (!validatePassword(password)) {
				CloudToast.create(getActivityContext(), getString(R.string.input_validate_pwd), 2000).show();
				return false;
			}
		}
		return true;
	}

	@Override
	public void onAuthSuccess( List<User> users) {
		// The field is read whether or not it is visible, so when it is hidden the value passed is
		// whatever text it holds.
		String password = mPasswordView.getText().toString();
		mCallback.authSuccess(this, mAuthCodeView.getMobile(), password);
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

		return mCallback.isRegisterNewUser();
	}

	@Override
	public boolean isAuth() {

		return isAuth;
	}

	@Override
	public void onAuthError() {

	}

	@Override
	protected void hideKeyBoard() {
		super.hideKeyBoard();
	}

	@Override
	public void onStop() {
		super.onStop();
		hideKeyBoard();
	}

	private boolean validatePassword(String pwd) {
		// Null and empty strings fail; "abc12" (5 characters) fails, "abc123" (6) passes, and a
		// 17-character string fails.
		return !TextUtils.isEmpty(pwd) && pwd.length() >= 6 && pwd.length() <= 16;
	}
}
