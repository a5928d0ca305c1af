/*
 * Shows how far each student has got on one prepared exercise, and lets the teacher send reminders
 * from that screen. The host activity must implement Callback, which supplies the exercise and
 * user IDs and opens a student's single report. onViewCreated binds the adapter and calls
 * initData, which fetches the class report and fills the list on server code 1 or 2. Otherwise it
 * shows an error view with a retry. Reminders go out through requestRemind, with type "1" for the
 * whole exercise and type "2" for one entry. Both the report request and the reminder requests are
 * cancelled when the fragment pauses.
 */
package com.zendeza.cloud.ui.prepare;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.DoneEntity;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.ui.prepare.model.ClassReport;
import com.zendeza.cloud.ui.prepare.model.PrepareClassReport;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONObject;

public class PrepareTeacherCompletionFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener, PrepareCompletionListAdapter.OnItemClickListener {
    public final static String TAG = "PrepareTeacherCompletionFragment";
    /**
     * Starts empty and is replaced whole by the server's report list on each successful load, so
     * the adapter's first binding only lasts until the first response.
     */
    private List<ClassReport> mList = Lists.newArrayList();
    private PrepareCompletionListAdapter mAdapter;
    private ListView mReportList;
    private ContentView mContentView;
    private Callback mCallback;
    private HeadView mHeadView;
    private TextView mTvAssignStatus;
    /**
     * Created on the first reminder, and kept so that onFragmentPause can cancel any reminder
     * still in flight.
     */
    private List<Request> mRemindRequests;
    private LinearLayout mLinearLayout;
    /**
     * The report load currently in flight; initData cancels it before starting a new one, so
     * overlapping reloads never both reach the UI.
     */
    private Request mRequest;

    public static PrepareTeacherCompletionFragment newInstance() {
        return new PrepareTeacherCompletionFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast below relies on this check; a host without Callback fails at attach time rather
        // than later with a ClassCastException.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the PrepareTeacherCompletionFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prepare_teacher_completion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        mContentView = findView(R.id.content);
        mLinearLayout = findView(R.id.content_content);
        mTvAssignStatus = findView(R.id.tv_assignment_status);
        mReportList = findView(R.id.home_teacher_recordlist);
        // The fragment is passed as the adapter's listener, so row taps come back to onViewClick
        // and per-row remind actions come back to onActionRemind.
        mAdapter = new PrepareCompletionListAdapter(getActivityContext(), mList, this);
        mReportList.setAdapter(mAdapter);
        // Must run after the views and adapter above are bound, because the response handlers use
        // mContentView and mAdapter.
        initData();
    }

    @Override
    public void onFragmentPause() {
        // Cancelling here keeps a late response from touching views after the fragment has paused.
        if (mRequest != null) {
            mRequest.cancel();
        }
        if (mRemindRequests != null) {
            for (Request request : mRemindRequests) {
                if (request != null) {
                    request.cancel();
                }
            }
        }
    }

    private void initData() {
        mContentView.showLoadingView();
        if (mRequest != null) {
            mRequest.cancel();
        }
        Requests.add(mRequest = Requests.getInstance().getPrepareClassReport(mCallback.getExerciseID(), new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The retry listener is installed on every failure and simply calls initData
                // again, which cancels any leftover request first.
                mContentView.showErrorView();
                mContentView.setContentListener(new ContentView.ContentListener() {
                    @Override
                    public void onErrorClick(View v) {
                        initData();
                    }
                });
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
              PrepareClassReport mCompletionReport = Utils.jsonToolGetObject(response.toString(), PrepareClassReport.class);
                int code = mCompletionReport.code;
              // Only codes 1 and 2 count as success; any other code shows the server's msg if it
              // is non-empty, then falls into the same error view as a network failure.
              if (code != 2 && code != 1) {
                    final String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    // A null error is passed on, so onNetWorkError gets no VolleyError for this
                    // server-side failure.
                    onErrorResponse(null);
                } else {
                  // Code 2 still displays the data, with a brief 2000 ms toast of the server's
                  // msg; code 1 shows the data silently.
                  if (code == 2) {
                    final String msg = response.optString("msg");
                    CloudToast.create(getActivityContext(), msg, 2000).show();
                  }
                mList = mCompletionReport.result.reports;
                    mAdapter.setData(mList);
                    mContentView.showContentView();
                }
            }
        }));
    }
    private void showOrHideRemindAll() {
        // Offers the orange "remind all" action only while the adapter's not-done list still has
        // someone needing a reminder; otherwise the text reverts to the blue status and stops
        // taking clicks.
        if (needRemind(mAdapter.getNotDoneList())) {
            mTvAssignStatus.setOnClickListener(this);
            mTvAssignStatus.setTextColor(getResources().getColorStateList(R.color.text_color_orange_light2dark));
            mTvAssignStatus.setText(getString(R.string.assignment_action_press_all));

        } else {
            mTvAssignStatus.setOnClickListener(null);
            mTvAssignStatus.setTextColor(getResources().getColor(R.color.text_report_blue));
            mTvAssignStatus.setText(getString(R.string.homefragment_completion_status));
        }
    }
    /**
     * Marks every non-null entry as reminded in place; empty or null input does nothing.
     */
    private void setAllReminded(List<DoneEntity> doneEntities) {
        if (doneEntities != null && doneEntities.size() > 0) {
            for (final DoneEntity doneEntity : doneEntities) {
                if (doneEntity != null && !doneEntity.reminded) {
                    doneEntity.reminded = true;
                }
            }
        }
    }

    /**
     * Returns true at the first non-null, not-yet-reminded entry whose status parses to 1 or 2.
     * For statuses "3", "abc", "2": "3" is skipped, "abc" throws and is logged, and "2" returns
     * true.
     */
    private boolean needRemind(List<DoneEntity> doneEntities) {
        if (doneEntities != null && doneEntities.size() > 0) {
            for (final DoneEntity doneEntity : doneEntities) {
                if (doneEntity != null && !doneEntity.reminded) {
                    try {
                        int status = Integer.valueOf(doneEntity.status);
                        if (status == 1 || status == 2) {
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
    private void requestRemind(String type, String eoaid) {
        // Refreshes the remind-all label from the adapter's current reminded flags before sending,
        // even when the request below is skipped for an empty argument.
        showOrHideRemindAll();
        // With an empty type or ID, no request is sent.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(eoaid)) {
            final Request request = Requests.getInstance().remindAssignmentOrExercise(type, eoaid, mCallback.getUserID(), new Response.ResponseListener<JSONObject>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure, the whole report is reloaded so the list matches the server
                    // again.
                    initData();
                    CloudToast.create(getActivityContext(), getString(R.string.assignment_message_failed), 3500).show();
                    onNetWorkError(error, getActivity(), LoginActivity.class);
                }

                @Override
                public void onResponse(JSONObject response) {
                    final int code = response.optInt("code");
                    // Codes 1 and 2 both count as sent; any other code shows the msg and then
                    // takes the failure path, which reloads the report.
                    if (code == 1 || code == 2) {
                        CloudToast.create(getActivityContext(), getString(R.string.assignment_message_success), 3500).show();
                    } else {
                        final String msg = response.optString("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            CloudToast.create(getActivityContext(), msg, 3500).show();
                        }
                        onErrorResponse(null);
                    }
                }
            });
            Requests.add(request);
            if (mRemindRequests == null) {
                mRemindRequests = Lists.newArrayList();
            }
            // Tracked so that onFragmentPause can cancel it.
            mRemindRequests.add(request);
        }
    }

    @Override
    public boolean onFragmentBackPressed(){
        // Hands back navigation to the activity and reports the press as consumed.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mTvAssignStatus) {
            // Type "1" reminds for the whole exercise, using the exercise ID rather than a single
            // entry's ID.
            requestRemind("1", mCallback.getExerciseID());
            mAdapter.notifyDataSetChanged();
            // Switches the label to the blue status and removes its listener straight away, so the
            // class cannot be reminded twice before a reload.
            mTvAssignStatus.setTextColor(getResources().getColor(R.color.text_report_blue));
            mTvAssignStatus.setText(getString(R.string.homefragment_completion_status));
            mTvAssignStatus.setOnClickListener(null);
        }
    }

    @Override
    public void onLeftViewClick(TextView zytLeftView) {
        onFragmentBackPressed();
    }

    @Override
    public void onViewClick(View parentView, View view, int position, ClassReport entity) {
        // Students whose time text carries the unfinished marker get a toast instead; the others
        // open their single report, for which the host first receives the exercise ID and the
        // student ID.
        if (!entity.timeLong.contains("未完成")) {
            mCallback.setAssignmentId(mCallback.getExerciseID());
            mCallback.setUid(entity.studentId);
            mCallback.showReportSingleAssignFragment(this);
        } else {
            CloudToast.create(getActivityContext(), "该学生未完成", 2000).show();
        }
    }

    @Override
    public void onActionRemind(View parentView, View view, int position, DoneEntity entity) {
        // Type "2" reminds about one entry, identified by that entry's id.
        requestRemind("2", entity.id);
    }

    /**
     * Host contract: it must supply the IDs used for requests and store the selection before
     * showReportSingleAssignFragment is called.
     */
    public interface Callback {
        String getExerciseID();

        void setAssignmentId(String token);

        void setUid(String token);

        String getUserID();

        void showReportSingleAssignFragment(PrepareTeacherCompletionFragment fragment);
    }

}
