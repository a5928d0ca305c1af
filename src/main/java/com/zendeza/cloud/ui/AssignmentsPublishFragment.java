/*
 * Screen for publishing an exercise, where the user edits its name, picks start and due times in a
 * time dialog, and sends a publish request. The host activity must implement Callback, which
 * onAttach checks; onFragmentResume reads the name and both dates from it each time the fragment
 * resumes. Picking a start time moves the due time to 08:00 three days later, unless the due time
 * was picked by hand and does not precede the start. publish() cancels any earlier request and
 * shows a loading view. A code of 1 or 2 opens a success dialog that returns to MainActivity,
 * while other codes and network errors show a retry view.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.listeners.TextViewTouchListener;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudTimeDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class AssignmentsPublishFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener,
        View.OnClickListener {

    public static final String TAG = "AssignmentsPublishFragment";

    public static AssignmentsPublishFragment newInstance() {
        AssignmentsPublishFragment fragment = new AssignmentsPublishFragment();
        return fragment;
    }

    /**
     * Only one time dialog exists at a time; showDialog cancels the previous one before building a
     * new one.
     */
    private CloudTimeDialog mCloudTimeDialog;
    /**
     * Epoch milliseconds; refreshTimeString replaces any value at or before the current time with
     * the current time.
     */
    private long mStartTime, mDueTime;
    /**
     * Set to true only when the user confirms a due time, and never cleared here; after that,
     * picking a start time recomputes the due time only if the due time would fall before the
     * start.
     */
    private boolean mEditDueDate = false;
    private EditText mNameView;
    private TextView mStartTimeView, mEndTimeView;
    private View mPublishView, mIvActionEdit;
    private Callback mCallback;
    /**
     * Five values for the time dialog: year, zero-based Calendar month, day of month, hour of day
     * and minute.
     */
    private int[] timeInfo;

    private ContentView mContentView;
    private LinearLayout mContentLayout;
    /**
     * The in-flight publish request. It is cancelled on pause or when publishing again, and
     * cleared on error.
     */
    private Request mPublishRequest;

    /**
     * Fails fast if the host activity lacks Callback, so later code can use mCallback without a
     * null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity should implement the AssignmentsPublishFragment#Callback.");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mStartTime is still 0 here, so timeInfo holds the current time.
        generateTimeInfo();
    }

    /**
     * Uses the later of now and mStartTime, so the dialog never opens on a past start. For
     * example, a start of tomorrow at 10:00 gives that time, while a start of yesterday gives now.
     */
    private void generateTimeInfo() {
        Calendar c = Calendar.getInstance();
        if (mStartTime > 0) {
            Date date = new Date(mStartTime);
            if (c.getTime().before(date)) {
                c.setTime(date);
            }
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        timeInfo = new int[]{
                year,
                month,
                day,
                hour,
                minute};
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assignments_publish, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mContentLayout = findView(R.id.content_layout);
        mContentView = findView(R.id.content);
        mNameView = findView(R.id.name);
        mStartTimeView = findView(R.id.start_time);
        mEndTimeView = findView(R.id.end_time);
        mPublishView = findView(R.id.publish);
        mIvActionEdit = findView(R.id.iv_action_edit);

        mStartTimeView.setOnClickListener(this);
        mEndTimeView.setOnClickListener(this);
        mPublishView.setOnClickListener(this);
        mIvActionEdit.setOnClickListener(this);

        mStartTimeView.setOnTouchListener(new TextViewTouchListener());
        mEndTimeView.setOnTouchListener(new TextViewTouchListener());
    }

    @Override
    public void onFragmentResume() {
        // Shows the text after the first space, trimmed; "Unit 3 quiz" becomes "3 quiz". With no
        // space, or only trailing spaces such as "Math ", the full name is shown instead.
        String name = mCallback.getExerciseName();
        String suffix = "";
        if (!TextUtils.isEmpty(name)) {
            if (name.contains(" ")) {
                suffix = name.substring(name.indexOf(" "));
                suffix = suffix.trim();
            }
        }
        if (TextUtils.isEmpty(suffix)) {
            suffix = name;
        }
        mNameView.setText(suffix);

        // Dates are reloaded from the callback on every resume, which replaces times picked here
        // before a pause, since only the name is written back.
        mStartTime = mCallback.getStartDate();
        mDueTime = mCallback.getDueDate();
        refreshTimeString();
    }

    @Override
    public void onFragmentPause() {
        // Cancelling here stops the response listener from touching views after the fragment
        // pauses.
        if (mPublishRequest != null) {
            mPublishRequest.cancel();
        }
        hideKeyBoard();
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    protected void hideKeyBoard() {
        super.hideKeyBoard();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Always reports the back press as handled after delegating to the activity.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mStartTimeView) {
            // timeInfo is rebuilt before each dialog so it reflects the latest start time or due
            // time.
            generateTimeInfo();
            showDialog((TextView) v);
        } else if (v == mEndTimeView) {
            generateEndTimeInfo();
            showDialog((TextView) v);
        } else if (v == mPublishView) {
            // The name is stored on the callback first because publish() sends
            // mCallback.getExerciseName(), not the field text.
            mCallback.setExerciseName(mNameView.getText());
            try {
                // A due time earlier than the start time blocks publishing and shows a toast
                // instead.
                if (mDueTime < mStartTime) {
                    CloudToast.create(getActivityContext(), getString(R.string.assignment_publish_timeout),
                            2000).show();
                } else {
                    publish();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                CloudToast.create(getActivityContext(), e.getMessage(), 2000).show();
            }
        } else if (v == mIvActionEdit) {
            mNameView.requestFocus();
            // Places the cursor at the end of the current name before the keyboard opens.
            mNameView.setSelection(mNameView.getText().toString().length());
            showKeyBoard(mNameView);
        }
    }

    private void showDialog(final TextView v) {
        // Dismisses any open dialog so the two time pickers cannot stack.
        if (mCloudTimeDialog != null) {
            mCloudTimeDialog.cancel();
        }
        mCloudTimeDialog = new CloudTimeDialog(getActivityContext(),
                CloudDialog.ButtonStyle.OK_CANCEL, timeInfo, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                Calendar calendar = mCloudTimeDialog.getDate();
                if (v == mStartTimeView) {
                    mStartTime = calendar.getTime().getTime();
                    try {
                        // Example: with no manual due time, a start of Monday 14:30 sets the due
                        // time to Thursday 08:00, since three days are added and the time is then
                        // set to 08:00.
                        if (mDueTime < mStartTime || !mEditDueDate) {
                            calendar.add(Calendar.DATE, 3);
                            calendar.set(Calendar.HOUR_OF_DAY, 8);
                            calendar.set(Calendar.MINUTE, 0);
                            mDueTime = calendar.getTime().getTime();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        CloudToast.create(getActivityContext(), e.getMessage(), 2000).show();
                    }
                } else if (v == mEndTimeView) {
                    // Marks the due time as chosen by hand, so later start picks leave it alone
                    // while it stays after the start.
                    mEditDueDate = true;
                    mDueTime = calendar.getTime().getTime();
                }
                // Runs after either pick, so a chosen time already past is shown as the "now"
                // label and stored as the current time.
                refreshTimeString();
            }

            @Override
            public void negativeClicked() {

            }
        });
        // The end-time dialog gets the start time as its reference date, while the start-time
        // dialog gets the current time.
        Calendar calendar = Calendar.getInstance();
        if (v == mEndTimeView) {
            mCloudTimeDialog.setEndTimeFlag(true);
            calendar.setTimeInMillis(mStartTime);
            mCloudTimeDialog.setNowData(calendar);
        } else {
            mCloudTimeDialog.setEndTimeFlag(false);
            mCloudTimeDialog.setNowData(calendar);
        }
        mCloudTimeDialog.show();
    }

    public void publish() {
        // Only one publish request runs at a time; a retry or a repeated tap cancels the earlier
        // one.
        if (mPublishRequest != null) {
            mPublishRequest.cancel();
        }

        // Shows the overlay in its loading state while the request runs.
        mContentLayout.setVisibility(View.VISIBLE);
        if (mContentView.getVisibility() != View.VISIBLE) {
            mContentView.setVisibility(View.VISIBLE);
        }
        mContentView.showLoadingView();

        // Start and due times are sent as decimal strings of milliseconds. The request is kept in
        // mPublishRequest and added to the queue in one step.
        Requests.add(mPublishRequest = Requests.getInstance().publishExercise(
                mCallback.getTeacherID(),
                mCallback.getSubject(),
                mCallback.getExerciseName(),
                String.valueOf(mStartTime),
                String.valueOf(mDueTime),
                mCallback.getClassesStr(),
                mCallback.getPublishJson(),
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Also reached from onResponse with a null error when the server returns
                        // an unexpected code.
                        mPublishRequest = null;
                        mContentLayout.setVisibility(View.GONE);
                        if (mContentView.getVisibility() != View.VISIBLE) {
                            mContentView.setVisibility(View.VISIBLE);
                        }
                        mContentView.showErrorView();
                        // Tapping the error view runs publish() again with the same callback data.
                        mContentView.setContentListener(new ContentView.ContentListener() {
                            @Override
                            public void onErrorClick(View v) {
                                publish();
                            }
                        });
                        AssignmentsPublishFragment.this.onNetWorkError(error, getActivity(),
                                LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 both count as success; code 2 also shows the server's msg
                        // text for 3.5 seconds.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String errorInfo = response.optString("msg");
                                CloudToast.create(getActivityContext(), errorInfo, 3500).show();
                            }
                            if (mContentView.getVisibility() != View.GONE) {
                                mContentView.setVisibility(View.GONE);
                            }
                            mContentView.showContentView();
                            showSuccessDialog();
                        } else {
                            String errorInfo = response.optString("msg");
                            if (!TextUtils.isEmpty(errorInfo)) {
                                CloudToast.create(getActivityContext(), errorInfo, 3500).show();
                            }
                            // Any other code, including a missing code, which optInt reads as 0,
                            // goes through the error path and offers retry.
                            onErrorResponse(null);
                        }
                    }
                }));
    }

    private void showSuccessDialog() {
        CloudDialog dialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.assignment_publish_success),
                null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                Intent intent = new Intent(getActivityContext(), MainActivity.class);
                // Stores 0 under "extra-args-swap-position" in the app's private preferences
                // before MainActivity starts.
                getActivity().getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE).edit()
                        .putInt("extra-args-swap-position", 0).apply();
                startActivity(intent);
            }

            @Override
            public void negativeClicked() {

            }
        });
        dialog.show();
        // The dialog cannot be dismissed without its button, so the user must confirm before
        // leaving this screen.
        dialog.setCancelable(false);
    }

    /**
     * Implemented by the host activity. It supplies the exercise data that publish() sends and
     * stores the edited name.
     */
    public interface Callback {
        int getSubject();

        String getExerciseName();

        String getClassesStr();

        long getStartDate();

        long getDueDate();

        void setExerciseName(CharSequence name);

        String getPublishJson();

        String getTeacherID();
    }

    /**
     * Same as generateTimeInfo but based on mDueTime, using the later of now and the due time.
     */
    private void generateEndTimeInfo() {
        Calendar c = Calendar.getInstance();
        if (mDueTime > 0) {
            Date date = new Date(mDueTime);
            if (c.getTime().before(date)) {
                c.setTime(date);
            }
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        timeInfo = new int[]{
                year,
                month,
                day,
                hour,
                minute};
    }

    /**
     * 更新时间数据
     */
    private void refreshTimeString() {
        // The views are null before onViewCreated, so these checks skip the labels. Past or zero
        // times are also left unclamped until the views exist.
        if (mStartTimeView != null) {
            // A start at or before now is clamped to the current time and labelled with the "now"
            // string, so publish() never sends a past start.
            if (mStartTime <= System.currentTimeMillis()) {
                mStartTime = System.currentTimeMillis();
                mStartTimeView.setText(getString(R.string.date_now));
            } else {
                mStartTimeView.setText(DateUtils.getDateStr(mStartTime, DateUtils.FORMATOR_MDHM_2));
            }
        }
        if (mEndTimeView != null) {
            if (mDueTime <= System.currentTimeMillis()) {
                mDueTime = System.currentTimeMillis();
                mEndTimeView.setText(getString(R.string.date_now));
            } else {
                mEndTimeView.setText(DateUtils.getDateStr(mDueTime, DateUtils.FORMATOR_MDHM_2));
            }
        }
    }
}
