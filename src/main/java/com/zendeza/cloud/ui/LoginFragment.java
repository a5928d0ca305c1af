/*
 * Drives the login screen: it wires the account and password fields and the buttons, checks the
 * input locally, then sends a login request and acts on the returned code. Depending on that code
 * it either fetches an auth token and hands the built User to the host activity, or sends an
 * account that still needs binding to the role screen. The host activity must implement Callback;
 * it receives every navigation step and stores the cross-platform name, mobile and password.
 * mLoginRequest, mGetTokenRequest and mCloudPushDialog are shared by all flows, so a new request
 * cancels the previous one, and pausing cancels both requests and closes the dialog. Token fields
 * are written into the CloudApplication singleton before loginSuccess is called.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.VerticalViewPager;
import com.zendeza.cloud.widgets.InputMethodRelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also listens for IME actions on the password field and for keyboard show and hide events
 * reported by the root InputMethodRelativeLayout.
 */
public class LoginFragment extends CloudFragment implements View.OnClickListener,
		TextView.OnEditorActionListener, InputMethodRelativeLayout.OnSizeChangedListenner {
	public static final String TAG = "LoginFragment";

	private EditText mAccountView;
	private EditText mPasswordView;
	private View mLoginView;
	private View mForgotPasswordView;
	private View mSignInView;
	/**
	 * Held so an in-flight token request can be cancelled when a new one starts or the fragment
	 * pauses; its error handler sets it back to null.
	 */
	private Request mGetTokenRequest;
	/**
	 * Held for the same reason as mGetTokenRequest; it is nulled when a login fails.
	 */
	private Request mLoginRequest;
	private Callback mCallback;
	/**
	 * One non-cancelable progress dialog reused across login and token requests; each flow closes
	 * it on its own final path.
	 */
	private CloudDialog mCloudPushDialog;

	private Bitmap mBitmap;
	private final int[] mImages = new int[] { R.drawable.bg_guider_first,
			R.drawable.bg_guider_second, R.drawable.bg_guider_tertiary };
	private VerticalViewPager verticalViewPager;
	private InputMethodRelativeLayout layout;
	private LinearLayout login_logo_layout_v;
	private LinearLayout login_logo_layout_h;
	private String mChannelName;
	private String mServer;
	/**
	 * Sliding window of the last four logo tap times from uptimeMillis, oldest at index 0.
	 */
	long[] mHits = new long[4];
	private LinearLayout boot;
	/**
	 * Stops the info toast from being shown again while it is still on screen; it is re-armed 3500
	 * ms later.
	 */
	private boolean mShowFlag = true;

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Precondition: the host must implement Callback, so attaching fails at once rather than
		// at the first callback.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException(
					"The container activity should implement the LoginFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without attaching to container, because the fragment manager adds the view
		// itself.
		final View view = inflater.inflate(R.layout.view_login_auto, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fields and listeners must be bound before any click or keyboard event can reach onClick
		// or onSizeChange.
		initLoginContainer(view);
		final View logoView = findView(R.id.inner_logo);
		logoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Four taps within 500 ms show the app info
				System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
				mHits[mHits.length - 1] = SystemClock.uptimeMillis();
				// Taps at 1000, 1100, 1200 and 1300 ms leave mHits as {1000,1100,1200,1300}, and
				// 1000 >= 1300 - 500 = 800, so the toast shows. A fifth tap at 1900 shifts in
				// 1900, leaving mHits[0] = 1100, which is below 1400, so it fails.
				if (mHits[0] >= (SystemClock.uptimeMillis() - 500) && mShowFlag) {
					// The toast shows the channel name and server label read below; its 3500 ms
					// duration matches the delay before mShowFlag is re-armed.
					CloudToast.create(
							getActivityContext(),
							getString(R.string.about_app_info,
									20,
									mChannelName, mServer), 3500).show();
					mShowFlag = false;
					mUiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mShowFlag = true;
						}
					}, 3500);

				}
			}
		});

		// These values are read after the listener is set, but before any tap can run, because
		// onViewCreated finishes on the UI thread first.
		mChannelName = ((CloudApplication) CloudApplication.getInstance())
				.getChannelName();
		// Picks the test label only when the request server equals the fixed test address; any
		// other server gets the formal label.
		mServer = Requests.mServer.equals("https://test.exam-cloud.example") ? getString(R.string.about_test) :  getString(R.string.about_formal);
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// Pairs with the pause in onFragmentPause, so image loading runs only while the fragment
		// is shown.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onFragmentPause() {
		// Cancelling both requests keeps their listeners from acting on a hidden fragment; the
		// dialog is closed as well because its flow will not finish.
		if (mLoginRequest != null) {
			mLoginRequest.cancel();
		}
		if (mGetTokenRequest != null) {
			mGetTokenRequest.cancel();
		}
		if (mCloudPushDialog != null) {
			mCloudPushDialog.cancel();
		}
		ImageLoader.getInstance().pause();
	}

	/**
	 * 初始化登录界面
	 * 
	 * @param loginContainer
	 */
	private void initLoginContainer(View loginContainer) {
		layout = (InputMethodRelativeLayout) loginContainer
				.findViewById(R.id.root);
		// The root layout reports keyboard show and hide through onSizeChange.
		layout.setOnSizeChangedListenner(this);

		login_logo_layout_v = (LinearLayout) loginContainer
				.findViewById(R.id.login_logo_layout_v);
		login_logo_layout_h = (LinearLayout) loginContainer
				.findViewById(R.id.login_logo_layout_h);

		mAccountView = (EditText) loginContainer.findViewById(R.id.account);
		mAccountView.setOnClickListener(this);

		mPasswordView = (EditText) loginContainer.findViewById(R.id.password);
		mPasswordView.setOnClickListener(this);

		mForgotPasswordView = loginContainer
				.findViewById(R.id.forgot_password);
		mForgotPasswordView.setOnClickListener(this);

		mLoginView = loginContainer.findViewById(R.id.login);
		mLoginView.setOnClickListener(this);

		mSignInView = loginContainer.findViewById(R.id.sign_in);
		mSignInView.setOnClickListener(this);

		// Done or Enter on the password field goes down the same path as the login button, through
		// onEditorAction.
		mPasswordView.setOnEditorActionListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity; the account and password fields are registered too, but
		// they match no branch and do nothing.
		if (v == mSignInView) {
			((CloudApplication) CloudApplication.getInstance())
					.setAuthUserId(null);
			// Registration path: the stored auth user id is cleared first, so the role screen
			// starts without a previous user.
			mCallback.setIsRegisterNewUser(true);
			mCallback.showRoleFragment(LoginFragment.this);
		} else if (v == mForgotPasswordView) {
			mCallback.onForgotPassword(this);
		} else if (v == mLoginView) {
			// Both values are trimmed, so leading and trailing spaces never reach validation or
			// the request.
			final String account = mAccountView.getText().toString().trim();
			final String password = mPasswordView.getText().toString().trim();

			// This check only warns; the checks below still run.
			if (!((CloudApplication) CloudApplication.getInstance())
					.hasNetwork()) {
				final String message = getString(R.string.error_network);
				CloudToast.create(getActivityContext(), message, 3500).show();
			}
			// The checks run in order: empty account, empty password, account pattern, then
			// password length. The first failure shows its toast and stops, and the pattern and
			// length failures share one message.
			if (TextUtils.isEmpty(account)) {
				final String message = getString(R.string.empty_account_tips);
				CloudToast.create(getActivityContext(), message, 2000).show();
			} else if (TextUtils.isEmpty(password)) {
				final String message = getString(R.string.class_manger_tip_nopwd);
				CloudToast.create(getActivityContext(), message, 2000).show();
			} else if (!validatedAccount(account)) {
				final String message = getString(R.string.error_account_and_password);
				CloudToast.create(getActivityContext(), message, 2000).show();
			} else if (!validatedPassword(password)) {
				final String message = getString(R.string.error_account_and_password);
				CloudToast.create(getActivityContext(), message, 2000).show();
			} else {
				requestLoginAppNet(account, password);
			}
		}
	}

	private void requestLoginAppNet(final String account, final String password) {
		// A second tap cancels the earlier login request before a new one is issued.
		if (mLoginRequest != null) {
			mLoginRequest.cancel();
		}
		// A dialog that is already showing is reused, so repeated taps do not stack dialogs.
		if (mCloudPushDialog == null || !mCloudPushDialog.isShowing()) {
			mCloudPushDialog = new CloudDialog(getActivityContext(),
					CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
					getString(R.string.on_sign_in), null, null);
			mCloudPushDialog.setCancelable(false);
			mCloudPushDialog.show();
		}

		// The password gets a fixed prefix, is MD5-hashed and then lower-cased; only this hash
		// goes to the login endpoint, and the raw value is kept for the token request.
		String password2MD5 = "cloud_homework-" + password;

		password2MD5 = Utils.MD5(password2MD5).toLowerCase();


		Requests.add(mLoginRequest = Requests.getInstance()
				.talkNetVersionAppLogin(account, password2MD5,
						new Response.ResponseListener<JSONObject>() {

							@Override
							public void onErrorResponse(VolleyError error) {
								final String message = getString(R.string.error_account_and_password);
								CloudToast.create(getActivityContext(),
										message, 2000).show();

								// Clearing the field marks that no login is in flight; the final
								// else branch below also ends up here through
								// onErrorResponse(null).
								mLoginRequest = null;
								if (mCloudPushDialog != null) {
									mCloudPushDialog.cancel();
								}
							}

							@Override
							public void onResponse(JSONObject response) {
								// optInt gives 0 when code is missing, which falls through to the
								// final else branch.
								int code = response.optInt("code");
								// Code -1 only shows a fixed notice; no user is built.
								if (code == -1) {
									CloudToast.create(getActivityContext(),
											"暂未对幼儿园用户开放!", 2000).show();
								} else if (code == 1 || code == 2) {

									// Code 2 behaves like code 1 but first shows the server's msg.
									if (code == 2) {
										String msg = response.optString("msg");
										CloudToast.create(getActivityContext(),
												msg, 2000).show();

									}

									JSONObject obj = response
											.optJSONObject("user");
									final User user = new User(obj);
									user.mSubject = response
											.optString("subject");
									// For role 3 users the classes are flattened into mClazz as a
									// comma-separated string, so ["a","b","c"] becomes "a,b,c" and
									// an empty array gives "". A missing array leaves mClazz
									// untouched.
									if (user.mRole == 3) {
										JSONArray arr = response
												.optJSONArray("classes");
										if (arr != null) {
											try {
												if (!arr.toString().equals(""))
												{
													StringBuilder sb = new StringBuilder();
													for (int i = 0; i < arr
															.length(); i++) {
														// The last element is appended without a trailing
														// comma.
														if (i == arr.length() - 1) {
															sb.append(arr.optString(i));
														} else {
															sb.append(
																	arr.optString(i))
																	.append(",");
														}
													}
													user.mClazz = sb.toString();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}

									// The token is fetched next; that step makes its own dialog
									// and calls loginSuccess.
									RequestGetAuthTokenNet(user);

								} else if (code == 3) {
									// Code 3 means the account still needs binding, so the
									// credentials are handed to the host for the binding screens.
									if (mCloudPushDialog != null) {
										mCloudPushDialog.cancel();
									}
									mCallback.setIsRegisterNewUser(false);
									mCallback.setUserName(account);
									// The raw password, not the hash, is stored here and used for
									// the token request.
									mCallback.setPassword(password);
									// the account's token first, for the calls that the binding screens make under /api
									Requests.add(mGetTokenRequest = Requests.getInstance().getAuthTokenRequest(account, password,
											new Response.ResponseListener<JSONObject>() {
												@Override
												public void onErrorResponse(VolleyError error) {
													dealWithAuthError(error);
												}

												@Override
												public void onResponse(JSONObject response) {
													try {
														// Any failure while storing the token goes to
														// onErrorResponse(null), which calls
														// dealWithAuthError with null.
														Utils.setTokenInfo(response);
														mCallback.showRoleFragment(LoginFragment.this);
													} catch (Exception e) {
														onErrorResponse(null);
													}
												}
											}));
								} else {
									// For any other code the server msg is shown when present,
									// then onErrorResponse(null) adds the generic message and
									// closes the dialog.
									String msg = response.optString("msg");
									if (!TextUtils.isEmpty(msg)) {
										CloudToast.create(getActivityContext(),
												msg, 3500).show();
									}
									onErrorResponse(null);
								}
							}
						}));
	}

	/**
	 * Request to get the auth token.
	 */
	private void RequestGetAuthTokenNet(final User user) {
		// The dialog from requestLoginAppNet is closed here and replaced by a fresh one below.
		if (mCloudPushDialog != null) {
			mCloudPushDialog.cancel();
		}
		if (!((CloudApplication) CloudApplication.getInstance()).hasNetwork()) {
			final String message = getString(R.string.error_network);
			CloudToast.create(getActivityContext(), message, 3500).show();
		}
		// The credentials are read from the fields again rather than passed in; the token request
		// gets the trimmed password.
		final String account = mAccountView.getText().toString().trim();
		final String password = mPasswordView.getText().toString();

		if (mGetTokenRequest != null) {
			mGetTokenRequest.cancel();
		}
		mCloudPushDialog = new CloudDialog(getActivityContext(),
				CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
				getString(R.string.on_sign_in), null, null);
		mCloudPushDialog.setCancelable(false);
		mCloudPushDialog.show();
		Requests.add(mGetTokenRequest = Requests.getInstance()
				.getAuthTokenRequest(account, password.trim(),
						new Response.ResponseListener<JSONObject>() {

							@Override
							public void onErrorResponse(final VolleyError error) {
								mGetTokenRequest = null;
								if (mCloudPushDialog != null) {
									mCloudPushDialog.cancel();
								}

								// getActivity() is null once the fragment is detached, and then no
								// toast or error handling runs.
								if (getActivity() != null) {

									// parseAuthVolleyError gives an object whose code defaults to
									// 0. An IOException with exactly this message is also treated
									// as 401, which is how HttpURLConnection reports a 401 that
									// carries no challenge header.
									int code = Utils.parseAuthVolleyError(error)
											.optInt("code", 0);
									if (code != 401) {
										if (error != null
												&& "java.io.IOException: No authentication challenges found"
														.equals(error
																.getMessage())) {
											code = 401;
										}
									}

									// If there is no auth token, we need show
									// error information.
									if (code == 401) {
										final String message = getString(R.string.error_account_and_password);
										CloudToast.create(getActivity(),
												message, 3500).show();
									} else {
										dealWithAuthError(error);
									}
								}
							}

							@Override
							public void onResponse(JSONObject response) {
								try {

									// The cross-platform name and mobile come from the token
									// response. If both are empty, the account fills whichever one
									// Utils.isMobile says it is: a mobile-shaped account fills
									// mobile and blanks the name, and any other account does the
									// reverse.
									mCallback.setXPlatformUserName(response
											.optString("user_username"));
									mCallback.setXPlatformUserMobile(response
											.optString("user_mobile"));
									mCallback
											.setXPlatformPassWord(password);
									if ((TextUtils.isEmpty(mCallback
											.getXPlatformUserName())) && TextUtils.isEmpty(mCallback
											.getXPlatformUserMobile())) {
										if (Utils.isMobile(account)) {
												mCallback.setXPlatformUserName("");
												mCallback.setXPlatformUserMobile(account);
										} else {
												mCallback.setXPlatformUserName(account);
												mCallback.setXPlatformUserMobile("");
										}
									}

									// Token fields are stored in the application singleton before
									// loginSuccess; missing keys become empty strings or 0.
									final CloudApplication cloudApplication = (CloudApplication) CloudApplication
											.getInstance();
									cloudApplication.setTokenType(response
											.optString("token_type"));
									cloudApplication.setAuthToken(response
											.optString("access_token"));
									cloudApplication.setAuthUserId(response
											.optString("user_id"));
									cloudApplication.setExpiresIn(response
											.optLong("expires_in"));
									cloudApplication.setScope(response
											.optString("scope"));
									cloudApplication.setRefreshToken(response
											.optString("refresh_token"));

									// The dialog stays up until the host reports through
									// SaveUserListener that the user was saved.
									mCallback.loginSuccess(LoginFragment.this,
											user,
											new LoginActivity.SaveUserListener() {

												@Override
												public void onSuccess(User user) {
													if (mCloudPushDialog != null) {
														mCloudPushDialog
																.cancel();
													}
												}
											});
								} catch (Exception e) {
									// Any exception here reuses the error path with a null error.
									e.printStackTrace();
									onErrorResponse(null);
								}
							}
						}));// end mGetTokenRequest
	}

	private boolean validatedAccount(String account) {
		final String accountPattern = getString(R.string.login_account_pattern);
		// String.matches requires the whole account to match the resource pattern, not just part
		// of it.
		return account.matches(accountPattern);
	}

	private boolean validatedPassword(String password) {
		final int len = password.length();
		// Accepts 6 to 20 characters: a length of 5 fails, 20 passes and 21 fails.
		return len > 5 && len < 21;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Handles a hardware Enter key or the IME Done action; returning false in both cases lets
		// the editor run its default handling too.
		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			mLoginView.performClick();
			return false;
		}
		return false;
	}

	/**
	 * Request login.
	 * 
	 * @param account
	 *            login account
	 * @param password
	 *            login password
	 */
	private void requestLogin(final String account, final String password) {
		if (mLoginRequest != null) {
			mLoginRequest.cancel();
		}
		if (mCloudPushDialog == null || !mCloudPushDialog.isShowing()) {
			mCloudPushDialog = new CloudDialog(getActivityContext(),
					CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
					getString(R.string.on_sign_in), null, null);
			mCloudPushDialog.setCancelable(false);
			mCloudPushDialog.show();
		}

		// Unlike requestLoginAppNet, this sends the password as given through securedLoginRequest;
		// RequestGetAuthToken calls it only after the token fields are stored.
		Requests.add(mLoginRequest = Requests.getInstance()
				.securedLoginRequest(
				account,
				password,
				new Response.ResponseListener<JSONObject>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						final String message = getString(R.string.error_account_and_password);
						CloudToast.create(getActivityContext(), message, 2000)
								.show();

						mLoginRequest = null;
						if (mCloudPushDialog != null) {
							mCloudPushDialog.cancel();
						}
					}

					@Override
					public void onResponse(JSONObject response) {
						int code = response.optInt("code");
						if (code == 1 || code == 2) {

							if (code == 2) {
								String msg = response.optString("msg");
								CloudToast
										.create(getActivityContext(), msg, 2000)
										.show();
							}

							User user = new User(response.optJSONObject("user"));
							user.mSubject = response.optString("subject");
							if (user.mRole == 3) {
								JSONArray arr = response
										.optJSONArray("classes");
								if (arr != null) {
									try {
										if (!arr.toString().equals("")) {
											StringBuilder sb = new StringBuilder();
											for (int i = 0; i < arr.length(); i++) {
												if (i == arr.length() - 1) {
													sb.append(arr.optString(i));
												} else {
													sb.append(
															arr.optString(i))
															.append(",");
												}
											}
											user.mClazz = sb.toString();
										}
									} catch (Exception e) {

									}
								}
							}

							// Here loginSuccess is called directly, and no token request follows.
							mCallback.loginSuccess(LoginFragment.this, user,
									new LoginActivity.SaveUserListener() {

										@Override
										public void onSuccess(User user) {
											if (mCloudPushDialog != null) {
												mCloudPushDialog.cancel();
											}
										}
									});
						} else if (code == 3) {
							// Code 3 goes straight to the role screen without storing credentials
							// or fetching a token.
							if (mCloudPushDialog != null) {
								mCloudPushDialog.cancel();
							}
							mCallback.setIsRegisterNewUser(false);
							mCallback.showRoleFragment(LoginFragment.this);
						} else {
							String msg = response.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								CloudToast.create(getActivityContext(), msg,
										3500).show();
							}
							onErrorResponse(null);
						}
					}
				}));
	}

	/**
	 * Hides the virtual keyboard.
	 */
	@Override
	protected void hideKeyBoard() {
		super.hideKeyBoard();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideKeyBoard();
		// The bitmap is recycled only if it is present and not yet recycled, then cleared so it is
		// not used again.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		// Stops the shared ImageLoader entirely, unlike the pause in onFragmentPause.
		ImageLoader.getInstance().stop();
	}

	/**
	 * Implemented by the host activity, as checked in onAttach; it owns navigation and keeps the
	 * credentials and cross-platform identity between screens.
	 */
	public interface Callback {
		void showRoleFragment(LoginFragment signInFragment);

		void onForgotPassword(LoginFragment signInFragment);

		void loginSuccess(LoginFragment signInFragment, User user,
						  LoginActivity.SaveUserListener saveUserListener);

		void setUserName(String userName);

		void setPassword(String password);

		void setMobile(String mobile);

		String getXPlatformUserName();

		String getXPlatformUserMobile();

		String getXPlatformPassWord();

		void setXPlatformUserMobile(String mobile);

		void setXPlatformPassWord(String userPassWord);

		void setXPlatformUserName(String userName);

		void setIsRegisterNewUser(boolean isRegisterNewUser);
	}

	@Override
	public void onSizeChange(boolean isKeyboardShown, int w, int h) {
		// While the keyboard is shown, the vertical logo is swapped for the horizontal one, the
		// top padding is pulled up by 10 px, and the pager, if set, consumes every touch so it
		// cannot be swiped. Hiding the keyboard reverses all three.
		if (isKeyboardShown) {
			layout.setPadding(0, -10, 0, 0);
			login_logo_layout_v.setVisibility(View.GONE);
			login_logo_layout_h.setVisibility(View.VISIBLE);

			if (verticalViewPager != null) {
				verticalViewPager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning true consumes the event, so the pager never handles it.
						return true;
					}
				});
			}
		} else {
			layout.setPadding(0, 0, 0, 0);
			login_logo_layout_v.setVisibility(View.VISIBLE);
			login_logo_layout_h.setVisibility(View.GONE);
			if (verticalViewPager != null) {
				verticalViewPager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
			}
		}
	}

	/**
	 * Request to get the auth token.
	 */
	private void RequestGetAuthToken() {
		// Here the token is fetched first, then requestLogin runs with the values from the fields.
		if (mCloudPushDialog != null) {
			mCloudPushDialog.cancel();
		}
		if (!((CloudApplication) CloudApplication.getInstance()).hasNetwork()) {
			final String message = getString(R.string.error_network);
			CloudToast.create(getActivityContext(), message, 3500).show();
		}
		// The account is not trimmed here, unlike in onClick, so emptiness is checked on the raw
		// text.
		final String account = mAccountView.getText().toString();
		if (TextUtils.isEmpty(account)) {
			final String message = getString(R.string.error_account_is_empty);
			CloudToast.create(getActivityContext(), message, 3500).show();
		} else {
			final String password = mPasswordView.getText().toString();
			if (TextUtils.isEmpty(password)) {
				final String message = getString(R.string.error_password_is_empry);
				CloudToast.create(getActivityContext(), message, 3500).show();
			} else {
				if (mGetTokenRequest != null) {
					mGetTokenRequest.cancel();
				}
				mCloudPushDialog = new CloudDialog(getActivityContext(),
						CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
						getString(R.string.on_sign_in), null, null);
				mCloudPushDialog.setCancelable(false);
				mCloudPushDialog.show();
				// The trimmed password is sent for the token, while the untrimmed one is stored
				// and passed on to requestLogin.
				Requests.add(mGetTokenRequest = Requests.getInstance()
						.getAuthTokenRequest(account, password.trim(),
								new Response.ResponseListener<JSONObject>() {

									@Override
									public void onErrorResponse(
											final VolleyError error) {
										mGetTokenRequest = null;
										if (mCloudPushDialog != null) {
											mCloudPushDialog.cancel();
										}

										if (getActivity() != null) {

											int code = Utils
													.parseAuthVolleyError(error)
													.optInt("code", 0);
											if (code != 401) {
												if (error != null
														&& "java.io.IOException: No authentication challenges found"
																.equals(error
																		.getMessage())) {
													code = 401;
												}
											}

											// If there is no auth token, we
											// need show error information.
											if (code == 401) {
												final String message = getString(R.string.error_account_and_password);
												CloudToast.create(getActivity(),
														message, 3500).show();
											} else {
												dealWithAuthError(error);
											}
										}
									}

									@Override
									public void onResponse(JSONObject response) {
										try {

											mCallback
													.setXPlatformUserName(response
															.optString("user_username"));
											mCallback
													.setXPlatformUserMobile(response
															.optString("user_mobile"));
											mCallback
													.setXPlatformPassWord(password);
											if ((TextUtils.isEmpty(mCallback
													.getXPlatformUserName())) && TextUtils.isEmpty(mCallback
													.getXPlatformUserMobile())) {
												if (Utils.isMobile(account)) {
														mCallback
																.setXPlatformUserName("");
														mCallback
																.setXPlatformUserMobile(account);
												} else {
														mCallback
																.setXPlatformUserName(account);
														mCallback
																.setXPlatformUserMobile("");
												}
											}

											final CloudApplication cloudApplication = (CloudApplication) CloudApplication
													.getInstance();
											cloudApplication
													.setTokenType(response
															.optString("token_type"));
											cloudApplication
													.setAuthToken(response
															.optString("access_token"));
											cloudApplication
													.setAuthUserId(response
															.optString("user_id"));
											cloudApplication
													.setExpiresIn(response
															.optLong("expires_in"));
											cloudApplication
													.setScope(response
															.optString("scope"));
											cloudApplication
													.setRefreshToken(response
															.optString("refresh_token"));

											// Login runs only after the token fields are stored,
											// so they are set before the login request is built.
											requestLogin(account, password);

										} catch (Exception e) {
											e.printStackTrace();
											onErrorResponse(null);
										}
									}
								}));// end mGetTokenRequest
			}
		}
	}
}
