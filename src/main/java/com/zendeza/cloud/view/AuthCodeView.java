/*
 * Layout for entering a mobile number and a verification code. Tapping the code button checks the
 * number and requests a code; a successful reply starts a one-second countdown on the button that
 * keeps it disabled until the count reaches zero. Submitting the code, by calling doAuthCheck or
 * automatically once six characters are typed, runs a debounced check that sends number and code
 * to the server and hands the parsed users to Callback. Only one request and one progress dialog
 * are live at a time: starting either request cancels the previous one, and detaching from the
 * window cancels everything still pending. The host decides role, code type and whether to proceed
 * through Callback.
 */
package com.zendeza.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.common.ActivityContext;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthCodeView extends LinearLayout implements View.OnClickListener, TextWatcher, ActivityContext {
    public static final String TAG = "AuthCodeView";
    /**
     * Together with COUNT_DOWN_STEP this gives 60 ticks of 1000 ms before the button can be
     * pressed again.
     */
    public static final int COUNT_DOWN_TIME = 60; //秒
    public static final int COUNT_DOWN_STEP = 1000; //毫秒
    
    private EditText mMobileView;
    private EditText mVerifyView;
    
    private android.widget.CheckedTextView mCodeView;
    /**
     * Equal to COUNT_DOWN_TIME when no countdown is running, which is what makes the timer
     * runnable take its start branch.
     */
    private int mCountDowns = COUNT_DOWN_TIME;
    /**
     * Shared by the send-code and check-code requests, so starting one cancels whichever is still
     * in flight; cleared once a reply is handled.
     */
    private Request mAuthRequest;
    private CloudDialog mCloudPushDialog;
    
    /**
     * Most paths call this without a null check, so it must be set before the user types or taps.
     */
    private Callback mCallback;

    public AuthCodeView(Context context) {
        super(context);
    }

    public AuthCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AuthCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AuthCodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    public Context getActivityContext() {
        return getContext();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain children with these ids and these widget types, or the
        // casts and listener setup fail.
        mMobileView = (EditText) findViewById(R.id.mobile);
        mCodeView = (android.widget.CheckedTextView) findViewById(R.id.code);
        mVerifyView = (EditText) findViewById(R.id.verify);
        mVerifyView.addTextChangedListener(this);
        mCodeView.setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    
    public static interface Callback {
        public int getRole();
        public boolean isAuth();// 验证码类型: true为登录/注册验证, false为修改密码/注册新手机验证
        public boolean isResisteNewUser();// 注册新用户, 只是区别修改密码和注册而已
        
        public boolean onAuthCheck();
        public void onAuthSuccess(List<User> users);
        public void onAuthError();
        public boolean onMobileCheck();
        public void onStartGetAuthCode();
        
        public String setMobile(String mobile);
        public String setAuthCode(String code);
        
        /**
         * 验证码自动提交
         */
        public boolean authAutoSubmitEnabled();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        // Example: with auto submit on, typing the sixth character starts a check; each further
        // character restarts the 300 ms wait, so only the last one sends.
        if (s.length() >= 6 && mCallback.authAutoSubmitEnabled()) {
            doAuthCheck();
        }
    }

    /**
     * Debounces checks: any pending run is removed before reposting, so rapid calls collapse into
     * one run 300 ms after the last.
     */
    public void doAuthCheck() {
        if (mAuthCheckRunnable != null) {
            removeCallbacks(mAuthCheckRunnable);
        }
        postDelayed(mAuthCheckRunnable, 300);
    }

    public final Runnable mAuthCheckRunnable = new Runnable() {
        @Override
        public void run() {
            final String mobile = mMobileView.getText().toString();
            // The number is validated again here because the check can run without the send step
            // having happened first.
            if (!validatedPhone(mobile)) {
                CloudToast.create(getActivityContext(), getResources().getString(R.string.input_validate_mobile), 2000).show();
                return;
            }
            // 验证验证码
            final String code = mVerifyView.getText().toString();
            if (!validatedCode(code)) {
                CloudToast.create(getActivityContext(), getResources().getString(R.string.input_validate_auth_code), 2000).show();
                return;
            }
            // Lets the host veto the check, for example when other form fields are not ready.
            if (!mCallback.onAuthCheck())
                return;
            // Cancelling the previous request and dialog first keeps a late reply from an earlier
            // request from reaching the callbacks.
            if (mAuthRequest != null) {
                mAuthRequest.cancel();
            }

            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
            // The dialog cannot be dismissed by the user, which blocks new input until a reply or
            // error closes it.
            mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getActivityContext().getString(R.string.on_authing), null, null);
            mCloudPushDialog.setCancelable(false);
            mCloudPushDialog.show();
            mAuthRequest = Requests.getInstance().checkAuthCodeRequest(mCallback.isResisteNewUser(), mobile, code, new Response.ResponseListener<JSONObject>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mCloudPushDialog != null) {
                        mCloudPushDialog.cancel();
                    }
                    mAuthRequest = null;
                    mCallback.onAuthError();
                    CloudToast.create(getActivityContext(), getResources().getString(R.string.send_auth_code_error), 2000).show();
                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403/* incorrect access token*/) {
                        CloudToast.create(getActivityContext(), getResources().getString(R.string.error_token_expired), 2000).show();
                    }
                }

                @Override
                public void onResponse(JSONObject response) {
                    if (mCloudPushDialog != null) {
                        mCloudPushDialog.cancel();
                    }
                    int result_code = response.optInt("code");
                    // Codes 1 and 2 both count as success; code 2 also shows the server's message.
                    if (result_code == 1 || result_code == 2) {
                        if (result_code == 2) {
                            String msg = response.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                        }
                        mCallback.setAuthCode(code);
                        mCallback.setMobile(mobile);
                        // A missing or empty users array yields an empty list, and entries that
                        // are not JSON objects are skipped.
                        JSONArray arr = response.optJSONArray("users");
                        List<User> l = Lists.newArrayList();
                        if (arr != null && arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject json = arr.optJSONObject(i);
                                if (json != null) {
                                    l.add(new User(json));
                                }
                            }
                        }
                        mCallback.onAuthSuccess(l);
                        // Stops any further countdown ticks once the code has been accepted.
                        mCodeView.removeCallbacks(mVTimerRunnable);
                        mAuthRequest = null;
                    } else {
                        String msg = response.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            CloudToast.create(getActivityContext(), msg, 3500).show();
                        }
                        // Other codes show the server message, if any, and then reuse the error
                        // path, which calls onAuthError and shows the generic failure toast.
                        onErrorResponse(null);
                    }
                }
            });
            Requests.add(mAuthRequest);
        }
    };
    
    @Override
    public void onClick(View v) {
        if (v == mCodeView) {
            final String mobile = mMobileView.getText().toString();
            if (!validatedPhone(mobile)) {
                CloudToast.create(getActivityContext(), getResources().getString(R.string.input_validate_mobile), 2000).show();
                return;
            }
            if (!mCallback.onMobileCheck())
                return;
            
            if (mCallback != null) mCallback.onStartGetAuthCode();
            if (mAuthRequest != null) {
                mAuthRequest.cancel();
            }
            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
            mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getActivityContext().getString(R.string.on_requesting), null, null);
            mCloudPushDialog.setCancelable(false);
            mCloudPushDialog.show();
            // The role number from the host is turned into its role name through a string resource
            // before it is sent.
            String role = getContext().getString(User.getRoleNameResource(mCallback.getRole()));
            mAuthRequest = Requests.getInstance().sendAuthCodeRequest(mCallback.isAuth(), mCallback.isResisteNewUser(), role, mobile, new Response.ResponseListener<JSONObject>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mCloudPushDialog != null) {
                        mCloudPushDialog.cancel();
                    }
                    mAuthRequest = null;
                    dealWithAuthError(error);
                }

                @Override
                public void onResponse(JSONObject response) {
                    if (mCloudPushDialog != null) {
                        mCloudPushDialog.cancel();
                    }
                    // In auth mode any successful HTTP reply starts the countdown without reading
                    // its code; in the other mode the code must be 1 or 2.
                    if (mCallback.isAuth()) {// 验证码类型: true为登录/注册验证, false为修改密码/注册新手机验证
                        mCodeView.removeCallbacks(mVTimerRunnable);
                        // Resetting the count and running the timer directly makes it take its
                        // start branch at once: the button is disabled and shows 60 before the
                        // first delay.
                        mCountDowns = COUNT_DOWN_TIME;
                        mVTimerRunnable.run();
                        mAuthRequest = null;
                    } else {
                        int code = response.optInt("code");
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            mCodeView.removeCallbacks(mVTimerRunnable);
                            mCountDowns = COUNT_DOWN_TIME;
                            mVTimerRunnable.run();
                            mAuthRequest = null;
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }
                }
            });
            Requests.add(mAuthRequest);
        }
    }

    /**
     * Builds the toast text from the parsed error body. Later checks overwrite earlier ones, so
     * error_description wins over error, which wins over detail, and the default text is used only
     * when all three are empty. With debug enabled and a non-zero code, the code is put in front.
     */
    protected void dealWithAuthError(VolleyError error) {
        if (getActivityContext() != null) {
            String message = getActivityContext().getString(R.string.send_auth_code_error);
            JSONObject jsonObject = Utils.parseAuthVolleyError(error);
            int code = jsonObject.optInt("code", 0);
            String description = jsonObject.optString("error_description");
            String cause = jsonObject.optString("error");
            String detail = jsonObject.optString("detail");
            
            if (!TextUtils.isEmpty(detail)) {
                message = detail;
            }
            if (!TextUtils.isEmpty(cause)) {
                message = cause;
            }
            if (!TextUtils.isEmpty(description)) {
                message = description;
            }
            if (code != 0 && Requests.DEBUG_ENABLED) {
                message = getActivityContext().getString(R.string.status_code) + (code) + " " + message;
            }
            
            CloudToast.create(getActivityContext(), message, 2000).show();
        }
    }

    /**
     * Each run shows the current count and reposts itself after one step. Trace: it shows 60 at
     * start, 59 one second later, and 1 at about 59 seconds; the run at 60 seconds finds 0,
     * enables the button again and resets the count.
     */
    private final Runnable mVTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCountDowns == COUNT_DOWN_TIME) {
                mCodeView.setChecked(true);
                mCodeView.setEnabled(false);
                mCodeView.setText(getContext().getString(R.string.count_down_timer, mCountDowns));
                mCountDowns--;
                mCodeView.postDelayed(this, COUNT_DOWN_STEP);
            } else if (mCountDowns == 0) {
                mCodeView.setChecked(false);
                mCodeView.setEnabled(true);
                mCodeView.setText(R.string.get_auth_code_again);
                // Resetting here makes the next countdown take the start branch again.
                mCountDowns = COUNT_DOWN_TIME;
            } else {
                mCodeView.setText(getContext().getString(R.string.count_down_timer, mCountDowns));
                mCountDowns--;
                mCodeView.postDelayed(this, COUNT_DOWN_STEP);
            }
        }
    };

    /**
     * The timer is removed from the code button because it was posted there, while the check
     * runnable was posted on this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mAuthCheckRunnable);
        if (mCodeView != null) {
            mCodeView.removeCallbacks(mVTimerRunnable);
        }
        if (mAuthRequest != null) {
            mAuthRequest.cancel();
            mAuthRequest = null;
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    private boolean validatedPhone(String phone) {
        // The pattern comes from a string resource and must match the whole number, since
        // String.matches anchors at both ends.
        final String phoneNumberPattern = getContext().getString(R.string.phone_number_pattern);
        return !TextUtils.isEmpty(phone) && phone.matches(phoneNumberPattern);
    }
    
    private boolean validatedCode(String code) {
        // Only emptiness is checked here; the six-character length counts only for auto submit.
        return !TextUtils.isEmpty(code);
    }
    
    public String getMobile() {
        return mMobileView.getText().toString();
    }
    
    public String getAuthCode() {
        return mVerifyView.getText().toString();
    }
}
