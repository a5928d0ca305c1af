/*
 * A fragment that shows one assignment's paper as a list of parts, each part a grid of question
 * items, and for role 3 with status 3 it drives the correction and submission flow. Loading always
 * runs in sequence: requestAssignment parses the question items into mItemList, and
 * requestPaperDetail then moves those items into PaperCorrectPart groups by question id and merges
 * in the local correction records held in mList. Submission is also a chain: submit uploads the
 * corrected images, postMessageToServer sends the correction JSON, changeSubmit sets the
 * assignment status to 5, and onPickUpBonusPointSuccess shows the success dialog. The flags
 * mFailedOnPost2Server and mFailedOnChange let a later submit resume at the step that failed. The
 * host activity shares state through Callback, including the subjective question list, the
 * selected position and the qid, which the correction screen reads.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.PaperCorrectPart;
import com.zendeza.cloud.model.StudentsPaperReportEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.QuestionGridAdapter;
import com.zendeza.cloud.util.ClearCacheTask;
import com.zendeza.cloud.util.UploadHelper;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.widgets.NoScrollGridView;
import com.zendeza.common.util.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the head view's left button, the submit button and question taps
 * forwarded from each part's QuestionGridAdapter.
 */
public class PaperCorrectionStyleFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener,
        View.OnClickListener, QuestionGridAdapter.QuestionSelectCallback {
    public static final String TAG = "PaperCorrectionStyleFragment";

    /**
     * Left and right margins of a part title in dp. The right margin is 8 + 76 = 84 dp and is used
     * only while the correction status icon is shown, so the title leaves room for the icon.
     */
    public static final int GRIDVIEW_TITLE_MARGIN_LEFT_DP = 8;
    public static final int GRIDVIEW_TITLE_MARGIN_RIGHT_DP = GRIDVIEW_TITLE_MARGIN_LEFT_DP + 76;

    /**
     * Contract the host activity must implement, enforced in onAttach. Besides supplying the user,
     * status and ids, it stores the question list, selected position, qid and subjective map that
     * this fragment hands over before it opens the correction screen.
     */
    public interface Callback {
        public StudentsPaperReportEntity.Done getStudentDoneInfo();
        public String getExerciseId();
        public String getAssignmentId();
        public User getCurrentUser();
        public String getStuId();
        public int getStatus();
        public boolean getIsPreview();
        /**
         * May return null when no in-memory records exist. Every caller here then falls back to
         * Utils.getCorrectionInfoList for the records saved on disk.
         */
        public List<PaperCorrectionFragment.CorrectionInfo> getCorrectionInfoList(String exerciseId, String stuId);
        public void showPaperCorrectFragment(PaperCorrectionStyleFragment cathcher);
        public void showPaperCorrectionPreviewFragment(PaperCorrectionStyleFragment cathcher);
        public void showSingleUserQuestionFragment(PaperCorrectionStyleFragment cathcher, String exerciseId, String userId, String tag);
        public void setQuesItemList(List<QuestionGridAdapter.QuestionGridItem> questionItemList);
        public void setSelectPosition(int selectPostion);
        public void setQid(String qid);
        public String attachWho();
        public void setSubjectCode(String subjectCode);
        public void setSubjectiveMap(HashMap<String, QuestionGridAdapter.QuestionGridItem> subjectiveMap);
        public String getCurrentUserId();
        public void setExamId(String id);
        public String getStudentName();
    }

    /**
     * Report-header views. Only displayReportLayout assigns most of them. In the role 3, status 3
     * header only doneTimeView and paperTitleView are set, so the others stay null on that path,
     * and requestAssignment touches them only outside that case.
     */
    private TextView timeView;//答题用时
    private TextView correctScoreView;//正确分数
    private TextView errorCountView;
    private TextView doneTimeView;
    private TextView scoreUsetimeView;
    private TextView paperTitleView;
    private TextView mainTitleView;
    private TextView smallTitleView;
    private RelativeLayout correctLayout;
    private LinearLayout unFinishLayout;
    private TextView mSubmitView;
    /**
     * Success dialog shown after the bonus-point step; it is separate from the progress dialog
     * mCloudPushDialog.
     */
    private  CloudDialog mCloudDialog;

    private ListViewAdapter mAdapter;
    private View mBottomMenu;
    /**
     * Stays true until a code 1 or 2 assignment response arrives. onFragmentResume uses it to
     * avoid a second load while the one started in onViewCreated is still the first.
     */
    private boolean isFirstInit = true;
    private ContentView mContentView;
    private ListView mListView;

    /**
     * Question items from the assignment report. requestPaperDetail consumes the list: it moves
     * matched items into parts and then clears it, so the list must be refilled by
     * requestAssignment before each detail request.
     */
    private List<QuestionGridAdapter.QuestionGridItem> mItemList;
    /**
     * Correction records for this exercise and student, read in onFragmentResume. When null, items
     * keep the scores parsed from the server; submit and generateJson expect it to be non-null.
     */
    private List<PaperCorrectionFragment.CorrectionInfo> mList;

    private Callback mCallback;
    private String mAssignmentId;
    /**
     * Each request is held so that it can be cancelled before it is sent again and in
     * onFragmentPause.
     */
    private Request mAssignmentRequest;
    private Request mRequestPaperDetail;
    private Request mChangeStatusRequest;
    private Request mCorrectRequest;
    /**
     * Progress dialog shared by the whole submit chain. postMessageToServer and changeSubmit reuse
     * it while it is showing instead of stacking a second one.
     */
    private CloudDialog mCloudPushDialog;
    private List<String> mSavedPathList;

    /**
     * Totals for the report header. They are reset and summed over mItemList on each assignment
     * response.
     */
    private int maxScore = 0;
    private int useSeconds = 0;
    private int useScore = 0;

    /**
     * Paper id and subject code from the assignment response. Both are passed to the paper-detail
     * request, which is why that request can only follow the assignment one.
     */
    private String mExamId;
    private String mSubjectCode;

    /**
     * Set when the status change fails. A later submit then skips the uploads and the correction
     * post and retries only changeSubmit.
     */
    private boolean mFailedOnChange;
    /**
     * Set when the correction post fails and cleared when it succeeds. While it is set, submit
     * goes straight to postMessageToServer and reuses the imgUrl values already stored.
     */
    private boolean mFailedOnPost2Server;

    /**
     * Upload outcome counters bumped from the upload callbacks. A batch is finished when success +
     * failure equals mList.size() - mNotUploadCount.
     */
    private AtomicInteger mUploadSuccessCount = new AtomicInteger(0);
    private AtomicInteger mUploadFailureCount = new AtomicInteger(0);

    /**
     * One entry per non-empty group title that matched at least one question, kept in
     * groupTitleList order. The list adapter reads it directly.
     */
    private List<PaperCorrectPart> mPaperParts = Lists.newArrayList();
    /**
     * Number of corrected records seen by the last upload pass. It is sent as "count" and reset
     * only after a successful post, so a retried post reuses it.
     */
    private int mCorrectedCount;
    /**
     * Records that submit does not upload: uncorrected ones, ones without a cached image file, and
     * ones that already have an imgUrl.
     */
    private int mNotUploadCount;
    /**
     * Items whose sectionCode is neither 1 nor 3, in part order, with a map keyed by questionId.
     * Both stay null until a paper-detail response succeeds, and onClick ignores the submit button
     * until then.
     */
    private List<QuestionGridAdapter.QuestionGridItem> mSubjectiveList;
    private HashMap<String, QuestionGridAdapter.QuestionGridItem> mSubjectiveMap;
    /**
     * True when every part's type is 1 or 3, which makes correction unnecessary. It is also true
     * when no parts were built, because isOnlySelection then finds nothing to refute it.
     */
    private boolean mPaperOnlySelection = false;

    public static PaperCorrectionStyleFragment newInstance() {
        return new PaperCorrectionStyleFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time, so every later mCallback use can assume a non-null host.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException(
                    "The container activity should implement the PaperCorrectionStyleFragment#Callback.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paper_correction_style, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);

        mSubmitView = findView(R.id.submit);
        mSubmitView.setOnClickListener(this);

        mContentView = findView(R.id.content);
        mListView = findView(R.id.list_view);
        mBottomMenu = findView(R.id.bottom_menu);

        isFirstInit = true;
        // Role 3 with status 3 gets the short correction header, with the paper title only and the
        // due time hidden until the assignment response fills it, plus the visible submit menu.
        // Every other combination uses the report header.
        if (mCallback.getCurrentUser().mRole == 3) {
            if (mCallback.getStatus() == 3) {
                View header = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_paper_correction_style_header, mListView,
                        false);
                doneTimeView = (TextView) header.findViewById(R.id.done_time);
                doneTimeView.setVisibility(View.GONE);
                paperTitleView = (TextView) header.findViewById(R.id.paper_title);
                mListView.addHeaderView(header);
                mBottomMenu.setVisibility(View.VISIBLE);
            } else {
                displayReportLayout();
            }
        } else {
            displayReportLayout();
        }

        if (mCallback.getCurrentUser().mRole == 3) {
            // For role 3 the assignment id comes from the student's done record; otherwise the
            // host supplies it.
            mAssignmentId = mCallback.getStudentDoneInfo().id;
        } else {
            mAssignmentId = mCallback.getAssignmentId();
        }

        // Retry from the error view restarts the whole load chain. requestAssignment's error path
        // later swaps in its own listener.
        mContentView.setContentListener(new ContentView.ContentListener() {
            @Override
            public void onErrorClick(View view) {
                loadData();
            }
        });

        loadData();
    }

    /**
     * Builds the report header and picks its texts from the status and the role. Status 5 shows
     * the score container. Status 3, status 4 and other statuses show the unfinished container
     * with role-specific titles for roles 5 and 2. For other roles under status 4 or other
     * statuses, both containers keep their layout visibility.
     */
    private void displayReportLayout() {
        View header = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_paper_correction_report_header, mListView, false);
        paperTitleView = (TextView) header.findViewById(R.id.exercise_name);
        doneTimeView = (TextView) header.findViewById(R.id.finish_time);
        unFinishLayout = (LinearLayout) header.findViewById(R.id.unfinish_uncorrect_container);
        correctLayout = (RelativeLayout) header.findViewById(R.id.finish_correct_container);
        scoreUsetimeView = (TextView) header.findViewById(R.id.tv_score_usetime);
        timeView = (TextView) header.findViewById(R.id.time);
        correctScoreView = (TextView) header.findViewById(R.id.correct_num);
        errorCountView = (TextView) header.findViewById(R.id.tv_error_count);
        mainTitleView = (TextView) header.findViewById(R.id.main_title);
        smallTitleView = (TextView) header.findViewById(R.id.second_title);
        mListView.addHeaderView(header);

        if (mCallback.getStatus() == 3) {
            // Role 2 hides the second line, but its text is still set below.
            if (mCallback.getCurrentUser().mRole == 2) {
                smallTitleView.setVisibility(View.GONE);
            }
            mainTitleView.setText(getApplicationContext().getString(R.string.report_fragment_uncorrect));
            smallTitleView.setText(getApplicationContext().getString(R.string.report_fragment_uncorrect_tip));
            unFinishLayout.setVisibility(View.VISIBLE);
            correctLayout.setVisibility(View.GONE);

        } else if (mCallback.getStatus() == 5) {

            unFinishLayout.setVisibility(View.GONE);
            correctLayout.setVisibility(View.VISIBLE);

        } else if (mCallback.getStatus() == 4) {
            if (mCallback.getCurrentUser().mRole == 5){
                unFinishLayout.setVisibility(View.VISIBLE);
                correctLayout.setVisibility(View.GONE);
                scoreUsetimeView.setVisibility(View.GONE);
                mainTitleView.setText(getApplicationContext().getString(R.string.report_fragment_expired));
                smallTitleView.setText(getApplicationContext().getString(R.string.report_fragment_expired_parent_tips,
                        mCallback.getStudentName()));
            } else if(mCallback.getCurrentUser().mRole == 2) {
                unFinishLayout.setVisibility(View.VISIBLE);
                correctLayout.setVisibility(View.GONE);
                scoreUsetimeView.setVisibility(View.GONE);
                // Role 2 fills the title with the user's own nickname, while role 5 uses the
                // student name from the host.
                mainTitleView.setText(getApplicationContext().getString(R.string.report_fragment_expired, mCallback.getCurrentUser().mNickName));
                smallTitleView.setVisibility(View.GONE);
            }
        } else {
            if(mCallback.getCurrentUser().mRole == 5) {
                unFinishLayout.setVisibility(View.VISIBLE);
                correctLayout.setVisibility(View.GONE);
                scoreUsetimeView.setVisibility(View.GONE);
                mainTitleView.setText(getApplicationContext()
                        .getString(R.string.report_fragment_unsubmit, mCallback.getStudentName()));
                smallTitleView.setText(getApplicationContext().getString(R.string.report_fragment_unsubmit_tip));
            } else if(mCallback.getCurrentUser().mRole == 2) {
                unFinishLayout.setVisibility(View.VISIBLE);
                correctLayout.setVisibility(View.GONE);
                scoreUsetimeView.setVisibility(View.GONE);
                mainTitleView.setText(getApplicationContext()
                        .getString(R.string.report_fragment_unsubmit, mCallback.getCurrentUser().mNickName));
                smallTitleView.setText(getApplicationContext().getString(R.string.homefragment_schedule_unfinish));
            }
        }
        // The submit menu is never shown with the report header.
        mBottomMenu.setVisibility(View.GONE);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // Only role 3 reloads on resume. For status 3 it rereads the correction records so that
        // changes made on the correction screen are merged into the grid scores and the button
        // label on the next load.
        if (mCallback.getCurrentUser().mRole == 3) {
            if (mCallback.getStatus() == 3) {
                mList = mCallback.getCorrectionInfoList(mCallback.getExerciseId(), mCallback.getStuId());//内存中的数据
                if (mList == null) {
                    mList = Utils.getCorrectionInfoList(mCallback.getExerciseId(), mCallback.getStuId()); // SD卡上的数据
                }
                // Skipped before the first successful assignment response, because onViewCreated
                // has already started that load.
                if (!isFirstInit) {
                    loadData();
                }
            } else if (mCallback.getStatus() == 5) {
                // Status 5 drops local records, so the grid keeps the scores parsed from the
                // server response.
                mList = null;
                loadData();
            }
        }
    }

    @Override
    public void onFragmentPause() {

        // All four requests are cancelled so that their listeners do not update views while
        // paused. Uploads are not cancelled here, and their callbacks check getActivity() instead.
        if (mRequestPaperDetail != null)
            mRequestPaperDetail.cancel();

        if (mAssignmentRequest != null)
            mAssignmentRequest.cancel();

        if (mChangeStatusRequest != null)
            mChangeStatusRequest.cancel();

        if (mCorrectRequest != null)
            mCorrectRequest.cancel();

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    /**
     * Always starts with the assignment request, because the paper-detail request needs mExamId,
     * mSubjectCode and mItemList from it.
     */
    private void loadData() {
        requestAssignment();
    }

    private void requestPaperDetail() {
        if (mRequestPaperDetail != null) {
            mRequestPaperDetail.cancel();
        }

        String uid = String.valueOf(mCallback.getCurrentUserId());

        Requests.add(mRequestPaperDetail = Requests.getInstance().getPapersDetail(uid, mSubjectCode, mExamId,
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Also reached with a null error for any malformed or unsuccessful
                        // response, so every failure ends in the error view.
                        mContentView.showErrorView();
                        mRequestPaperDetail.cancel();

                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 both count as success. Code 2 also shows the server's
                        // message.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            JSONObject detail = response.optJSONObject("detail");
                            if (detail == null) {
                                onErrorResponse(null);
                                return;
                            }
                            mCallback.setExamId(detail.optString("id"));

                            // 提取试卷题目
                            JSONObject questionTable = detail.optJSONObject("questionTable");
                            // Each of detail, questionTable and groupTitleList is required, and a
                            // missing one goes to the error path.
                            if (questionTable == null) {
                                onErrorResponse(null);
                                return;
                            }

                            // 读取顺序
                            JSONArray titleArray = detail.optJSONArray("groupTitleList");
                            if (titleArray == null) {
                                onErrorResponse(null);
                                return;
                            }

                            // 分区信息
                            if (mPaperParts != null) {
                                // The list is cleared rather than replaced so the adapter from a
                                // previous load never sees a different list object.
                                mPaperParts.clear();
                            } else {
                                mPaperParts = Lists.newArrayList();
                            }

                            // Blank titles are skipped, so they never become parts.
                            for (int m = 0; m < titleArray.length(); m++) {
                                String title = titleArray.optString(m);
                                if (!TextUtils.isEmpty(title)) {
                                    PaperCorrectPart part = new PaperCorrectPart();
                                    part.setTitle(title);
                                    mPaperParts.add(part);
                                }
                            }

                            // 提取题目
                            for (int group = 0; group < mPaperParts.size(); group++) {
                                // For each part, every question id in its table entry is matched
                                // against mItemList. The first match is moved into the part's
                                // reports and removed from mItemList, so an item can join only one
                                // part.
                                PaperCorrectPart part = mPaperParts.get(group);
                                JSONArray questions = questionTable.optJSONArray(part.getTitle());
                                List<QuestionGridAdapter.QuestionGridItem> reports = Lists.newArrayList();
                                int unCorrectCount = 0;
                                int firstUnCorrectIndex = -1;
                                for(int i = 0; i < questions.length(); i++) {
                                    JSONObject ques = questions.optJSONObject(i);
                                    if(ques == null) {
                                        continue;
                                    }
                                    String id = ques.optString("id");
                                    for(int j = 0; j < mItemList.size(); j++) {
                                        QuestionGridAdapter.QuestionGridItem item = mItemList.get(j);
                                        if(item != null && id.equals(item.questionId)) {
                                            // The part type ends up as the largest sectionCode
                                            // among its items, because the first item always sets
                                            // it. Example: codes 1, 3, 2 give 1, then 3, and 3
                                            // stays.
                                            if(reports.size() == 0 || part.getType() < item.sectionCode) {
                                                part.setType(item.sectionCode); // 记录分区类型，用于判断是否全选择
                                            }
                                            // Local correction records override the item's score
                                            // and corrected flag by qid. If several records share
                                            // a qid, the last one wins.
                                            if(mList != null) {
                                                for(int k = 0; k < mList.size(); k++) {
                                                    PaperCorrectionFragment.CorrectionInfo info = mList.get(k);
                                                    if(info.qid.equals(item.questionId)) {
                                                        item.score = info.score; // 填充分数
                                                        item.correct = info.isCorrected;
                                                    }
                                                }
                                            }
                                            reports.add(item);
                                            // Removing at j is safe because the inner loop breaks
                                            // right after.
                                            mItemList.remove(j);
                                            break;
                                        }
                                    }
                                }
                                // A part with no matched items is dropped, and the index steps
                                // back so the next part is not skipped. Example: parts A, B, C
                                // with B empty; at group 1, B is removed, group becomes 0, and the
                                // loop's ++ lands on C at 1.
                                if(reports.size() == 0) {
                                    mPaperParts.remove(group);
                                    group--;
                                } else {
                                    // 统计未批阅状态数
                                    for(int i = 0; i < reports.size(); i++) {
                                        // Counts items that are not corrected, skipping
                                        // sectionCode 1 and 3, and records the first such index
                                        // within the part, or -1 if there is none.
                                        // startCorrectPaper jumps to that index.
                                        QuestionGridAdapter.QuestionGridItem item = reports.get(i);
                                        if(!item.correct && item.sectionCode != 1 && item.sectionCode != 3) {
                                            unCorrectCount++;
                                            if(firstUnCorrectIndex < 0) {
                                                firstUnCorrectIndex = i;
                                            }
                                        }
                                    }
                                    // 记录未批阅状态数量
                                    part.setUnCorrectedCount(unCorrectCount);
                                    // The grid adapter receives the current status and preview
                                    // flag, and the list row later uses them to decide whether to
                                    // show the correction icon.
                                    part.setFirstUnCorrectIndex(firstUnCorrectIndex);
                                    part.setAdapter(new QuestionGridAdapter(reports, mCallback.getStatus(), mCallback.getIsPreview())
                                            .setPaperAdapter(true));
                                }
                            }

                            // Items that matched no part are dropped here. The next
                            // requestAssignment rebuilds the list from scratch.
                            mItemList.clear();

                            mContentView.showContentView();

                            // A fresh adapter per load binds the rebuilt parts.
                            mAdapter = new ListViewAdapter();
                            mListView.setAdapter(mAdapter);

                            /* 搜集主观题数据 */
                            mSubjectiveList = new ArrayList<>();
                            // Subjective items are gathered in part order. That order defines the
                            // positions that questionSelected passes to the host via
                            // setSelectPosition.
                            mSubjectiveMap = new HashMap<>();
                            for(PaperCorrectPart part : mPaperParts) {
                                List<QuestionGridAdapter.QuestionGridItem> itemList = part.getReports();
                                for(int i = 0; i < itemList.size(); i++) {
                                    QuestionGridAdapter.QuestionGridItem item = itemList.get(i);
                                    if (item.sectionCode == 1 || item.sectionCode == 3) {
                                        continue; // 排除客观题
                                    }
                                    mSubjectiveMap.put(item.questionId, item);
                                    mSubjectiveList.add(item);
                                }
                            }
                            mCallback.setQuesItemList(mSubjectiveList);

                            // 检测是否全选择
                            mPaperOnlySelection = isOnlySelection();

                            // Button label: hidden when the student's done record already has
                            // status 5; otherwise "finish" when all subjective items are
                            // corrected, "start" when no record is corrected, and "continue" in
                            // between. The all-corrected check runs first, so an all-objective
                            // paper shows "finish".
                            if (mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3) {

                                if (mCallback.getStudentDoneInfo().status == 5) {
                                    mBottomMenu.setVisibility(View.GONE);
                                } else {
                                    mBottomMenu.setVisibility(View.VISIBLE);
                                    if (isPaperAllCorrected()) {
                                        mSubmitView.setText(getString(R.string.action_finish_correct));
                                    } else if (isPaperUnCorrected()) {
                                        mSubmitView.setText(getString(R.string.action_start_correct));
                                    } else {
                                        mSubmitView.setText(getString(R.string.action_continue_correct));
                                    }
                                }
                            }

                            // Success returns here. Every other code falls through to the shared
                            // error handling below.
                            return;
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                        }

                        onErrorResponse(null);
                    }
                }));
    }

    private void requestAssignment() {
        if (mAssignmentRequest != null) {
            mAssignmentRequest.cancel();
        }

        mContentView.showLoadingView();

        Requests.add(mAssignmentRequest = Requests.getInstance().getSingleAssignmentReport(String.valueOf(mCallback.getCurrentUser().mId),
                mAssignmentId, new Response.ResponseListener<JSONObject>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The field is cleared so that later cancel calls skip a request that has already
                // finished.
                mAssignmentRequest = null;

                mContentView.showErrorView();
                // Retry from here reruns only the assignment request, which on success triggers
                // the detail request again.
                mContentView.setContentListener(new ContentView.ContentListener() {
                    @Override
                    public void onErrorClick(View view) {
                        requestAssignment();
                    }
                });

                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 1 || code == 2) {
                    if(code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    // Marked as initialized as soon as the server accepts, even if parsing below
                    // still fails.
                    isFirstInit = false;
                    // 获取试卷id
                    mExamId = response.optString("examId");

                    // The subject code is stored locally for the detail request and also shared
                    // with the host.
                    mSubjectCode = response.optString("subjectCode");
                    mCallback.setSubjectCode(mSubjectCode);

                    // 显示试卷名称
                    paperTitleView.setText(response.optString("name"));

                    // 获取题目
                    JSONArray quesArr = response.optJSONArray("questions");
                    // A response without a questions array is treated like a failed request.
                    if (quesArr == null) {
                        onErrorResponse(null);
                        return;
                    }

                    if (mItemList != null) {
                        mItemList.clear();
                    } else {
                        mItemList = Lists.newArrayList();
                    }

                    // Entries with index -1 are left out, and a malformed entry is logged and
                    // skipped instead of failing the whole list.
                    for (int i = 0; i < quesArr.length(); i++) {
                        try {
                            JSONObject ques = quesArr.getJSONObject(i);
                            if (ques.optInt("index") == -1) {
                                continue;
                            } else {
                                mItemList.add(new QuestionGridAdapter.QuestionGridItem(ques));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // With no usable questions the error view is shown and the detail request is
                    // not made.
                    if (mItemList.size() == 0) {
                        mContentView.showErrorView();
                    } else {
                        // The correction header has only the due-time view; the report header also
                        // gets the counts and totals.
                        if (mCallback.getCurrentUser().mRole == 3 && mCallback.getStatus() == 3) {
                            doneTimeView.setText(getString(R.string.paper_correction_deadline, Utils.transferLongToDeadline(response.optLong("dueTime"))));
                        } else {
                            // Totals are reset before summing so reloads do not accumulate.
                            // Example: items worth 5, 5 and 10 points give maxScore 20.
                            maxScore = 0;
                            useSeconds = 0;
                            useScore = 0;

                            errorCountView.setText(getApplicationContext().getString(R.string.report_fragment_correct_err,
                                    response.optInt("wrongCount"), response.optInt("quesCount")));
                            doneTimeView.setText(getApplicationContext().getString(R.string.paper_correction_deadline,
                                    Utils.transferLongToDeadline(response.optLong("dueTime"))));

                            QuestionGridAdapter.QuestionGridItem item;
                            Iterator<QuestionGridAdapter.QuestionGridItem> iterator = mItemList.iterator();
                            while (iterator.hasNext()) {

                                item = iterator.next();

                                int points = item.points;
                                int score = item.score;
                                int seconds = item.seconds;

                                maxScore += points;
                                useSeconds += seconds;
                                useScore += score;
                            }

                            timeView.setText(Utils.secToTime(useSeconds, true));
                            correctScoreView.setText(getApplicationContext().getString(R.string.report_fragment_usescore, useScore));
                            scoreUsetimeView.setText(getApplicationContext().getString(R.string.report_fragment_maxscore_usetime,
                                    maxScore,
                                    Utils.secToTime(useSeconds, true)));
                        }
                        // The detail request starts only after mItemList is filled, because it
                        // consumes that list.
                        requestPaperDetail();
                    }

                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    /** 上面返回entity有误，这里进入error状态 */
                    onErrorResponse(null);
                }
            }
        }));
    }

    /**
     * Final submission step: asks the server to set the student's assignment for this exercise to
     * status 5, on behalf of the current user.
     */
    private void changeSubmit() {
        if (mChangeStatusRequest != null) {
            mChangeStatusRequest.cancel();
        }

        if (mCloudPushDialog != null && mCloudPushDialog.isShowing()) {
            // A showing dialog is reused, as happens when the chain comes from
            // postMessageToServer, so only one progress dialog is on screen.
            ;
        } else {
            mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_submiting),
                    null, null);
            mCloudPushDialog.setCanceledOnTouchOutside(false);
            mCloudPushDialog.show();
        }

        Requests.add(mChangeStatusRequest = Requests.getInstance().changeAssignmentStatus(mCallback.getStudentDoneInfo().userID,
                mCallback.getStudentDoneInfo().exerciseID, 5, String.valueOf(mCallback.getCurrentUser().mId),
                new Response.ResponseListener<JSONObject>() {
                    // On success the progress dialog stays open. It is closed in
                    // onPickUpBonusPointSuccess once the bonus-point call completes.
                    @Override
                    public void onResponse(JSONObject response) {

                        int code = response.optInt("code");
                        if (code == 1 || code == 2) {
                            if(code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }

                            // The bonus-point call uses the fixed arguments shown.
                            pickUpBonusPoint(String.valueOf(mCallback.getCurrentUser().mId),
                                    7, mCallback.getExerciseId(), null);

                            // 上传完批改结果，清除SD卡上的批改记录
                            new ClearCacheTask(getApplicationContext()).execute(Utils.getPaperCorrectionCacheDir(),
                                    mCallback.getExerciseId() + "_" + mCallback.getStuId());
                        } else {
                            // Any other code shows the server message if present and is treated as
                            // a failed status change.
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }

                            onErrorResponse(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The flag is not cleared in this class, so each later submit goes
                        // straight to this step unless mFailedOnPost2Server is set or the paper is
                        // all-objective.
                        mFailedOnChange = true; // 改状态失败

                        mChangeStatusRequest.cancel();

                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }

                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                }));
    }

    @Override
    protected void onPickUpBonusPointSuccess() {
        super.onPickUpBonusPointSuccess();

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }

        mCloudDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.assignment_message_success),
                null, null, new CloudDialog.OnButtonClickListener() {

            @Override
            public void positiveClicked() {

                if (mCallback.attachWho().equals("PaperCorrectionActivity")) {
                    mCallback.showPaperCorrectionPreviewFragment(PaperCorrectionStyleFragment.this);
                }

            }

            @Override
            public void negativeClicked() {}
        });
        mCloudDialog.setCanceledOnTouchOutside(false);
        mCloudDialog.show();
    }

    /**
     * Starts or resumes submission. An all-objective paper only needs the status change. Otherwise
     * the flags resume at the failed step, or a fresh pass uploads the images and then posts.
     */
    private void submit() {
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }

        // The dialog is always recreated here, unlike in the later steps, which reuse it.
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_submiting),
                null, null);
        mCloudPushDialog.setCanceledOnTouchOutside(false);
        mCloudPushDialog.show();

        if (mPaperOnlySelection) { // 全客观题，跳过提交批阅步骤
            changeSubmit();
        } else {
            if(mFailedOnPost2Server) { // 提交批阅失败
                postMessageToServer();
            } else if(mFailedOnChange) { // 改状态失败
                changeSubmit();
            } else { // 上传批阅结果
                // A fresh upload pass resets the counters that the upload callbacks compare
                // against.
                mUploadSuccessCount.set(0);
                mUploadFailureCount.set(0);
                mCorrectedCount = 0;
                mNotUploadCount = 0;
                mSavedPathList = new ArrayList<>();

                // Each record is either skipped, adding to mNotUploadCount, or uploaded. Example:
                // four records, one uncorrected, one corrected with an imgUrl already set, two
                // corrected with cached files; this gives mCorrectedCount 3, mNotUploadCount 2 and
                // two uploads, and the post runs once both succeed, when 2 == 4 - 2.
                for (int i = 0; i < mList.size(); i++) {
                    PaperCorrectionFragment.CorrectionInfo correctionInfo = mList.get(i);
                    if(!correctionInfo.isCorrected) {
                        mNotUploadCount++;
                        continue;
                    }
                    ++mCorrectedCount;
                    // Cached image names follow exerciseId_stuId_qid.jpg. The exerciseId_stuId
                    // prefix is the key that changeSubmit passes to ClearCacheTask.
                    String fileName = mCallback.getExerciseId() + "_" + mCallback.getStuId() + "_" + correctionInfo.qid + ".jpg";
                    File file = new File(Utils.getPaperCorrectionCacheDir(), fileName);
                    if (!file.exists()) {
                        mNotUploadCount++;
                        continue;
                    }
                    String path = file.getAbsolutePath();
                    if (TextUtils.isEmpty(path)) {
                        mNotUploadCount++;
                        continue;
                    }
                    // A record with an imgUrl was uploaded in an earlier pass, so it is not
                    // uploaded again.
                    if(correctionInfo.imgUrl != null && !correctionInfo.imgUrl.equals("")) {
                        mNotUploadCount++;
                        continue;
                    }
                    uploadFile(i, path, fileName);
                }

                // When nothing needs uploading, no callback will ever post, so the post starts
                // here.
                if(mList.size() == mNotUploadCount){
                    postMessageToServer();
                }
                // No corrected record at all shows a "nothing to commit" toast.
                if(mCorrectedCount == 0){
                    if (mCloudPushDialog != null) {
                        mCloudPushDialog.cancel();
                        CloudToast.create(getActivityContext(), getString(R.string.homework_nothing_to_commit), 3500).show();
                    }
                }
            }
        }
    }

    /**
     * Uploads one cached image. The position lets the success callback write the resulting URL
     * back into the matching mList record.
     */
    private void uploadFile(final int position, String uploadPath, String fileName) {
        UploadHelper.getInstance().uploadFile(uploadPath, fileName, false, new UploadHelper.UploadListener() {
            @Override
            public void onGet7niuTokenErrorResponse() {
                // Callbacks that arrive after the fragment has left its activity are ignored.
                if (getActivity() != null) {
                    mUploadFailureCount.incrementAndGet();
                    // When this failure completes the batch, the progress dialog closes. Each
                    // failure also shows its own toast.
                    if (mUploadFailureCount.get() + mUploadSuccessCount.get() == mList.size() - mNotUploadCount) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                    }

                    CloudToast.create(getActivity(), getString(R.string.assignment_message_failed), 3500).show();
                }
            }

            @Override
            public void onUploadErrorResponse() {

                if (getActivity() != null) {

                    mUploadFailureCount.incrementAndGet();
                    if (mUploadFailureCount.get() + mUploadSuccessCount.get() == mList.size() - mNotUploadCount) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                    }

                    CloudToast.create(getActivity(), getString(R.string.assignment_message_failed), 3500).show();
                }
            }

            @Override
            public void onUploadResponse(JSONObject response) {
                if (getActivity() != null) {
                    mUploadSuccessCount.incrementAndGet();
                    // The returned key, prefixed with a fixed image host, becomes the record's
                    // imgUrl, so a later pass skips this record and generateJson sends the URL.
                    mList.get(position).imgUrl = "http://images.example/" + response.optString("key");

                    // The post runs only when every expected upload succeeded. A batch that
                    // completes with any failure closes the dialog and shows a failure toast
                    // instead.
                    if (mUploadSuccessCount.get() == mList.size() - mNotUploadCount) {
                        postMessageToServer();
                    } else if (mUploadFailureCount.get() + mUploadSuccessCount.get() == mList.size() - mNotUploadCount) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        CloudToast.create(getActivity(), getString(R.string.assignment_message_failed), 3500).show();
                    }
                }
            }
        });
    }

    /**
     * Sends the correction results with the "save" action. Success continues to changeSubmit, and
     * failure sets mFailedOnPost2Server so the next submit retries only this step.
     */
    private void postMessageToServer() {

        if (mCorrectRequest != null) {
            mCorrectRequest.cancel();
        }

        if (mCloudPushDialog != null && mCloudPushDialog.isShowing()) {
            ;
        } else {
            mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_submiting),
                    null, null);
            mCloudPushDialog.setCanceledOnTouchOutside(false);
            mCloudPushDialog.show();
        }

        // The JSON is built from mList at send time, so it includes the imgUrl values stored by
        // the upload callbacks.
        String json = generateJson();

        Requests.add(mCorrectRequest = Requests.getInstance().correctPaper(mCallback.getCurrentUserId(), mCallback
                .getExerciseId(), mCallback.getStuId(), json, "save", new Response.ResponseListener<JSONObject>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                CloudToast.create(getActivityContext(), getString(R.string.assignment_message_failed), 3500).show();

                mFailedOnPost2Server = true; // 发送失败

                mCorrectRequest.cancel();

                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }

                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {

                int code = response.optInt("code");

                if (code == 1 || code == 2) {

                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    // After a successful post the counter is reset and the status change follows.
                    mFailedOnPost2Server = false;
                    mCorrectedCount = 0;
                    changeSubmit();
                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }

                    // Any other code shows the server message if present and is treated as a
                    // failed post.
                    onErrorResponse(null);
                }
            }
        }));
    }

    /**
     * Serializes only the corrected records. Each entry carries eqid, qid, score, imgUrl (empty
     * when null) and an empty comment. Example shape: {"corrects":[{...},{...}],"count":"3"}.
     */
    private String generateJson() {

        String result = "";

        JSONObject obj = new JSONObject();

        JSONArray arr = new JSONArray();

        for (int i = 0; i < mList.size(); i++) {

            PaperCorrectionFragment.CorrectionInfo correctionInfo = mList.get(i);
            if(!correctionInfo.isCorrected) {
                continue;
            }

            JSONObject item = new JSONObject();

            try {
                item.put("eqid", correctionInfo.eqid);
                item.put("qid", correctionInfo.qid);
                item.put("score", correctionInfo.score);
                item.put("imgUrl", correctionInfo.imgUrl == null ? "" : correctionInfo.imgUrl);
                item.put("comment", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            arr.put(item);
        }

        try {
            obj.put("corrects", arr);
            // count is sent as a string and comes from the last upload pass, which can differ from
            // the number of entries in corrects.
            obj.put("count", String.valueOf(mCorrectedCount));
        } catch (JSONException e) {}

        result = obj.toString();

        return result;
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Delegates to the base class's back handling and returns true so the press is treated as
        // handled.
        super.onActivityBackPressed();

        return true;
    }

    @Override
    public void onLeftViewClick(TextView view) {
        // Role 3 goes back to the preview fragment instead of leaving the screen.
        if (mCallback.getCurrentUser().mRole == 3) {
            mCallback.showPaperCorrectionPreviewFragment(this);
        } else {
            onFragmentBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitView) {
            // Ignored until a paper-detail response has built the subjective map, which
            // isPaperAllCorrected reads.
            if (mSubjectiveMap == null) {
                return;
            }
            // While any subjective item is uncorrected, the button opens the first uncorrected
            // question instead of submitting.
            if (!isPaperAllCorrected()) {
                startCorrectPaper();
            } else {
                submit();
            }
        }
    }

    /**
     * True when no correction record is marked corrected, or when no records exist. For an
     * all-objective paper it stays true, but callers check isPaperAllCorrected first.
     */
    private boolean isPaperUnCorrected() {
        boolean isUncorrected = true;

        if (!mPaperOnlySelection) {
            List<PaperCorrectionFragment.CorrectionInfo> list =
                    mCallback.getCorrectionInfoList(mCallback.getExerciseId(), mCallback.getStuId());//内存中的数据
            if (list == null) {
                list = Utils.getCorrectionInfoList(mCallback.getExerciseId(), mCallback.getStuId()); // SD卡上的数据
            }

            if (list == null || list.size() == 0) {
                isUncorrected = true;
            } else {
                isUncorrected = true;
                for (PaperCorrectionFragment.CorrectionInfo correctionInfo : list) {
                    if (correctionInfo.isCorrected) {
                        isUncorrected = false;
                        break;
                    }
                }
            }
        }

        return isUncorrected;
    }

    /**
     * Opens the first part that is not fully corrected and has an uncorrected item. The group
     * index is passed as a string because questionSelected parses it that way. If no part
     * qualifies, nothing happens.
     */
    private void startCorrectPaper() {
        for(int i = 0; i < mPaperParts.size(); i++) {
            PaperCorrectPart part = mPaperParts.get(i);
            if(!part.isAllCorrected()) {
                int index = part.getFirstUnCorrectIndex();
                if(index >= 0) {
                    questionSelected(String.valueOf(i), index);
                    break;
                }
            }
        }
    }

    /**
     * The loop stops at the first part whose type is neither 1 nor 3. With no parts, the result
     * stays true.
     */
    private boolean isOnlySelection() {
        boolean result = true;
        for(int i = 0; i < mPaperParts.size(); i++) {
            PaperCorrectPart part = mPaperParts.get(i);
            if(part.getType() != 1
                    && part.getType() != 3) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 批阅完检测方法：
     * 全客观题，true，返回
     * 批改记录为空，false，返回
     * 有一道主观题未批改完成时，false，跳出循环，返回
     * 题目遍历完成都没return，true,返回
     */
    private boolean isPaperAllCorrected() {
        // Only records whose qid is in mSubjectiveMap are checked, so records for objective or
        // unknown questions never block completion. The map must already be built, which the
        // onClick guard and the call order in requestPaperDetail ensure.
        boolean isAllCorrected = false;

        if (mPaperOnlySelection) {
            isAllCorrected = true;
        } else {
            List<PaperCorrectionFragment.CorrectionInfo> correctionList =
                    mCallback.getCorrectionInfoList(mCallback.getExerciseId(), mCallback.getStuId());//内存中的数据
            if (correctionList == null) {
                correctionList = Utils.getCorrectionInfoList(mCallback.getExerciseId(), mCallback.getStuId()); // SD卡上的数据
            }

            if (correctionList == null || correctionList.size() == 0) {
                isAllCorrected = false;
            } else {
                isAllCorrected = true;
                for (PaperCorrectionFragment.CorrectionInfo correctionInfo : correctionList ) {
                    String questionId = correctionInfo.qid;
                    if(mSubjectiveMap.get(questionId) != null) { // 判断是否为主观题
                        if (!correctionInfo.isCorrected) {
                            isAllCorrected = false;
                            break;
                        }
                    }
                }
            }
        }

        return isAllCorrected;
    }

    @Override
    public void questionSelected(String subjectStr, int position) {
        // When the permission check returns true, the selection stops here.
        if (Utils.permissionCheck(getActivityContext(), mCallback.getCurrentUser(), 1, true)) {
            return;
        }

        // subjectStr is the part index that the list adapter set on the grid through setGroup. A
        // non-numeric string makes Integer.valueOf throw.
        int groupPosition = Integer.valueOf(subjectStr);
        // An out-of-range part is ignored silently, while an out-of-range position below throws.
        if(groupPosition < 0 || groupPosition >= mPaperParts.size()) {
            return;
        }

        PaperCorrectPart part = mPaperParts.get(groupPosition);
        List<QuestionGridAdapter.QuestionGridItem> list = part.getReports();

        if(position < 0 || position >= list.size()) {
            throw new IllegalArgumentException("index is illegal");
        }

        QuestionGridAdapter.QuestionGridItem item = list.get(position);

        mCallback.setQid(item.questionId);

        mCallback.setQuesItemList(mSubjectiveList); // 将题目列表对象保存
        mCallback.setSubjectiveMap(mSubjectiveMap);

        // The position is within the subjective list, so an objective item yields -1.
        int selectPosition = mSubjectiveList.indexOf(item);

        mCallback.setSelectPosition(selectPosition);
        // The shared list, map, qid and position are stored on the host before the correction
        // fragment is shown, since that screen reads them from the host.
        mCallback.showPaperCorrectFragment(this);
    }

    /**
     * 题目选择器的adapter
     */
    class ListViewAdapter extends BaseAdapter {

        /**
         * One row per part. getView embeds the part's own QuestionGridAdapter in a non-scrolling
         * grid inside the row.
         */
        @Override
        public int getCount() {
            return mPaperParts.size();
        }

        @Override
        public Object getItem(int position) {
            return mPaperParts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The part is read on every bind, because a recycled row can show a different part
            // than the one it was inflated for.
            PaperCorrectPart part = mPaperParts.get(position);
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(getActivityContext()).inflate(R.layout.item_paper_correction_style, parent, false);
                holder.correctionStatusView = (ImageView) convertView.findViewById(R.id.correction_status);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.circleContainer = (NoScrollGridView) convertView.findViewById(R.id.circle_container);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            QuestionGridAdapter adapter = part.getAdapter();
            // The callback and group index are rebound on each bind, because the adapter belongs
            // to the part, not the row, and the group tells questionSelected which part was
            // tapped.
            adapter.setSelectCallback(PaperCorrectionStyleFragment.this);
            adapter.setGroup(position);

            // For statuses 3 and 5 the status icon is shown, with the corrected or uncorrected
            // image, and the title gets the wider 84 dp right margin. Otherwise the icon is hidden
            // and both margins are 8 dp.
            if (adapter.getStatus() == 3 || adapter.getStatus() == 5) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
                lp.setMargins(Utils.dip2px(getActivityContext(), GRIDVIEW_TITLE_MARGIN_LEFT_DP), 0, Utils.dip2px(getActivityContext(), GRIDVIEW_TITLE_MARGIN_RIGHT_DP), 0);
                holder.titleView.setLayoutParams(lp);
                holder.correctionStatusView.setVisibility(View.VISIBLE);
                if(part.isAllCorrected())//批改完成 显示已批阅
                {
                    holder.correctionStatusView.setBackgroundResource(R.drawable.ic_corrected);
                } else {
                    holder.correctionStatusView.setBackgroundResource(R.drawable.ic_un_correction);
                }
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.titleView.getLayoutParams();
                lp.setMargins(Utils.dip2px(getActivityContext(), GRIDVIEW_TITLE_MARGIN_LEFT_DP), 0, Utils.dip2px(getActivityContext(), GRIDVIEW_TITLE_MARGIN_LEFT_DP), 0);
                holder.titleView.setLayoutParams(lp);
                holder.correctionStatusView.setVisibility(View.GONE);
            }
            holder.titleView.setText(part.getTitle());
            // Setting the adapter on every bind makes a recycled grid show the current part's
            // questions.
            holder.circleContainer.setAdapter(adapter);

            return convertView;
        }
    }

    /**
     * Caches the three row views in the row's tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView titleView;
        ImageView correctionStatusView;
        NoScrollGridView circleContainer;
    }
}
