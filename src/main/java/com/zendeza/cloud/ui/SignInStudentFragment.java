/*
 * A student sign-in screen that collects a class id, a display name and, only when registering a
 * new user, a password. Each edit of the class id runs afterTextChanged. Once the id is at least 9
 * characters and matches the class pattern, it requests class info. The response fills a class
 * card that is inflated on first use and sets a login gate with an error message. Both are kept
 * for the last requested id, so retyping that id restores them without a new request. A login tap
 * validates the inputs, checks that gate, hands the values to the host activity's Callback, then
 * either opens binding or starts sign-in.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.listeners.TextLimitListener;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Objects;

import org.json.JSONObject;

/**
 * Sign in as a student.
 * User must enter class id, student name, and a password when registering.
 */
public class SignInStudentFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, View.OnClickListener,
        TextWatcher {

    public static final String TAG = "SignInStudentFragment";

    public static SignInStudentFragment newInstance() {
        return new SignInStudentFragment();
    }

    private EditText mClassIdView;
    private EditText mNameView;
    private EditText mPasswordView;
    private TextView mLoginView;
    private TextLimitListener mTextWatcher;
    /**
     * Set once the ViewStub has been inflated. A second inflate call on the same stub would fail
     * because the stub is no longer in the layout.
     */
    private boolean hasInflate; // Prevent to inflate holder stub view in case that the method 'afterTextChanged' got called many times.
    // Class info view.
    private View mClassView;
    /**
     * The card's text views and the two dividers stay null until the first response with code 1 or
     * 2. Status handling writes to them only after that inflation.
     */
    private TextView mClassInfoView;
    private TextView mClassTeacherView;
    private TextView mClassDistrictView;
    private View mClassInfoDividerLeft;
    private View mClassInfoDividerRight;
    /**
     * The class info request in flight. It is cancelled before each new lookup, on pause and on
     * destroy.
     */
    private Request mRequest;

    /**
     * Set in onAttach and read from onViewCreated onwards, so the attach check must run first.
     */
    private Callback mCallback;
    /**
     * The class id last sent for lookup. onClick sets it to null to force the same id to be
     * requested again.
     */
    private String mRequestClassId;
    /**
     * mLoginEnable and mLoginError describe the id now in the field. mRequestLoginEnable and
     * mRequestLoginError keep the result for mRequestClassId, so it can be copied back when that
     * id is retyped.
     */
    private boolean mLoginEnable = false;
    private String mLoginError = null;
    private boolean mRequestLoginEnable = false;
    private String mRequestLoginError = null;

    /**
     * Android re-creates fragments through a public no-argument constructor, so construction needs
     * no arguments.
     */
    public SignInStudentFragment() {

    }

    /**
     * Throws IllegalArgumentException if the host activity does not implement Callback, so every
     * later mCallback call can assume a non-null host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException(
                    "The activity that instance this fragment should implement its Callback.");
        }
        mCallback = (Callback) activity;
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sign_in_student, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The head view's left button is routed through onLeftViewClick to the same back handling
        // as a system back press.
        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mClassIdView = findView(R.id.class_id);
        mClassIdView.addTextChangedListener(this);
        mPasswordView = findView(R.id.password);
        mPasswordView.setOnClickListener(this);
        mNameView = findView(R.id.name);
        mNameView.setOnClickListener(this);
        // The name field gets a TextLimitListener built with the activity context and 8.
        mTextWatcher = new TextLimitListener(getActivityContext(), 8);
        mTextWatcher.setEditText(mNameView);
        mLoginView = findView(R.id.login);
        mLoginView.setOnClickListener(this);
        hideKeyBoard();
        // The password field shows only when registering. onClick validates the password in the
        // same case only, so a hidden field is never checked.
        if (!mCallback.isRegisterNewUser()) {
            mPasswordView.setVisibility(View.GONE);
        } else {
            mPasswordView.setVisibility(View.VISIBLE);
        }

        // Hide soft keyboard when touching outside the inputs.
        findView(R.id.root).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyBoard();
                }
                // Returning false leaves the touch unconsumed, so the views under the finger still
                // receive it after the keyboard is hidden.
                return false;
            }
        });
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * Delegates to onActivityBackPressed and returns true to report the back press as handled.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    /**
     * Pause cancels the request but keeps the reference. onDestroy both cancels it and sets it to
     * null.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        hideKeyBoard();
    }

    /**
     * Only the login view acts here. The name and password views also use this listener but match
     * no branch. The checks run in order: class id, then name, then password, and the first
     * failure shows a 2000 ms toast and stops.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login) {
            String classId = mClassIdView.getText().toString().trim();
            if (!validateClassId(classId)) {
                CloudToast.create(getActivityContext(), getString(R.string.input_validate_class_id), 2000).show();
                return;
            }
            String name = mNameView.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                CloudToast.create(getActivityContext(), getString(R.string.input_validate_name), 2000).show();
                return;
            }
            String pwd = mPasswordView.getText().toString().trim();
            if (mCallback.isRegisterNewUser() && !validatePassword(pwd)) {
                CloudToast.create(getActivityContext(), getString(R.string.input_validate_pwd), 2000).show();
                return;
            }

            // An id that the class check looks up goes through only when the check found a usable
            // class. If no check has finished yet, or the request failed or was cancelled, the
            // click is blocked and the id is looked up again. Shorter ids are not looked up.
            if (!mLoginEnable && classId.equals(mRequestClassId)) {
                CloudToast.create(getActivityContext(), !TextUtils.isEmpty(mLoginError) ? mLoginError
                        : getString(R.string.data_loading), 2000).show();
                if (TextUtils.isEmpty(mLoginError)) {
                    mRequestClassId = null;
                    afterTextChanged(mClassIdView.getText());
                }
                return;
            }
            // Values are stored on the host before navigating, so the binding step or the sign-in
            // request can read them from the Callback.
            mCallback.setClazz(classId);
            if (mCallback.isRegisterNewUser()) {
                mCallback.setPassword(pwd);
            }
            mCallback.setNickName(name);
            // Binding is shown when registering or when the host has no mobile number. For
            // example, a known mobile in login mode goes straight to requestSign.
            if ((mCallback.isRegisterNewUser() || TextUtils.isEmpty(mCallback.getMobile()))) {
                mCallback.showBindingFragment(this);
            } else {
                requestSign();
            }
        }
    }

    /**
     * The pattern comes from a string resource. String.matches must match the whole id, not just a
     * prefix.
     */
    private boolean validateClassId(String classId) {
        return !TextUtils.isEmpty(classId) && classId.matches(getString(R.string.account_class_pattern));
    }

    /**
     * The trimmed length must be 6 to 16 inclusive. For example, a 5-character entry is rejected
     * and a 6-character one accepted.
     */
    private boolean validatePassword(String pwd) {
        return !TextUtils.isEmpty(pwd) && pwd.length() >= 6 && pwd.length() <= 16;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Builds fresh drawables on every change. Bounds are set to their minimum size because
     * setCompoundDrawables, unlike its intrinsic-bounds variant, draws nothing without bounds.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        final Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_login_student_account);
        final Drawable drawableRight = getResources().getDrawable(R.drawable.ic_login_del);
        if (drawableLeft != null) {
            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
                    drawableLeft.getMinimumHeight());
        }
        if (drawableRight != null) {
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(),
                    drawableRight.getMinimumHeight());
        }

        // An empty field shows only the left account icon and drops the clear icon.
        if (s.length() == 0) {
            mClassIdView.setCompoundDrawables(drawableLeft,
                    null, null, null);
        } else {
            // Index 2 of getCompoundDrawables is the right-hand drawable. Checking it installs the
            // clear icon and its touch listener only when the icon is not already shown, not on
            // every keystroke.
            if (mClassIdView.getCompoundDrawables()[2] == null) {
                mClassIdView.setCompoundDrawables(drawableLeft, null,
                    drawableRight, null);
                mClassIdView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (mClassIdView != null
                                    && mClassIdView.getCompoundDrawables()[2] != null
                                    && mClassIdView.getCompoundDrawables()[2].getBounds() != null) {
                                // Compares the raw screen X of the release with the view's right
                                // edge minus the icon width. For example, right 1000 and icon
                                // width 48 means a release at X 952 or more clears the field.
                                if (event.getRawX() >= (mClassIdView.getRight() - mClassIdView
                                        .getCompoundDrawables()[2].getBounds().width())) {
                                    // Clearing the text fires the text watcher again, so
                                    // afterTextChanged sees an empty id and hides the class card.
                                    // Returning true consumes the touch.
                                    mClassIdView.setText("");
                                    mClassIdView.setCompoundDrawables(drawableLeft,
                                            null, null, null);
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit clears the login gate first, so a result from an earlier class id can never
        // let a different id through; only a status 0 response, or the kept result of the id last
        // requested, sets mLoginEnable back to true.
        mLoginEnable = false;
        mLoginError = null;
        String classId = s.toString();
        // For example, an 8-character id hides the card and returns before any request.
        // mRequestClassId is left as it was, so completing that id again later reuses its kept
        // result.
        if (TextUtils.isEmpty(classId) || classId.length() < 9) {
            if (mClassView != null) {
                mClassView.setVisibility(View.GONE);
            }
            return;
        }

        // Retyping the id that was last requested (e.g. deleting and re-adding its last digit)
        // only shows the card again and sends no new request. The login gate is restored from the
        // result kept for that id.
        if (Objects.equals(classId, mRequestClassId)) { // Class info already requested for this id.
            mLoginEnable = mRequestLoginEnable;
            mLoginError = mRequestLoginError;
            if (mClassView != null) {
                mClassView.setVisibility(View.VISIBLE);
            }
            return;
        } else if (!validateClassId(classId)) {
            if (mClassView != null) {
                mClassView.setVisibility(View.GONE);
            }
            CloudToast.create(getActivityContext(), getString(R.string.input_validate_class_id), 2000).show();
            return;
        }
        // The id is recorded before the request is sent, so if the request fails retyping the same
        // id does not request it again; a login tap does.
        mRequestClassId = classId;
        // The kept result is cleared until the response arrives. Retyping this id in the meantime
        // therefore restores a closed gate with no error, and a login tap then reports loading.
        mRequestLoginEnable = false;
        mRequestLoginError = null;
        // Cancelling the earlier request stops a late response for a previous id from filling the
        // card or the gate for this one.
        if (mRequest != null) {
            mRequest.cancel();
        }
        // mRequest is assigned inside the argument, so the reference held is the request just
        // queued. The register flag is sent with the id.
        Requests.add(mRequest = Requests.getInstance().getClassInfo
                (mCallback.isRegisterNewUser(), classId, new Response.ResponseListener<org.json.JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // In register mode errors are silent. In both modes the gate stays closed with no
                // error, so the next login tap shows the loading message and requests again.
                mRequest = null;
                if (!mCallback.isRegisterNewUser()) { // Login type
                    onNetWorkError(error, getActivity(), LoginActivity.class);
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                // Codes 1 and 2 show the card, and code 2 also toasts the server message. Any
                // other code toasts a non-empty msg for 3500 ms and then runs the error path with
                // a null error.
                int code = response.optInt("code");
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    if (!hasInflate) { // only inflate the holder stub view once.
                        ViewStub vs = findView(R.id.vs_class_info);
                        mClassView = vs.inflate();
                        // Reset margin.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mClassView.getLayoutParams();
                        // Left and top margins are set to horizontal_padding_medium, and right and
                        // bottom to zero.
                        params.setMargins(getResources().getDimensionPixelOffset(R.dimen.horizontal_padding_medium),
                                        getResources().getDimensionPixelOffset(R.dimen.horizontal_padding_medium), 0, 0);
                        mClassView.setLayoutParams(params);

                        mClassInfoView = (TextView) mClassView.findViewById(R.id.class_info);
                        mClassTeacherView = (TextView) mClassView.findViewById(R.id.class_teacher);
                        mClassDistrictView = (TextView) mClassView.findViewById(R.id.class_district);

                        mClassInfoDividerLeft = mClassView.findViewById(R.id.view_divider_mid_left);
                        mClassInfoDividerRight = mClassView.findViewById(R.id.view_divider_mid_right);
                        hasInflate = true;
                    }
                    mClassView.setVisibility(View.VISIBLE);
                    int status = response.optInt("status");
                    // Status 0 opens the gate and shows name, boss and school. Status 1 and any
                    // other value keep an error message instead. Because that message is
                    // non-empty, a later login tap shows it without requesting again.
                    switch (status) {
                        case 1: // class is stopped.
                            mRequestLoginError = mLoginError = getString(R.string.tips_class_stop_use);
                            mClassInfoView.setVisibility(View.VISIBLE);
                            mClassTeacherView.setVisibility(View.GONE);
                            mClassInfoDividerLeft.setVisibility(View.GONE);
                            mClassDistrictView.setVisibility(View.GONE);
                            mClassInfoDividerRight.setVisibility(View.GONE);
                            mClassInfoView.setText(mLoginError);
                            break;
                        case 0: // class is usable.
                            mRequestLoginEnable = mLoginEnable = true;
                            mClassInfoView.setVisibility(View.VISIBLE);
                            mClassTeacherView.setVisibility(View.VISIBLE);
                            mClassInfoDividerLeft.setVisibility(View.VISIBLE);
                            mClassDistrictView.setVisibility(View.VISIBLE);
                            mClassInfoDividerRight.setVisibility(View.VISIBLE);
                            mClassInfoView.setText(response.optString("name"));
                            mClassTeacherView.setText(response.optString("boss"));
                            mClassDistrictView.setText(response.optString("school"));
                            break;
                        default: // class is non-exist or is aborted.
                            mRequestLoginError = mLoginError = getString(R.string.tip_class_not_exist_or_aborted);
                            mClassInfoView.setVisibility(View.VISIBLE);
                            mClassTeacherView.setVisibility(View.GONE);
                            mClassInfoDividerLeft.setVisibility(View.GONE);
                            mClassDistrictView.setVisibility(View.GONE);
                            mClassInfoDividerRight.setVisibility(View.GONE);
                            mClassInfoView.setText(mLoginError);
                            // This branch returns, so the unknown class's id and school id are not
                            // passed to the host.
                            return;
                    }
                    // Reached for status 0 and 1. The server's class id and school id are stored
                    // on the host for the later sign-in or binding step.
                    mCallback.setClazzId(response.optString("id"));
                    mCallback.setSchoolId(response.optString("schoolId"));
                    mRequest = null;
                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                }
            }
        }));
    }

    /**
     * Adds nothing to the inherited behaviour. It only delegates.
     */
    @Override
    protected void hideKeyBoard() {
        super.hideKeyBoard();
    }

    /**
     * Sign-in runs through the host. On success the returned user name is stored and the student
     * screen opens. On failure a toast is shown and this fragment is backed out of.
     */
    private void requestSign() {
        mCallback.startSigInRequest(new LoginActivity.SignInListener() {
            @Override
            public void onSuccess(User user) {
                mCallback.setUserName(user.mUserName);
                mCallback.showStudentFragment(SignInStudentFragment.this);
            }

            @Override
            public void onFailed() {
                CloudToast.create(getActivityContext(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                // if sign failed then finish SignInStudentFragment
                SignInStudentFragment.super.onActivityBackPressed();
            }
        });
    }

    /**
     * The contract the host activity must meet. The getters report mode and mobile number, the
     * setters collect sign-in data from this fragment, and the show and start methods move to the
     * next screen or start sign-in.
     */
    public interface Callback {
        String getMobile();

        boolean isRegisterNewUser();

        void setClazz(String clazz);

        void setClazzId(String clazzId);

        void setNickName(String nickName);

        void setPassword(String password);

        void setSchoolId(String schoolId);

        void setUserName(String userName);

        void showBindingFragment(SignInStudentFragment fragment);

        void showStudentFragment(SignInStudentFragment fragment);

        void startSigInRequest(LoginActivity.SignInListener signInListener);
    }
}
