/*
 * Shows a teacher's report for one assignment and lets the teacher change its start time or
 * deadline. The host activity, reached through Callback, supplies the assignment data and
 * navigation. Each resume re-reads the times from the host, sets up the time rows and loads the
 * report into a grid of questions. Choosing a new time opens a picker, checks the value against
 * the creation, start and due times, and sends one field to the server. Only after the teacher
 * confirms the success dialog are the new times written back to the host and shown.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.GeneralReport;
import com.zendeza.cloud.model.HomeTrack_Teacher;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedLinearLayout;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudTimeDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement Callback before any lifecycle method runs, because each later
 * step reads its data through mCallback.
 */
public class HomeTeacherReportFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener {

    public static final String TAG = "HomeTeacherReportFragment";
    private Callback mCallback;
    private Request mRequest;
    private ContentView mContentView;

    private TextView mTimeTitleView;
    private CheckedLinearLayout mStartTimeLayout;
    private CheckedLinearLayout mDeadlineTimeLayout;
    private TextView mStartTimeView;
    private TextView mDeadLineTimeView;
    /**
     * Five picker seed values {year, month, day, hour, minute}; the month is Calendar.MONTH, so it
     * is zero-based (January is 0).
     */
    private int timeInfo[];
    private CloudTimeDialog mCloudTimeDialog;
    private CloudDialog mCloudPushDialog;
    /**
     * start_time and due_time are the times last confirmed through the host; all validation in the
     * picker compares against these.
     */
    private long start_time;
    private long due_time;
    /**
     * Pending times that the pickers set and the server requests send; refreshTimeString copies
     * them into the host once the update is confirmed.
     */
    private long mSetStartTime;
    private long mSetDueTime;
    private CloudDialog mCloudDialog;
    private Request mRequestUpdateTime;
    /**
     * Assignment creation time in milliseconds; a new start time may not fall before it.
     */
    private long creat_time;
    private GridView mGridView;
    /**
     * Holds the filtered list that the adapter shows, so the item click listener can map a grid
     * position back to the same question.
     */
    private List<GeneralReport.Questions> questions = new ArrayList<GeneralReport.Questions>();
    private View mRlCompletion;

    public static HomeTeacherReportFragment newInstance(){
        return new HomeTeacherReportFragment();
    }

    /**
     * Fails fast with IllegalArgumentException when the activity does not implement Callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_teacher_report, container, false);
    }

    /**
     * The name and completion texts are set once here, while the times and report are reloaded on
     * every resume.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        TextView tv_homeName = findView(R.id.tv_general_report_homename);
        mTimeTitleView = findView(R.id.tv_time_title);
        mStartTimeLayout = findView(R.id.star_time_layout);
        mDeadlineTimeLayout = findView(R.id.end_time_layout);
        mStartTimeView = findView(R.id.start_time);
        mDeadLineTimeView = findView(R.id.end_time);
        mStartTimeView.setOnClickListener(this);
        mDeadLineTimeView.setOnClickListener(this);
        TextView tv_completion = findView(R.id.tv_general_home_completion);
        mRlCompletion = findView(R.id.rl_completion);
        mGridView = findView(R.id.teacherreport_analysislist);
        tv_homeName.setText(mCallback.getExerciseName());
        tv_completion.setText(mCallback.getStuCompletion());
        mRlCompletion.setOnClickListener(this);
    }

    /**
     * Runs on every resume, so the times and the report are always rebuilt from the host's current
     * values and the server, discarding unconfirmed picker choices.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
            initTime();
            initData();
        pickUpBonusPoint(mCallback.getUserID() + "", 2, mCallback.getExerciseID(), null);
    }

    /**
     * Long.parseLong throws NumberFormatException if the creation time string is not a plain
     * number. The pending times are reset to the confirmed ones here, so a later request that
     * changes one field still carries the other.
     */
    private void initTime() {
                due_time = mCallback.getDueTime();
                start_time = mCallback.getStartTime();
                creat_time = Long.parseLong(mCallback.getHomeTrack_Teacher_().createTime.time);
            mSetDueTime = due_time;
            mSetStartTime = start_time;
                // Status 2 shows both the start and deadline rows; any other status shows only the
                // deadline row, so only the deadline can be picked.
                if (mCallback.getHomeTrack_Teacher_().status == 2) {
                    mDeadlineTimeLayout.setVisibility(View.VISIBLE);
                    mStartTimeLayout.setVisibility(View.VISIBLE);
                    mStartTimeLayout.setChecked(true);
                    mDeadlineTimeLayout.setChecked(true);
                    mStartTimeView.setText(DateUtils.getDateStr(start_time, DateUtils.FORMATOR_MDHM_2));
                    mDeadLineTimeView.setText(DateUtils.getDateStr(due_time, DateUtils.FORMATOR_MDHM_2));
                    mTimeTitleView.setText(getString(R.string.assignment_start_time));
                } else {
                    mDeadlineTimeLayout.setVisibility(View.VISIBLE);
                    mStartTimeLayout.setVisibility(View.GONE);
                    mStartTimeLayout.setChecked(false);
                    mDeadlineTimeLayout.setChecked(true);
                    mDeadLineTimeView.setText(DateUtils.getDateStr(due_time, DateUtils.FORMATOR_MDHM_2));
                    mTimeTitleView.setText(getString(R.string.assignment_update_end_time));
                }
            generateTimeInfo();
    }

    /**
     * Seeds the start picker with the later of now and start_time. If the deadline is before that
     * moment, the deadline row is unchecked and its text view disabled so it can no longer be
     * clicked. Example: now 10:00, start 12:00, due 11:00 gives a seed of 12:00, and since 11:00
     * is before it the deadline is disabled.
     */
    private void generateTimeInfo() {
        Calendar c = Calendar.getInstance();
        if (start_time > 0) {
            Date date = new Date(start_time);
            if (c.getTime().before(date)) {
                c.setTime(date);
            }

        }
        if (due_time > 0) {
            Date date = new Date(due_time);
            if (date.before(c.getTime())) {
                mDeadlineTimeLayout.setChecked(false);
                mDeadLineTimeView.setEnabled(false);
            }

        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        timeInfo = new int[]{year, month, day, hour, minute};
    }

    /**
     * Cancels both in-flight requests and the saving dialog so nothing from them is left running
     * while the fragment is paused.
     */
    @Override
    public void onFragmentPause() {
        if (mRequest != null) {
            mRequest.cancel();
        }
        if(mRequestUpdateTime != null){
            mRequestUpdateTime.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    /**
     * Cancels any earlier report request first, so only the latest one updates the grid and
     * content view.
     */
    private void initData() {
        mContentView.showLoadingView();

        if (mRequest != null) {
            mRequest.cancel();
        }
        Requests.add(mRequest = Requests.getInstance().getGeneralReport(mCallback.getUserID(), mCallback.getExerciseID(), new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error view's retry click calls initData again, which restarts the whole
                // load.
                mContentView.showErrorView();
                mContentView.setContentListener(new ContentView.ContentListener() {
                    @Override
                    public void onErrorClick(View view) {
                        initData();
                    }
                });
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                // Codes 1 and 2 both count as success; code 2 also shows the server's message for
                // two seconds before the grid is filled.
                GeneralReport mGeneralReport = Utils.jsonToolGetObject(response.toString(), GeneralReport.class);
                int code = mGeneralReport.code;

                if (code == 2 || code == 1) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    List<GeneralReport.Questions>  oglist=	mGeneralReport.questions;
                    // A new list is assigned to the field rather than cleared, so the old adapter
                    // keeps its own list while the new adapter and click listener share this one.
                    questions = new ArrayList<GeneralReport.Questions>();
                    // entries with index "-1" are not shown in the grid
                    try {
                        // If the question list or an index is null, the exception is caught and
                        // the grid shows whatever entries were added before it.
                        for (int i = 0; i < oglist.size(); i++) {
                            if (!oglist.get(i).index.equals("-1"))
                                questions.add(oglist.get(i));
                        }
                    } catch (Exception e) {
                    }
                    GeneralReportAdapter mGeneralReportAdapter = new GeneralReportAdapter(questions);
                    mGridView.setAdapter(mGeneralReportAdapter);
                    //绑定监听器
                    mGridView.setOnItemClickListener(new gridViewOnItemClickListener());
                    mContentView.showContentView();
                    return;
                }
                // Any other code shows the server message, if present, for 3.5 seconds, then goes
                // through the error path with a null error, which shows the retry view.
                String msg = response.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    CloudToast.create(getActivityContext(), msg, 3500).show();
                }
                onErrorResponse(null);
            }
        }));
    }

    /**
     * Caches the two text views of a grid cell in the cell's tag so recycled cells skip
     * findViewById.
     */
    static class ViewHolder {
        TextView reportPeople;
        TextView reportNumber;
    }

    /**
     * Adapter over the list passed to it; it keeps that reference and does not watch the
     * fragment's field for reassignment.
     */
    private class GeneralReportAdapter extends BaseAdapter {

        List<GeneralReport.Questions> questions;


        public GeneralReportAdapter(List<GeneralReport.Questions> questions) {
            this.questions = questions;
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = parent.getContext();
            ViewHolder vh;
            GeneralReport.Questions question = questions.get(position);
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_grid_item_teacherreport, parent, false);
                vh.reportPeople = (TextView) convertView.findViewById(R.id.item_tv_general_people);
                vh.reportNumber = (TextView) convertView.findViewById(R.id.item_tv_general_number);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // A null wrong count is shown as "0"; the cell number is the question's index string,
            // not its grid position.
            vh.reportPeople.setText(getResources().getString(R.string.homefragment_item_people, question.wrong != null ? question.wrong : "0"));
            vh.reportNumber.setText(question.index);
            return convertView;
        }
    }

    private class gridViewOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Looks up the question in the fragment's list, which is the same list given to the
            // current adapter, and opens its detail in the teacher role.
            mCallback.showSingleUserQuestionFragment(HomeTeacherReportFragment.this, questions.get(position).index, mCallback.getExerciseID(), "teacher");
        }
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * The completion row opens the finish record screen. Each time view rebuilds timeInfo from the
     * current confirmed times before opening its picker, so the seed reflects any earlier
     * confirmed change.
     */
    @Override
    public void onClick(View v) {
        if (v == mRlCompletion) {
            mCallback.showFinishRecordFragment(this);
            return;
        }
        if (v == mStartTimeView) {
            generateTimeInfo();
            showDialog(mStartTimeView);
            mCloudTimeDialog.setEndTimeFlag(false);
        } else if (v == mDeadLineTimeView) {
            generateEndTimeInfo();
            showDialog(mDeadLineTimeView);
            mCloudTimeDialog.setEndTimeFlag(true);
        }

    }

    /**
     * Seeds the deadline picker with the later of now and due_time. Example: now 10:00 and due
     * 15:00 gives 15:00, while due 09:00 gives 10:00.
     */
    private void generateEndTimeInfo() {
        Calendar c = Calendar.getInstance();
        if (due_time > 0) {
            Date date = new Date(due_time);
            if (c.getTime().before(date)) {
                c.setTime(date);
            }
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        timeInfo = new int[]{year, month, day, hour, minute};
    }

    /**
     * Only one time picker exists at a time; any previous one is cancelled before a new one is
     * made.
     */
    private void showDialog(final TextView v) {
        if (mCloudTimeDialog != null) {
            mCloudTimeDialog.cancel();
        }
        mCloudTimeDialog = new CloudTimeDialog(getActivityContext(),
                CloudDialog.ButtonStyle.OK_CANCEL, timeInfo, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                Calendar calendar = mCloudTimeDialog.getDate();
                if (v == mStartTimeView) {
                    // mSetStartTime is assigned only when validation passes, and refreshTimeString
                    // later pushes whatever value it holds.
                    long pickedStartTime = calendar.getTime().getTime();
                    // A start time is accepted only when creat_time <= picked < due_time. Example:
                    // created 08:00 and due 18:00 accepts 08:00 through 17:59 and rejects 07:59
                    // and 18:00.
                    if (pickedStartTime < creat_time) {
                        CloudToast.create(getActivityContext(), getString(R.string.start_time_before_creat_time), 2000).show();
                    } else if (pickedStartTime >= due_time) {
                        CloudToast.create(getActivityContext(), getString(R.string.start_time_after_due_time), 2000).show();
                    } else {
                        mSetStartTime = pickedStartTime;
                        requestUpdateTime(false, mSetStartTime, mSetDueTime);
                    }
                } else if (v == mDeadLineTimeView) {
                    long pickedDueTime = calendar.getTime().getTime();
                    // A deadline must be strictly after the confirmed start time; picking exactly
                    // start_time is rejected.
                    if (pickedDueTime <= start_time) {
                        CloudToast.create(getActivityContext(), getString(R.string.end_time_before_start_time), 2000).show();
                    } else {
                        mSetDueTime = pickedDueTime;
                        requestUpdateTime(true, mSetStartTime, mSetDueTime);
                    }
                }
            }

            @Override
            public void negativeClicked() {

            }
        });

        // The deadline picker gets start_time as its reference date, while the start picker gets
        // the current time.
        Calendar calendar = Calendar.getInstance();
        if (v == mDeadLineTimeView) {
            mCloudTimeDialog.setEndTimeFlag(true);
            calendar.setTimeInMillis(start_time);
            mCloudTimeDialog.setNowData(calendar);
        } else {
            mCloudTimeDialog.setEndTimeFlag(false);
            mCloudTimeDialog.setNowData(calendar);
        }

        mCloudTimeDialog.show();
    }

    /**
     * Cancels any earlier update request and replaces the saving dialog. The saving dialog cannot
     * be dismissed by the user, so it stays up until a response or error closes it.
     */
    private void requestUpdateTime(boolean isEndTimeFlag, final long setStartTime, final long setDueTime) {
        if (mRequestUpdateTime != null) {
            mRequestUpdateTime.cancel();
        }
        String json = getTimeJson(isEndTimeFlag, setStartTime, setDueTime);
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_saving), null, null);
        mCloudPushDialog.show();
        mCloudPushDialog.setCancelable(false);
        Requests.add(mRequestUpdateTime = Requests.getInstance().updateHomeTime(mCallback.getUserID(), mCallback.getExerciseID(), json, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing mRequestUpdateTime after the error lets onFragmentPause skip cancelling
                // a finished request; the error is then passed on for shared network handling.
                mRequestUpdateTime.cancel();
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
                CloudToast.create(getActivityContext(), getString(R.string.error_on_submit), 3500).show();
                mRequestUpdateTime = null;
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
                int code = response.optInt("code");
                // As with the report, codes 1 and 2 are success and code 2 also shows its message.
                // The new times are not applied here; they wait for the success dialog.
                if (code == 2 || code == 1) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    showSuccessDialog();

                    return;
                }
                String msg = response.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    CloudToast.create(getActivityContext(), msg, 3500).show();
                }
                // Other codes show the server message and reuse the error path with a null error.
                onErrorResponse(null);
            }
        }));
    }

    /**
     * Only one key is sent: "dueDate" when the deadline was picked, otherwise "startDate", both as
     * millisecond values.
     */
    private String getTimeJson(boolean isEndTimeFlag, long setStartTime, long setDueTime) {
        JSONObject json = new JSONObject();
        try {
            if (isEndTimeFlag) {
                json.put("dueDate", setDueTime);
            } else {
                json.put("startDate", setStartTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Writes both pending times to the host, then reads them back so the shown text and the
     * confirmed fields match what the host holds. The unpicked time is unchanged, because its
     * pending value was copied from the confirmed one in initTime.
     */
    private void refreshTimeString() {
        if (null != mStartTimeView) {
            mCallback.setStartTime(mSetStartTime);
            start_time = mCallback.getStartTime();
            mStartTimeView.setText(DateUtils.getDateStr(start_time, DateUtils.FORMATOR_MDHM_2));
        }
        if (null != mDeadLineTimeView) {
            mCallback.setDueTime(mSetDueTime);
            due_time = mCallback.getDueTime();
            mDeadLineTimeView.setText(DateUtils.getDateStr(due_time, DateUtils.FORMATOR_MDHM_2));
        }
    }

    /**
     * The dialog cannot be dismissed by the user, and only its OK button applies the new times;
     * until it is pressed, validation still uses the old confirmed times.
     */
    private void showSuccessDialog() {
        if (mCloudDialog != null) {
            mCloudDialog.cancel();
        }

        mCloudDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.time_update_success), null,
                getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                refreshTimeString();
            }

            @Override
            public void negativeClicked() {
            }
        });
        mCloudDialog.show();
        mCloudDialog.setCancelable(false);
    }

    /**
     * Hands the back press to the activity and returns true so the press counts as handled.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    /**
     * Contract the host activity provides: assignment data, the confirmed start and due times, and
     * navigation to related screens.
     */
    public interface Callback {
        void showFinishRecordFragment(HomeTeacherReportFragment homeTeacherReportFragment);

        long getDueTime();

        void setDueTime(long dueTime);

        long getStartTime();

        String getExerciseDueDate();

        void setStartTime(long StartTime);

        void showSingleUserQuestionFragment(HomeTeacherReportFragment homeTeacherReportFragment, String questionIndex, String exerciseId, String role);

        SpannableString getStuCompletion();

        String getExerciseID();

        void showTeacherDeatilsFragment(HomeTeacherReportFragment homeTeacherReportFragment);

        String getExerciseName();

        String getUserID();

        HomeTrack_Teacher.HomeTrack_Teacher_ getHomeTrack_Teacher_();

        String getTeacherAssignmentID();

        void setQuestion(GeneralReport.Questions questions);

        void setAllCount(String allCount);
    }
}
