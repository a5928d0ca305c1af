/*
 * Shows a teacher how an exercise's assignments are completed, split into not-done and done
 * students, and lets the teacher remind them. The host activity must implement Callback, which
 * supplies the user and exercise IDs and handles opening a single assignment's report. initData
 * loads the report, sorts both lists and refills the lists the adapter shares, then
 * showOrHideRemindAll turns the status line into a "remind all" action when someone still needs
 * reminding. Reminders go through requestRemind, one student at a time from the adapter or all at
 * once from the status line. Every pending request is cancelled when the fragment pauses.
 */
package com.zendeza.cloud.ui;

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
import com.zendeza.cloud.model.CompletionReport;
import com.zendeza.cloud.model.DoneEntity;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.HwkCompletionListAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.common.util.Lists;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class HomeTeacherCompletionFragment extends CloudFragment implements View.OnClickListener, HeadView.HeadLeftViewClickListener,
        HwkCompletionListAdapter.OnItemClickListener {

    public static final String TAG = "HomeTeacherCompletionFragment";

    private Callback mCallback;
    private ContentView mContentView;
    private HeadView mHeadView;
    private LinearLayout mLinearLayout;
    private Request mRequest;
    private TextView mTvAssignStatus;

    private ListView mReportList;
    private HwkCompletionListAdapter mAdapter;
    /**
     * The adapter receives these same list objects, so a reload clears and refills them in place
     * instead of replacing them.
     */
    private List<DoneEntity> mNotDones = Lists.newArrayList();
    private List<DoneEntity> mDones = Lists.newArrayList();

    /**
     * Created at the first reminder and never cleared, so every reminder sent in this fragment's
     * life stays here for onFragmentPause to cancel.
     */
    private List<Request> mRemindRequests;

    public static HomeTeacherCompletionFragment newInstance() {
        return new HomeTeacherCompletionFragment();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement Callback; any other activity fails here with
        // IllegalArgumentException.
        if (activity instanceof Callback) {    //  类型转换  把 activity转换成Callback
            mCallback = (Callback) activity;

        } else {
            throw new IllegalArgumentException();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_home_teacher_completion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);   //  设置 HeadView的点击监听

        mContentView = findView(R.id.content);
        mLinearLayout = findView(R.id.content_content);   //  可以加载的Layout
        mTvAssignStatus = findView(R.id.tv_assignment_status); //  提示信息

        mReportList = findView(R.id.home_teacher_recordlist);//作业完成情况列表

        // The adapter works on the two lists above and reports item and remind clicks back to this
        // fragment.
        mAdapter = new HwkCompletionListAdapter(getActivityContext(), mNotDones, mDones,this);
        mReportList.setAdapter(mAdapter);

        // initData uses mContentView, mAdapter and mTvAssignStatus, so it must run after the
        // lookups above.
        initData();

    }

    @Override
    public void onFragmentPause() {
        if (mRequest != null) {
            mRequest.cancel();
        }

        if (mRemindRequests != null) {
            for (Request r : mRemindRequests) {
                if (r != null) {
                    r.cancel();
                }
            }
        }

    }

    private void initData() {

        mContentView.showLoadingView();
        // Only one report load runs at a time; a retry from the error view cancels the earlier
        // request before starting a new one.
        if (mRequest != null) {
            mRequest.cancel();
        }


        Requests.add(mRequest = Requests.getInstance().getCompletionReport(mCallback.getUserID(), mCallback.getExerciseID(),new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mContentView.showErrorView();
                // The error view retries by calling initData again.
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
                CompletionReport mReport = Utils.jsonToolGetObject(response.toString(), CompletionReport.class);

                int code = mReport.code;
                // Codes 1 and 2 both count as success; code 2 also shows the server's msg for 2
                // seconds before the lists are filled.
                if (code == 2 || code == 1) {
                    if( code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                        mNotDones.clear();
                        // Each list is sorted by DoneEntity's natural order before it is copied
                        // into the adapter's list.
                        Collections.sort(mReport.notDone);
                        mNotDones.addAll(mReport.notDone);

                        mDones.clear();
                        Collections.sort(mReport.done);
                        mDones.addAll(mReport.done);

                        mAdapter.notifyDataSetChanged();
                        mContentView.showContentView();

                        // This runs after the lists are refilled, so the status line matches the
                        // new data.
                        showOrHideRemindAll();

                } else {
                    String msg = response.optString("msg");

                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    // Any other code shows the server's msg if there is one, then reuses the error
                    // path with a null error to show the retry view.
                    onErrorResponse(null);
                }

            }
        }));
    }

    /**

     * 作用：控制是否显示提醒全部的布局
     */
    private void showOrHideRemindAll() {
        // Set up as a clickable "remind all" action, or as a plain status text with no click
        // listener.
        if (needRemind(mAdapter.getNotDoneList())) {    //  判断是否有要提醒的
            mTvAssignStatus.setOnClickListener(this);   //  提醒作业 - 全部的  点击监听事件
            mTvAssignStatus.setTextColor(getResources().getColorStateList(R.color.text_color_orange_light2dark));
            mTvAssignStatus.setText(getString(R.string.assignment_action_press_all));//提醒布局中  动作提醒所有
        } else {
            mTvAssignStatus.setOnClickListener(null);
            mTvAssignStatus.setTextColor(getResources().getColor(R.color.text_report_blue));
            mTvAssignStatus.setText(getString(R.string.homefragment_completion_status));

        }
    }


    /**
     * 提醒后  把所有的reminded 属性都该为true
     * @param list
     */
    private void setAllReminded(List<DoneEntity> list) {
        // Marks only the local entries; the adapter shows the change after notifyDataSetChanged.
        if (list != null && list.size() > 0) {
            for (DoneEntity entity : list) {
                if (entity != null && !entity.reminded) {
                    entity.reminded = true;
                }
            }
        }
    }

    /**
     * 判断是否需要进行提醒
     * 判断的条件，
     * 1.状态为1或2
     * 2.没有 提醒过的
     * @param list
     * @return
     */
    private boolean needRemind(List<DoneEntity> list) {
        // Returns at the first entry that is not yet reminded and has status 1 or 2. For statuses
        // "3" then "2" (not reminded), the second entry gives true. A status that is not a number
        // is logged and skipped.
        if (list != null && list.size() > 0) {
            for (DoneEntity entity : list) {
                if (entity != null && !entity.reminded) {
                    try {
                        int status = Integer.valueOf(entity.status);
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

    /**
     * 请求提醒
     *
     * @param type
     * @param eoaid
     */
    private void requestRemind(String type, String eoaid) {

        // The status line is refreshed before sending, even when type or eoaid is empty and
        // nothing is sent.
        showOrHideRemindAll();

        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(eoaid)) {

            Request request = Requests.getInstance().remindAssignmentOrExercise(type, eoaid, mCallback.getUserID(),
                    new Response.ResponseListener<JSONObject>() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed reminder reloads the report, so the list shows the loaded
                            // data in place of the locally set reminded flags.
                            initData();//请求提醒失败的 话   重新刷新布局
                            CloudToast.create(getActivityContext(), getString(R.string.assignment_message_failed), 3500).show();
                            onNetWorkError(error, getActivity(), LoginActivity.class);
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            int code = response.optInt("code");

                            // Codes 1 and 2 mean the reminder was sent. Any other code shows the
                            // server's msg, then takes the failure path: reload plus a "failed"
                            // toast.
                            if (code == 1 || code == 2) {
                                CloudToast.create(getActivityContext(), getString(R.string.assignment_message_success), 3500).show();
                            } else {
                                String msg = response.optString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    CloudToast.create(getActivityContext(), msg, 3500).show();
                                }

                                onErrorResponse(null);
                            }
                        }
                    });

            Requests.add(request);

            // Each request is kept so a pause can cancel reminders still in flight.
            if(mRemindRequests == null) {
                mRemindRequests = Lists.newArrayList();
            }

            mRemindRequests.add(request);

        }
    }

    @Override
    public boolean onFragmentBackPressed() {

        // Returning true marks the back press as handled.
        super.onActivityBackPressed();
        return true;
    }


    @Override
    public void onClick(View v) {

        if (v == mTvAssignStatus) {
            // Type "1" with the exercise ID reminds everyone. It runs before setAllReminded, so
            // the refresh inside requestRemind still sees entries that are not yet reminded.
            requestRemind("1", mCallback.getExerciseID());
            setAllReminded(mNotDones);

            mAdapter.notifyDataSetChanged();

            // The line is then forced back to the plain status text, and its listener is removed
            // so "remind all" cannot be sent twice before a reload.
            mTvAssignStatus.setTextColor(getResources().getColor(R.color.text_report_blue));
            mTvAssignStatus.setText(getString(R.string.homefragment_completion_status));
            mTvAssignStatus.setOnClickListener(null);

        }

    }


    public interface Callback {

        String getUserID();

        String getExerciseID();

        void showReportSingleAssignFragment(HomeTeacherCompletionFragment fragment);

        void setAssignmentId(String assignmentId);

        void setUid(String uid);
    }


    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public void onViewClick(View parent, View view, int position, DoneEntity data) {

        // The chosen entity's id and userID are handed to the host first, so the single-assignment
        // fragment it opens can read them.
        mCallback.setAssignmentId(data.id);

        mCallback.setUid(data.userID);


        mCallback.showReportSingleAssignFragment(this);
    }

    @Override
    public void onActionRemind(View parent, View view, int position, DoneEntity data) {

        // Type "2" with the entity's own id reminds one student.
        requestRemind("2", data.id);
    }
}
