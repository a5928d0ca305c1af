/*
 * Lets a student type a class ID, preview that class while typing, and send a request to join it.
 * Typing drives afterTextChanged, which starts a class-info lookup once the text is at least nine
 * characters, matches the class pattern and differs from the last ID looked up; the result is
 * written into the info label. The confirm button sends a join request using the teacher ID
 * supplied by the host activity through Callback. Each kind of request is held in its own field,
 * so a newer one cancels the older, and both are cancelled when the fragment pauses. A success
 * code opens a dialog whose confirm button asks the activity to open the main screen.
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
import com.zendeza.common.util.Objects;

import org.json.JSONObject;

public class StudentJoinFragment extends CloudFragment implements View.OnClickListener
        , HeadView.HeadLeftViewClickListener, TextWatcher {

    public static final String TAG = StudentJoinFragment.class.getSimpleName();

    /**
     * Set in onAttach, which throws unless the activity implements Callback, so later code calls
     * it without null checks.
     */
    private Callback mCallback;
    private EditText mClassIdView;
    private TextView mClassInfoView;

    public static StudentJoinFragment newInstance() {
        StudentJoinFragment fragment = new StudentJoinFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time ensures getTeacherID and showMainActivity exist before any click
        // or response can need them.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity should implement the StudentJoinFragment#Callback.");
        }
    }

    public StudentJoinFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join_student, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        TextView confirmView = findView(R.id.confirm);
        confirmView.setOnClickListener(this);
        mClassIdView = findView(R.id.class_id);
        mClassIdView.addTextChangedListener(this);
        mClassInfoView = findView(R.id.class_info);
        hideKeyBoard();
    }

    @Override
    public void onFragmentPause() {
        // Both the join request and the class-info lookup are cancelled, so neither is left
        // pending while the fragment is paused.
        if (mJoinClassRequest != null) {
            mJoinClassRequest.cancel();
        }
        if (mRequest != null) {
            mRequest.cancel();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyBoard();
    }

    /**
     * The pending join request, kept so that a repeated confirm tap or a pause can cancel it.
     */
    private Request mJoinClassRequest;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm) {
            // The text is trimmed before validation here, whereas afterTextChanged validates the
            // raw, untrimmed text.
            final String classId = mClassIdView.getText().toString().trim();
            if (!validateClassId(classId)) {
                //班级ID格式不正确
                CloudToast.create(getActivityContext(), getString(R.string.input_validate_class_id), 2000).show();
            } else {
                // Any earlier join request is cancelled first, so the field holds at most one join
                // request at a time.
                if (mJoinClassRequest != null) {
                    mJoinClassRequest.cancel();
                }
                mJoinClassRequest = Requests.getInstance().studentJoinClass(classId, mCallback.getTeacherID()
                        , new Response.ResponseListener<JSONObject>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Besides network failures, onResponse calls this with null for a
                                // rejected join, so onNetWorkError can receive a null error.
                                if (mJoinClassRequest != null) {
                                    mJoinClassRequest.cancel();
                                }
                                onNetWorkError(error, getActivity(), LoginActivity.class);
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                int code = response.optInt("code");
                                // Codes 1 and 2 both count as success, and code 2 also toasts the
                                // server's msg. Any other code is a failure, including 0, which
                                // optInt returns when "code" is absent.
                                if (code == 1 || code == 2) {
                                    if (code == 2) {
                                        String msg = response.optString("msg");
                                        CloudToast.create(getActivityContext(), msg, 2000).show();
                                    }
                                    mUiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showSuccessDialog();
                                        }
                                    });
                                } else {
                                    final String msg = response.optString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        CloudToast.create(getActivityContext(), msg, 3500).show();
                                    }
                                    // On failure, msg is toasted for 3.5 seconds only if it is
                                    // non-empty, and then the error path runs with a null error.
                                    onErrorResponse(null);
                                }
                            }
                        });
                Requests.add(mJoinClassRequest);
            }
        }
    }

    /**
     * True only for a non-empty string that matches the account_class_pattern regex in full,
     * because String.matches requires the whole string to match.
     */
    private boolean validateClassId(String str) {
        return !TextUtils.isEmpty(str) && str.matches(getString(R.string.account_class_pattern));
    }

    /**
     * The dialog has only a confirm label, since the second text is null. Confirming hands
     * navigation to the activity, and the negative callback does nothing.
     */
    private void showSuccessDialog() {
        CloudDialog dialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.join_success),
                null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                //跳转至系统主界面
                mCallback.showMainActivity();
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

    /**
     * Back presses go to the base class's activity back handling, and returning true marks the
     * event as consumed.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    /**
     * The pending class-info lookup. It is set back to null when the lookup returns or fails.
     */
    private Request mRequest;
    /**
     * The last ID a lookup was started for, so the same text does not trigger a second lookup.
     */
    private String mRequestClassId;

    @Override
    public void afterTextChanged(Editable s) {
        final String classId = s.toString();
        // For example, typing a 10-character ID starts one lookup at the 9th character and another
        // at the 10th, because each differs from the last ID. An invalid ID of nine or more
        // characters toasts on every change, because mRequestClassId is only updated after
        // validation passes.
        if (!TextUtils.isEmpty(classId) && classId.length() >= 9 && !Objects.equals(classId, mRequestClassId)) {

            if (!validateClassId(classId)) {
                //班级ID格式不正确
                CloudToast.create(getActivityContext(), getString(R.string.input_validate_class_id), 2000).show();
            } else {
                // The ID is recorded before the request is sent, so it is not looked up again even
                // if this lookup fails.
                mRequestClassId = classId;
                if (mRequest != null) {
                    mRequest.cancel();
                }
                mRequest = Requests.getInstance().getClassInfo(false, classId,
                        new Response.ResponseListener<JSONObject>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mRequest = null;
                                onNetWorkError(error, getActivity(), LoginActivity.class);
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                int code = response.optInt("code");
                                if (code == 1 || code == 2) {
                                    if (code == 2) {
                                        String msg = response.optString("msg");
                                        CloudToast.create(getActivityContext(), msg, 2000).show();
                                    }
                                    // 班级状态 0 正常，1 停用
                                    int status = response.optInt("status");
                                    // Status 1 shows the stopped-class tip. Any other status shows
                                    // school and name joined by two spaces, e.g. school "A" and
                                    // name "B" give "A  B".
                                    if (status == 1) {
                                        //班级已经停用
                                        mClassInfoView.setText(getString(R.string.tips_class_stop_use));
                                    } else {
                                        String classInfo = response.optString("school") + "  " + response.optString("name");
                                        mClassInfoView.setText(classInfo);
                                    }
                                } else {
                                    final String msg = response.optString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        CloudToast.create(getActivityContext(), msg, 3500).show();
                                    }
                                    // The label is cleared on failure, so information from a
                                    // previously looked-up ID does not stay on screen.
                                    mClassInfoView.setText("");
                                    onErrorResponse(null);
                                }
                                // Cleared after handling, so a later pause has nothing to cancel
                                // and the next lookup starts without a pending request.
                                mRequest = null;
                            }
                        });
                Requests.add(mRequest);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear icon is loaded and its bounds are set to its minimum size, but this method
        // does not place it on the field.
        Drawable drawableRight = getResources().getDrawable(R.drawable.ic_login_del);
        if (drawableRight != null) {
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
        }
        if (s.length() != 0) {
            // Index 2 of getCompoundDrawables is the right-hand drawable. The touch listener is
            // only installed while that slot is empty.
            if (mClassIdView.getCompoundDrawables()[2] == null) {
                mClassIdView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On finger up, a touch whose raw X is at or past the field's right edge
                        // minus the icon width clears the text and consumes the event. For
                        // example, with right 1000 and icon width 48, touches at 952 or more clear
                        // the field.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (mClassIdView != null && mClassIdView.getCompoundDrawables()[2] != null) {
                                if (mClassIdView.getCompoundDrawables()[2].getBounds() == null) {
                                    return false;
                                }
                                float eventX = event.getRawX();//触摸点的横坐标
                                float drawableWidth = mClassIdView.getRight() - mClassIdView.getCompoundDrawables()[2].getBounds().width();//左边可以点击的最小横坐标
                                if (eventX >= drawableWidth) {
                                    mClassIdView.setText("");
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
    protected void hideKeyBoard() {
        super.hideKeyBoard();
    }

    /**
     * Contract for the host activity: it supplies the teacher ID sent with the join request and
     * opens the main screen after a successful join.
     */
    public interface Callback {

        String getTeacherID();

        void showMainActivity();

    }
}
