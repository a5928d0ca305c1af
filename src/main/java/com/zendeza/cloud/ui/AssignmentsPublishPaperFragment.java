/*
 * Lets a teacher publish a selected paper as an assignment: a form header (name, start and due
 * times, test minutes, score total) sits above a tree list of the paper's questions, and all of
 * its data comes from the host activity through Callback. Confirm checks the times, asks the tree
 * adapter for its nodes, turns the leaf questions into JSON and sends one publish request. If the
 * selected score total is not 100, 120 or 150, a warning is shown first, once per instance. The
 * score total lives in the static TreeListViewAdapter.mTotalSelectedPoint, so it is shared with
 * the adapter. The host must implement Callback before the views are built.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PaperDetail;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.PaperPointAdapter;
import com.zendeza.cloud.ui.listeners.TextLimitListener;
import com.zendeza.cloud.ui.listeners.TextViewTouchListener;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudScoreChooseDialog;
import com.zendeza.cloud.view.CloudTimeDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.widgets.tree.Node;
import com.zendeza.cloud.widgets.tree.TreeListViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignmentsPublishPaperFragment extends CloudFragment
        implements View.OnClickListener, HeadView.HeadLeftViewClickListener, ContentView.ContentListener {

    public static final String TAG = "AssignmentsPublishPaperFragment";

    private ListView mListView;

    private TextView mConfirmTextView;

    private HeadView mHeadView;

    private EditText mNameView;

    /**
     * Start and due times are epoch milliseconds; refreshTimeString moves any value at or before
     * the current time up to the current time.
     */
    private TextView mStartTimeView;
    private TextView mEndTimeView;
    private TextView mTestTimeView;
    private long mStartTime;
    private long mDueTime;
    /**
     * Built inside the adapter's node callback in publishPaper and read when the publish request
     * is created in requestPublishPaper.
     */
    private String mDataJson;
    private Callback mCallback;
    private TextLimitListener mTextWatcher;
    private List<PaperDetail> mPaperDetails = new ArrayList<PaperDetail>();

    private PaperPointAdapter<PaperDetail> mTreeListViewAdapter;

    private List<Node> mAllNodes = new ArrayList<>();


    private Request mPublishPaperRequest;
    private CloudDialog mCloudDialog;
    private CloudDialog mCloudPushDialog;
    private CloudTimeDialog mCloudTimeDialog;
    private TextView mPaperMarkTips;
    private CloudScoreChooseDialog mCloudScoreChooseDialog;
    /**
     * Once the score warning has been shown, later confirms skip it and publish directly, even if
     * the total is still unusual.
     */
    private boolean mOpenTips = false;
    /**
     * Becomes true once the user picks a due time, so a later start pick keeps that due time
     * unless it falls before the new start.
     */
    private boolean mEditDueDate = false;
    private View mIvActionEdit;
    /**
     * Holds year, zero-based Calendar month, day, hour and minute for the next time dialog; it is
     * rebuilt before each start or end dialog opens.
     */
    private int[] timeInfo;

    public static AssignmentsPublishPaperFragment newInstance() {
        return new AssignmentsPublishPaperFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later read of paper data, times and ids goes through mCallback, so an activity
        // without Callback is rejected here rather than failing later.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException(
                    "The container activity should implement the AssignmentsPublishPaperFragment#Callback.");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mStartTime is still 0 at this point, so timeInfo starts as the current time.
        generateTimeInfo();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assignment_publishpaper, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);
        mListView = findView(R.id.point_listview);
        mConfirmTextView = findView(R.id.confirm);

        // Inflated against mListView without attaching, so the header gets list layout params;
        // addHeaderView then adds it as a non-selectable row.
        View header = LayoutInflater.from(getActivityContext()).inflate(
                R.layout.view_publish_paper_layout_new, mListView, false);
        mNameView = (EditText) header.findViewById(R.id.name);
        mStartTimeView = (TextView) header.findViewById(R.id.start_time);
        mEndTimeView = (TextView) header.findViewById(R.id.end_time);
        mTestTimeView = (TextView) header.findViewById(R.id.test_time);
        mPaperMarkTips = (TextView) header.findViewById(R.id.paper_setmarktips);
        mIvActionEdit = header.findViewById(R.id.iv_action_edit);

        mListView.addHeaderView(header, null, false);

        mTestTimeView.setOnClickListener(this);
        mStartTimeView.setOnClickListener(this);
        mEndTimeView.setOnClickListener(this);
        mNameView.setOnClickListener(this);
        mIvActionEdit.setOnClickListener(this);
        mStartTimeView.setOnTouchListener(new TextViewTouchListener());
        mEndTimeView.setOnTouchListener(new TextViewTouchListener());
        mTestTimeView.setOnTouchListener(new TextViewTouchListener());

        mConfirmTextView.setOnClickListener(this);

        mPaperDetails = mCallback.getPaperDetailList();
        try {
            mTreeListViewAdapter = new PaperPointAdapter<>(mListView, getActivityContext(), mPaperDetails, 0);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        mListView.setAdapter(mTreeListViewAdapter);

        // The total is stored in a static field, so the adapter's selection counting and this
        // label share one value, seeded from the host.
        TreeListViewAdapter.mTotalSelectedPoint = mCallback.getTotalPoint();
        mPaperMarkTips.setText(
                getApplicationContext().getString(R.string.assignment_paper_setmark,
                        TreeListViewAdapter.mTotalSelectedPoint));

        mTreeListViewAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
            @Override
            public void onClick(Node node, int position) {
                // Only type 9 nodes expand or collapse on click; clicks on other node types are
                // ignored here.
                if (node.getType() == 9) {
                    mTreeListViewAdapter.expandOrCollapse(position);
                }
            }
        });

        // Every type 9 node that has children starts expanded, so its questions are visible
        // without a tap.
        for (int i = 0; i < mTreeListViewAdapter.getCount(); i++) {
            Node node = (Node) mTreeListViewAdapter.getItem(i);
            if (node != null) {
                if (!node.isLeaf() && node.getType() == 9) {
                    List<Node> list = node.getChildren();
                    if (list != null && list.size() > 0)
                        mTreeListViewAdapter.expand(node);
                }
            }
        }

        // Called by the adapter when the selection changes, so the score label follows the static
        // total.
        mTreeListViewAdapter.setSelectCountCallbackListener(new TreeListViewAdapter.SelectCountCallback() {
            @Override
            public void updateCount() {
                AssignmentsPublishPaperFragment.this.updatePoint();
            }
        });

        // The limit watcher is built with 50 as its limit; it is attached to the name field in
        // onFragmentResume.
        mTextWatcher = new TextLimitListener(getActivityContext(), 50);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        String exerciseName = mCallback.getPaperName();
        // The watcher is detached while the stored name is written and attached again afterwards,
        // so the programmatic setText does not pass through it.
        mTextWatcher.removeEditText();
        mNameView.setText(exerciseName);
        mTestTimeView.setText(mCallback.getMinute() + "");

        // Times are reread from the host on every resume, which replaces any values picked in the
        // dialogs before the pause.
        mStartTime = mCallback.getStartDate();
        mDueTime = mCallback.getDueDate();
        refreshTimeString();
        mTextWatcher.setEditText(mNameView);


    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Leaving the fragment cancels any publish still in flight and closes its progress dialog.
        if (mPublishPaperRequest != null) {
            mPublishPaperRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    /**
     * Uses the later of the current time and mStartTime. With mStartTime tomorrow at 09:00 the
     * dialog opens there; with a past or zero start it opens at the current time.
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
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        timeInfo = new int[]{year, month, day, hour, min};
    }

    private void updatePoint() {
        mPaperMarkTips.setText(
                getApplicationContext().getString(R.string.assignment_paper_setmark,
                        TreeListViewAdapter.mTotalSelectedPoint));
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Back is passed on to the activity's handling and always reported as handled.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onErrorClick(View view) {

    }

    @Override
    public void onLeftViewClick(TextView textView) {
        onFragmentBackPressed();
    }

    public interface Callback {
        int getSubject();

        String getPaperName();

        List<PaperDetail> getPaperDetailList();

        List<PaperDetail> getSelectQusetions();

        String getClassesStr();

        String getTeacherID();

        String getPaperId();

        int getMinute();

        void setMinute(int min);

        void setPaperName(String paperName);

        long getStartDate();

        long getDueDate();

        int getTotalPoint();
    }

    @Override
    public void onClick(View v) {
        if (v == mConfirmTextView) {
            publishPaper();
        } else if (v == mStartTimeView) {

            // timeInfo must be regenerated before showDialog, which passes it to the time dialog.
            generateTimeInfo();
            showDialog((TextView) v);

        } else if (v == mEndTimeView) {
            generateEndTimeInfo();
            showDialog((TextView) v);

        } else if (v == mTestTimeView) {
            showScoreDialog((TextView) v);
        } else if (v == mNameView) {
            // the name field handles its own input
        } else if (v == mIvActionEdit) {
            // Focuses the name field, moves the caret to the end of its text and opens the
            // keyboard.
            mNameView.requestFocus();
            mNameView.setSelection(mNameView.getText().toString().length());
            showKeyBoard(mNameView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyBoard();
    }

    private void publishPaper() {
        // The name is saved to the host first because requestPublishPaper reads it back through
        // getPaperName.
        mCallback.setPaperName(mNameView.getText().toString());
        try {
            // A due time equal to or before the start time blocks publishing with a toast.
            if (mDueTime <= mStartTime) {
                CloudToast.create(getActivityContext(), getString(R.string.assignment_publish_timeout), 2000).show();
            } else {
                // The JSON and publish run inside the adapter's node callback. For example, a
                // total of 90 on the first confirm shows the warning and sets mOpenTips, while a
                // total of 120 publishes straight away.
                mTreeListViewAdapter.setGetTreeNode(new TreeListViewAdapter.GetTreeNode() {
                    @Override
                    public void getTreeNode(List<Node> nodes) {
                        mAllNodes = nodes;
                        mDataJson = getDataJson(mAllNodes);
                        if (TreeListViewAdapter.mTotalSelectedPoint != 100
                                && TreeListViewAdapter.mTotalSelectedPoint != 120
                                && TreeListViewAdapter.mTotalSelectedPoint != 150 && !mOpenTips) {
                            showTipPointDialog();
                            mOpenTips = true;
                        } else {
                            requestPublishPaper();
                        }
                    }
                });
            }
        } catch (NullPointerException nE) {
            nE.printStackTrace();
            CloudToast.create(getActivityContext(), nE.getMessage(), 2000).show();
        }


    }

    private void requestPublishPaper() {
        // Any earlier request and progress dialog are cancelled first, so at most one publish is
        // in flight and one progress dialog is open.
        if (mPublishPaperRequest != null) {
            mPublishPaperRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
                getString(R.string.on_publishing), null, null);
        mCloudPushDialog.show();
        // The progress dialog cannot be dismissed by the user; it closes only when the request
        // fails, succeeds or the fragment pauses.
        mCloudPushDialog.setCancelable(false);

        // The request is kept in mPublishPaperRequest so pause and error handling can cancel it;
        // both times are sent as decimal strings of milliseconds.
        Requests.add(
                mPublishPaperRequest = Requests.getInstance()
                        .publishPaper(mCallback.getTeacherID(),
                                mCallback.getSubject(),
                                mCallback.getPaperName(),
                                String.valueOf(mStartTime),
                                String.valueOf(mDueTime), mCallback.getClassesStr(),
                                mDataJson, new Response.ResponseListener<JSONObject>() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Failure cleans up the request and dialog, shows a
                                        // generic submit error, then passes the error on to
                                        // onNetWorkError along with LoginActivity.class.
                                        if (mPublishPaperRequest != null) {
                                            mPublishPaperRequest.cancel();
                                        }
                                        if (mCloudPushDialog != null) {
                                            mCloudPushDialog.cancel();
                                        }
                                        CloudToast.create(getActivityContext(),
                                                getString(R.string.error_on_submit), 3500).show();
                                        onNetWorkError(error, getActivity(), LoginActivity.class);
                                    }

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        int code = response.optInt("code");
                                        // Codes 1 and 2 both count as success; code 2 also shows
                                        // the server's msg before the success dialog.
                                        if (code == 1 || code == 2) {
                                            if (code == 2) {
                                                String msg = response.optString("msg");
                                                CloudToast.create(getActivityContext(), msg, 3500).show();
                                            }
                                            if (mCloudPushDialog != null) {
                                                mCloudPushDialog.cancel();
                                            }
                                            showSuccessDialog();
                                        } else {
                                            // Any other code shows the server msg when it is not
                                            // empty, then takes the failure path with a null
                                            // error.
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
     * Same as generateTimeInfo but based on mDueTime, so the end dialog opens at the later of now
     * and the current due time.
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
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        timeInfo = new int[]{year, month, day, hour, min};
    }

    /**
     * Produces {"exam":{"id","seconds"},"questions":[{"id","type","score"}]}. seconds is minutes
     * times 60, so 45 minutes gives 2700.
     */
    private String getDataJson(List<Node> allNodes) {
        JSONObject dataJson = new JSONObject();
        long seconds = mCallback.getMinute() * 60;
        try {
            JSONObject exam = new JSONObject();
            exam.put("id", mCallback.getPaperId());
            exam.put("seconds", seconds);
            dataJson.put("exam", exam);

            JSONArray questions = new JSONArray();
            for (Node node : allNodes) {
                // Only nodes with no children and a parent become questions; grouping nodes and
                // parentless nodes are left out.
                if ((node.getChildren() == null || node.getChildren().size() == 0) && node.getParent() != null) {
                    JSONObject tmp = new JSONObject();
                    tmp.put("id", node.getId());
                    tmp.put("type", node.getType());
                    tmp.put("score", node.getPoint());
                    questions.put(tmp);
                }
            }
            dataJson.put("questions", questions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataJson.toString();
    }

    /**
     * Continue publishes at the current total; cancel does nothing, and because mOpenTips is
     * already set, the next confirm publishes without asking.
     */
    private void showTipPointDialog() {
        if (mCloudDialog != null) {
            mCloudDialog.cancel();
        }
        mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL,
                getString(R.string.assignment_paper_tip_score, TreeListViewAdapter.mTotalSelectedPoint),
                null,
                getString(R.string.assignment_paper_tip_contiue),
                new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        requestPublishPaper();
                    }

                    @Override
                    public void negativeClicked() {
                    }
                });
        mCloudDialog.setNegative(R.string.assignment_textbook_cannotmatch_cancel);
        mCloudDialog.show();
    }

    /**
     * Cannot be dismissed; the positive button writes 0 under "extra-args-swap-position" in the
     * app's private preferences before starting MainActivity.
     */
    private void showSuccessDialog() {
        if (mCloudDialog != null) {
            mCloudDialog.cancel();
        }
        mCloudDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.TITLE_ICON,
                getString(R.string.assignment_publish_success),
                null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                Intent intent = new Intent(getActivityContext(), MainActivity.class);
                SharedPreferences preferences = getActivity().getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE);
                preferences.edit().putInt("extra-args-swap-position", 0).apply();
                startActivity(intent);
            }

            @Override
            public void negativeClicked() {
            }
        });
        mCloudDialog.show();
        mCloudDialog.setCancelable(false);
    }

    /**
     * Despite the name, this picks test minutes: 15 to 150 in steps of 15. The starting index is
     * minutes / 15 - 1, so 45 minutes opens at index 2 and 60 at index 3.
     */
    private void showScoreDialog(final TextView v) {
        if (mCloudScoreChooseDialog != null) {
            mCloudScoreChooseDialog.cancel();
        }

        int spaceScore = 15;
        int current = mCallback.getMinute() / spaceScore - 1;
        int startScore = spaceScore;
        int endScore = 150;
        mCloudScoreChooseDialog = new CloudScoreChooseDialog(getActivityContext(),
                CloudDialog.ButtonStyle.OK_CANCEL, startScore, endScore, spaceScore, current, 1, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                // The choice is written to the host first and the label is then read back from it,
                // so the view always shows the host's value.
                mCallback.setMinute(mCloudScoreChooseDialog.getScore());
                mTestTimeView.setText(mCallback.getMinute() + "");

            }

            @Override
            public void negativeClicked() {
            }
        });
        mCloudScoreChooseDialog.show();
    }

    /**
     * The same dialog serves both fields; v decides whether the picked time becomes the start or
     * the due time.
     */
    private void showDialog(final TextView v) {
        if (mCloudTimeDialog != null) {
            mCloudTimeDialog.cancel();
        }
        mCloudTimeDialog = new CloudTimeDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL,
                timeInfo,
                new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        Calendar calendar = mCloudTimeDialog.getDate();
                        if (v == mStartTimeView) {
                            mStartTime = calendar.getTime().getTime();
                            try {
                                // The due time is reset to three days after the picked start, at
                                // 08:00, if it now falls before the start or was never picked by
                                // the user. A start on day D at 14:30 gives a due time on day D+3
                                // at 08:00.
                                if (mDueTime < mStartTime || !mEditDueDate) {
                                    calendar.add(Calendar.DATE, 3);
                                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                                    calendar.set(Calendar.MINUTE, 0);
                                    mDueTime = calendar.getTime().getTime();
                                }
                            } catch (NullPointerException nE) {
                                nE.printStackTrace();
                                CloudToast.create(getActivityContext(), nE.getMessage(), 2000).show();
                            }
                        } else if (v == mEndTimeView) {
                            // Marks the due time as chosen by the user so later start picks keep
                            // it.
                            mEditDueDate = true;
                            mDueTime = calendar.getTime().getTime();
                        }
                        refreshTimeString();
                    }

                    @Override
                    public void negativeClicked() {
                    }
                });
        Calendar calendar = Calendar.getInstance();
        // The end dialog gets the end flag and the start time as its reference calendar; the start
        // dialog gets the current time.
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

    /**
     * Views are null-checked because this writes to the header fields, which exist only after
     * onViewCreated.
     */
    private void refreshTimeString() {
        if (mStartTimeView != null) {
            // A start at or before the current time is replaced by the current time and shown as
            // the "now" text; later times are shown month-day-hour-minute.
            if (mStartTime <= System.currentTimeMillis()) {
                mStartTime = System.currentTimeMillis();
                mStartTimeView.setText(getString(R.string.date_now));
            } else {
                mStartTimeView.setText(
                        DateUtils.getDateStr(mStartTime, DateUtils.FORMATOR_MDHM_2));
            }
        }
        if (mEndTimeView != null) {
            // Same rule for the due time; publishPaper then rejects a due time that is not after
            // the start.
            if (mDueTime <= System.currentTimeMillis()) {
                mDueTime = System.currentTimeMillis();
                mEndTimeView.setText(getString(R.string.date_now));
            } else {
                mEndTimeView.setText(
                        DateUtils.getDateStr(mDueTime, DateUtils.FORMATOR_MDHM_2));
            }
        }
    }

    @Override
    protected void hideKeyBoard() {
        super.hideKeyBoard();
    }
}
