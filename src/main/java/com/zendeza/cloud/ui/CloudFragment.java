/*
 * Adds shared network-error handling and a bonus-point pickup on top of BaseFragment. When a
 * request gets a 403, onNetWorkError starts a two-step re-login for the activity's user. It first
 * fetches the stored password, then requests an auth token and stores it with Utils.setTokenInfo.
 * dealWithAuthError turns an auth error body into a toast. pickUpBonusPoint queries the bonus
 * endpoint and then calls the overridable onPickUpBonusPointSuccess hook. Each request sits in its
 * own field, so a repeat call cancels the previous one.
 */
package com.zendeza.cloud.ui;

import android.content.Context;
import android.text.TextUtils;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.android.ycl.volley.toolbox.HttpHeaderParser;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.common.BaseFragment;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class CloudFragment extends BaseFragment {

	private Request mGetTokenRequest;
	private Request mGetOriginPwdRequest;
	private Request mQueryBonusPointRequest;

	@Override
	public void onDetach() {
		super.onDetach();
		// Toasts are cancelled when the fragment detaches.
		CloudToast.cancelAllCloudToasts();
	}

	/**
	 * 返回403时用当前用户重新获取令牌
	 * 
	 * @return 是否已处理该错误
	 */
	protected boolean onNetWorkError(final VolleyError error, final Context originContext, final Class<?> targetClass) {
		// Returns true only when the error has a network response with status 403 and both
		// arguments are non-null; targetClass is only null-checked. Debug builds also toast the
		// raw body, decoded with the charset from the response headers. The host must be a
		// CloudActivity, since its mUser is read through a cast.
		boolean isErrHandled = false;
		if (null != error && null != error.networkResponse) {
			if (Requests.DEBUG_ENABLED) {
				try {
					String jsonString =
							new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
					CloudToast.create(getActivityContext(), jsonString, 3500).show();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
			if (originContext != null && targetClass != null && error.networkResponse.statusCode == 403) {
				User user = ((CloudActivity) getActivity()).mUser;
				requestPwd(user);
				isErrHandled = true;
			}
		}
		return isErrHandled;
	}

	private void requestPwd(final User user) {
		if (mGetOriginPwdRequest != null) {
			mGetOriginPwdRequest.cancel();
		}
		long uid = user.mId;
		// Code 1 or 2 counts as success, and the returned password goes straight to requestToken.
		// Other codes show msg and end the chain, because the error callback is empty.
		Requests.add(mGetOriginPwdRequest = Requests.getInstance().getOriginPwd(uid, new Response.ResponseListener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject response) {
				int code = response.optInt("code");
				if (!(code == 1 || code == 2)) {
					String msg = response.optString("msg");
					if (!TextUtils.isEmpty(msg)) {
						CloudToast.create(getActivityContext(), msg, 3500).show();
					}
					onErrorResponse(null);
					return;
				}
				if (code == 2) {
					String msg = response.optString("msg");
					CloudToast.create(getActivityContext(), msg, 2000).show();
				}
				String password = response.optString("password");
				requestToken(user, password);
			}

			@Override
			public void onErrorResponse(final VolleyError error) {

			}
		}));
	}

	private void requestToken(final User user, final String password) {
		if (mGetTokenRequest != null) {
			mGetTokenRequest.cancel();
		}
		String account = user.mUserName;
		// The password is trimmed before the token request, so " abc " is sent as "abc".
		Requests.add(mGetTokenRequest = Requests.getInstance().getAuthTokenRequest(account, password.trim(),
				new Response.ResponseListener<JSONObject>() {

					@Override
					public void onResponse(final JSONObject response) {
						try {
							// If storing the token throws, the error path runs, which shows a
							// toast.
							Utils.setTokenInfo(response);
						} catch (Exception e) {
							e.printStackTrace();
							onErrorResponse(null);
						}
					}

					@Override
					public void onErrorResponse(final VolleyError error) {
						mGetTokenRequest = null;
						// The toast is skipped once the fragment is detached, since getString
						// needs an attached activity.
						if (getActivity() == null) {
							return;
						}
						String errorString = getString(R.string.network_error);
						JSONObject errorObject = Utils.parseAuthVolleyError(error);
						String errorDescription = errorObject.optString("error_description");
						if (!TextUtils.isEmpty(errorDescription)) {
							errorString = errorDescription;
						}
						CloudToast.create(getActivityContext(), errorString, 2000).show();
					}
				}));
	}

	protected void dealWithAuthError(final VolleyError error) {
		if (getActivity() == null) {
			return;
		}
		// error_description wins over error, and both win over the generic network text. In debug
		// builds a nonzero code is put in front. For example, code 401 with error "invalid" gives
		// the status_code text followed by "401 invalid".
		String errorString = getString(R.string.network_error);
		JSONObject errorObject = Utils.parseAuthVolleyError(error);
		int errorCode = errorObject.optInt("code", 0);
		String errorDescription = errorObject.optString("error_description");
		String errorMsg = errorObject.optString("error");
		if (!TextUtils.isEmpty(errorMsg)) {
			errorString = errorMsg;
		}
		if (!TextUtils.isEmpty(errorDescription)) {
			errorString = errorDescription;
		}

		if (errorCode != 0 && Requests.DEBUG_ENABLED) {
			errorString = getString(R.string.status_code) + errorCode + " " + errorString;
		}
		CloudToast.create(getActivity(), errorString, 3500).show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A pending bonus query is cancelled when the view is destroyed.
		if (mQueryBonusPointRequest != null) {
			mQueryBonusPointRequest.cancel();
		}
	}

	public void pickUpBonusPoint(String uid, int orderType, String examId, String courseId) {
		if (mQueryBonusPointRequest != null) {
			mQueryBonusPointRequest.cancel();
		}
		Requests.add(mQueryBonusPointRequest =
				Requests.getInstance().queryBonusPoint(uid, orderType, examId, courseId, new Response.ResponseListener<JSONObject>() {

					@Override
					public void onResponse(final JSONObject response) {
						int code = response.optInt("code");
						// The success branch needs code 1 or 2, a non-empty toast and an attached
						// activity. It shows the toast and runs the hook 1000 ms later, checking
						// the activity again first. Every other outcome goes to the error path.
						if (code == 2 || code == 1) {
							String toastMsg = response.optString("toast");
							if (!TextUtils.isEmpty(toastMsg) && getActivity() != null) {

								CloudToast.create(getActivity(), toastMsg, 3500).show();

								mUiHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										if (getActivity() != null) {
											// 拾取成功
											onPickUpBonusPointSuccess();
										}
									}
								}, 1000);
								return;
							}
						}
						onErrorResponse(null);
					}

					@Override
					public void onErrorResponse(final VolleyError error) {
						// The error path clears the field and calls the hook at once if the
						// activity is still attached. So the hook runs on failure too, just
						// without the delay.
						if (mQueryBonusPointRequest != null) {
							mQueryBonusPointRequest.cancel();
							mQueryBonusPointRequest = null;
						}
						if (getActivity() != null) {
							onPickUpBonusPointSuccess();
						}
					}
				}));
	}

	/**
	 * 拾取加分成功，Override
	 */
	protected void onPickUpBonusPointSuccess() {
	}
}
