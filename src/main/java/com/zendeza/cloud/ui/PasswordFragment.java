/*
 * Resets a forgotten password. AuthCodeView collects the mobile and verification code and passes
 * them in through setMobile and setAuthCode. When verification succeeds, onAuthSuccess looks up
 * the accounts bound to that mobile and shows a two-column picker if there are several. The Next
 * button sends the reset with a non-cancelable progress dialog and, on success, opens a dialog
 * whose button goes back. Each of the two requests is kept in a field and cancelled before being
 * replaced. The lookup is cancelled on pause and the reset on destroy.
 */
package com.zendeza.cloud.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.AuthCodeView;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener, AuthCodeView.Callback, AdapterView.OnItemClickListener {
    public static final String TAG = "PasswordFragment";
    // UI References
    private AuthCodeView mAuthCodeView;
    /**
     * The new password, checked with validatePassword both on Next and in onAuthCheck.
     */
    private EditText mPasswordView;
    private ArrayAdapter<String> mUsersAdapter;
    private GridView mUsersView;
    private View mNextView;
    private CloudDialog mCloudPushDialog;

    /**
     * Holds the last values AuthCodeView passed in. onAuthSuccess compares them with the view's
     * current text to catch edits made after the code was requested.
     */
    private String authCode = "";
    private String mMobile = "";

    /**
     * The pending reset request. Its callbacks set it back to null, so a non-null value means a
     * reset is still running.
     */
    private Request mRequest;
    /**
     * The pending user lookup, cleared by its error path and also replaced on each new successful
     * verification.
     */
    private Request mGetUserRequest;

    // Data
    private String mUserId;
    /**
     * Filled only when the lookup returns more than one user, with entries at the same index as
     * the names in the grid.
     */
    private List<User> mUserList;

    // Constructors
    public PasswordFragment() {

    }

    public static PasswordFragment newInstance() {
        return new PasswordFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        // Set up the authcode.
        mAuthCodeView = findView(R.id.auth_code_view);
        mAuthCodeView.setCallback(this);

        // Set up the form.
        mPasswordView = findView(R.id.password);
        mPasswordView.setOnClickListener(this);

        mNextView = findView(R.id.next);
        mNextView.setOnClickListener(this);

        hideKeyBoard();

        // Any touch-down on the root closes the keyboard. Returning false leaves the event to the
        // normal touch handling.
        findView(R.id.root).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MotionEvent.ACTION_DOWN == event.getAction()){
                    hideKeyBoard();
                }
                return false;
            }
        });
    }

    /**
     * Cancels the pending user lookup when the fragment pauses. A password reset still running is
     * left to answer, which closes its progress dialog; onDestroy cancels it.
     */
    @Override
    public void onFragmentPause() {
        if (mGetUserRequest != null) {
            mGetUserRequest.cancel();
        }
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        return onActivityBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the Next button acts here. Taps on the password field also arrive in this method
        // but do nothing.
        if (mNextView == v) {
            if (isAuth()) {
                requestModifyPwd();
            } else {
                requestModifyPwd();
            }
        }
    }

    //点击提交重置密码
    private void requestModifyPwd() {
        String password = mPasswordView.getText().toString();
        // A bad password is reported locally with a toast, and no request or dialog is created.
        if (!validatePassword(password)) {
            CloudToast.create(getActivityContext(), getString(R.string.input_validate_pwd), 2000).show();
        } else {

            // An earlier reset still running is cancelled first, so only one reply can close the
            // dialog and clear mRequest.
            if (mRequest != null) {
                mRequest.cancel();
                mRequest = null;
            }
            // Any dialog left over from an earlier submit is closed before a new one replaces the
            // reference.
            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
            mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getActivityContext().getString(R.string.on_authing), null, null);
            // The dialog cannot be dismissed by the user. Only the request callbacks or onDestroy
            // close it.
            mCloudPushDialog.setCancelable(false);
            mCloudPushDialog.show();

            // The mobile and code are read from AuthCodeView at send time, not from the cached
            // mMobile and authCode fields.
            Requests.add(mRequest = Requests.getInstance().resetPwd(mAuthCodeView.getMobile(), mAuthCodeView.getAuthCode(), password, new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Both outcomes close the dialog and clear mRequest before doing anything
                    // else.
                    if (mCloudPushDialog != null) {
                        mCloudPushDialog.cancel();
                    }
                    mRequest = null;
                    // Showing the error is left to the base class's dealWithAuthError.
                    dealWithAuthError(error);
                }

                @Override
                public void onResponse(JSONObject response) {
                    if (mCloudPushDialog != null) {
                        mCloudPushDialog.cancel();
                    }
                    mRequest = null;

                    showSuccessDialog();
                }
            }));
        }
    }

    @Override
    public int getRole() {
        return 7;
    }

    @Override
    public String setAuthCode(String s) {
        return authCode = s;
    }

    @Override
    public String setMobile(String s) {
        return mMobile = s;
    }

    @Override
    public boolean authAutoSubmitEnabled() {
        // isAuth always returns true in this class, so this always returns false.
        return !isAuth();
    }

    @Override
    public void onAuthSuccess(List<User> users) {
        // The lookup runs only if the mobile and code still match what was last passed in.
        // Otherwise the user is asked to enter a valid mobile and code.
        if (mAuthCodeView.getMobile().equals(mMobile) && mAuthCodeView.getAuthCode().equals(authCode)) {

            // An older lookup is cancelled, so its late reply cannot overwrite the result of this
            // one.
            if (mGetUserRequest != null) {
                mGetUserRequest.cancel();
                mGetUserRequest = null;
            }
            Requests.add(mGetUserRequest = Requests.getInstance().getUserByMobile(mAuthCodeView.getMobile(), new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mGetUserRequest = null;
                }

                @Override
                public void onResponse(JSONObject response) {
                    // 检验code, 根据code返回根据手机号注册和账号的用户列表
                    int code = response.optInt("code");
                    // Codes 1 and 2 both carry a user list, and code 2 also shows the server's msg
                    // as a toast. Any other code shows msg when it is non-empty, then runs the
                    // error path to clear mGetUserRequest.
                    if(code == 1 || code == 2) {
                        if(code == 2) {
                            String msg = response.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                        }

                        JSONArray arr = response.optJSONArray("users");
                        int len = arr.length();
                        // With several accounts, names and User objects are collected in the same
                        // order. For example, three users give three names shown in two rows of
                        // the two-column grid.
                        if(len > 1) {
                            List<String> nameList = new ArrayList<>();
                            User user = null;
                            mUserList = new ArrayList<>();
                            for(int i = 0; i < len; i++) {
                                user = new User(arr.optJSONObject(i));
                                String userName = user.mNickName;
                                nameList.add(userName);
                                mUserList.add(user);
                            }

                            // The adapter and grid are created on the first reply with several
                            // accounts. The null check on mUsersView matters because a ViewStub
                            // can be inflated only once.
                            if(mUsersAdapter == null) {
                                mUsersAdapter = new ArrayAdapter<>(getActivityContext(), R.layout.view_grid_item_user, nameList);
                            }
                            if (mUsersView == null) {
                                ViewStub vs = findView(R.id.vs_users);
                                View view = vs.inflate();
                                mUsersView = (GridView) view.findViewById(R.id.grid);
                                mUsersView.setNumColumns(2);
                                mUsersView.setAdapter(mUsersAdapter);
                                mUsersView.setOnItemClickListener(PasswordFragment.this);
                            }

                            mUsersAdapter.notifyDataSetChanged();

                        } else if(len == 1) {
                            User user = new User(arr.optJSONObject(0));
                            mUserId = String.valueOf(user.mId);
                        } else {
                            // No account for this mobile shows the reset_pwd_un_binding message.
                            CloudToast.create(getActivityContext(), getString(R.string.reset_pwd_un_binding), 2000).show();
                        }
                    } else {
                        String msg = response.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            CloudToast.create(getActivityContext(), msg, 3500).show();
                        }
                        // Passing null only clears mGetUserRequest, since the error handler does
                        // nothing else.
                        onErrorResponse(null);
                    }
                }
            }));
        } else {
            CloudToast.create(getActivityContext(), getString(R.string.input_validate_mobile_and_code), 2000).show();
        }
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
        return true;
    }

    @Override
    public boolean onAuthCheck() {
        // Called by AuthCodeView. It shows the same toast as requestModifyPwd when the password is
        // invalid and returns false.
        String password = mPasswordView.getText().toString();
        boolean isPwdVali = true;
        if (!validatePassword(password)) {
            CloudToast.create(getActivityContext(), getString(R.string.input_validate_pwd), 2000).show();
            isPwdVali = false;
        }
        return isPwdVali;
    }

    @Override
    public void onAuthError() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reset request is cancelled and the dialog closed here, because onFragmentPause
        // leaves them running.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        hideKeyBoard();
    }

    @Override
    protected void hideKeyBoard() {
        super.hideKeyBoard();
    }

    private boolean validatePassword(String s) {
        // Accepts 6 to 16 characters inclusive. "abc12" (5 characters) fails and "abc123" passes,
        // while null and empty strings are rejected by isEmpty before length is read.
        return !TextUtils.isEmpty(s) && s.length() >= 6 && s.length() <= 16;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private void showSuccessDialog() {
        // The only button that acts is the login-now button. It goes back through
        // onFragmentBackPressed, and the negative callback does nothing.
        CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE, getString(R.string.account_modify_pwd_success), null, getString(R.string.login_now), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                onFragmentBackPressed();
            }

            @Override
            public void negativeClicked() {

            }
        });
        dialog.show();
    }
}
