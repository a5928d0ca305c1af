/*
 * Lets a user change their password. The confirm button checks three trimmed fields for length and
 * for the new and confirm values matching, then sends one update request with the user id, current
 * password and new password behind a non-cancelable saving dialog. An error closes the dialog and
 * goes to dealWithAuthError. A delivered response shows a confirmation dialog whose button leaves
 * the screen.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;

import org.json.JSONObject;

public class ModifyPwdFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener {
    
    public static final String TAG = "ModifyPwdFragment";

    /**
     * Implemented by the host activity; only getUserID is called here.
     */
    public interface Callback {
        long getUserID();
        int getRole();
    }

    public static ModifyPwdFragment newInstance() {
        return new ModifyPwdFragment();
    }


    /**
     * Throws unless the activity implements Callback, so onClick can use mCallback freely.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the ModifyPwdFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modify_pwd, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mCurrView = findView(R.id.curr_pwd);
        mNewPwdView = findView(R.id.new_pwd);
        mConfirmPwdView = findView(R.id.new_pwd_confirm);
        mConfirmView = findView(R.id.confirm);
        mConfirmView.setOnClickListener(this);
    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    /**
     * Any pending password request is cancelled with its saving dialog, and the keyboard is
     * hidden, so none outlives the screen. A pause leaves the request running, so its response
     * closes the dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
        }
        hideKeyBoard();
    }

    @Override
    public void onClick(View v) {
        // Checks run in order current, new, confirm, then equality; the first failure toasts and
        // stops, so a 3-character new password is rejected for length before the match check.
        if(v == mConfirmView) {
            // Trimming means surrounding spaces don't count: "  abcdef  " is checked as six
            // characters.
            String currPwd = mCurrView.getText().toString().trim();
            if (!validatePassword(currPwd)) {
                CloudToast.create(getActivityContext(), getString(R.string.input_validate_pwd), 2000).show();
                return;
            }

            String newPwd = mNewPwdView.getText().toString().trim();
            if (!validatePassword(newPwd)) {
                CloudToast.create(getActivityContext(), getString(R.string.input_validate_pwd), 2000).show();
                return;
            }

            String confirmPwd = mConfirmPwdView.getText().toString().trim();
            if (!validatePassword(confirmPwd)) {
                CloudToast.create(getActivityContext(), getString(R.string.input_validate_pwd), 2000).show();
                return;
            }

            if (!newPwd.equals(confirmPwd)) {
                CloudToast.create(getActivityContext(), getString(R.string.pwd_should_be_the_same), 2000).show();
                return;
            }
            // Cancels any earlier request so only the newest one's response is handled.
            if(mRequest != null) {
                mRequest.cancel();
                mRequest = null;
            }
            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
            mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE,
                    null, getActivityContext().getString(R.string.on_saving), null, null);
            // Not cancelable, so the user can't dismiss it while the request runs.
            mCloudPushDialog.setCancelable(false);
            mCloudPushDialog.show();
            Requests.add( mRequest = Requests.getInstance().actionUpdatePwd( "" + mCallback.getUserID(), currPwd,newPwd,
                    new Response.ResponseListener<JSONObject>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (mCloudPushDialog != null)  {
                                mCloudPushDialog.cancel();
                            }
                            mRequest.cancel();
                            mRequest = null;
                            dealWithAuthError(error);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.cancel();
                            }
                            showSuccessDialog();
                        }
                    }));

        }
    }

    /**
     * Length must be 6 to 16 inclusive: 5 or 17 characters fail, 6 and 16 pass, and empty or null
     * fails.
     */
    private boolean validatePassword(String pwd) {
        return !(TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 16);

    }

    /**
     * Its positive button leaves the screen; the negative callback does nothing.
     */
    private void showSuccessDialog() {
        CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON,
                getString(R.string.pwd_modify_success), null, getString(R.string.sure), new
                CloudDialog.OnButtonClickListener() {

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


    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    private CloudDialog mCloudPushDialog;
    private EditText mCurrView;
    private EditText mNewPwdView;
    private EditText mConfirmPwdView;
    private TextView mConfirmView;

    /**
     * Pending update request, cleared on error and cancelled on a new confirm or in onDestroy.
     */
    private Request mRequest;
    private Callback mCallback;
}
