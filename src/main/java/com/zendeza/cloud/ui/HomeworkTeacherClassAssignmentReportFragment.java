/*
 * Shows one class's per-question assignment report for a term as a paged, expandable list, fetched
 * from the server and handed to ClassAssignmentReportAdapter. The host activity must implement
 * Callback, which supplies the current user and the TeacherTermReport (class id, term, names) and
 * opens the single-question screen. A pull-down refresh resets to page 0 and replaces the rows,
 * while a pull-up load moves to the next page and appends to the same list. Each group's expanded
 * state is stored on its first child, so groups can be re-expanded after the data changes.
 * Question bodies are fetched on demand through onShow and rendered into a CloudWebView; those
 * requests are tracked so onDestroyView can cancel them.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.ClassQuesReport;
import com.zendeza.cloud.model.TeacherTermReport;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.ClassAssignmentReportAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONObject;

public class HomeworkTeacherClassAssignmentReportFragment extends CloudFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ContentView.ContentListener, AdapterView.OnItemClickListener, ClassAssignmentReportAdapter.OnShowChildViewListener, SwipeRefreshLayout.OnLoadListener {
    public static final String TAG = "HomeworkTeacherClassAssignmentReportFragment";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ExpandableListView mListView;
    private ContentView mContentView;
    private ClassAssignmentReportAdapter mAdapter;
    /**
     * Holds only the latest list request; getDetailReport cancels it before starting another, so
     * at most one page fetch is in flight.
     */
    private Request mReportRequest;
    private LinearLayout mRootView;
    private View mContainerView;
    private Callback mCallback;
    /**
     * Per-question content requests started from onShow, kept so onDestroyView can cancel any
     * still pending.
     */
    private List<Request> mAssignRequests = Lists.newArrayList();
    /**
     * Direction flags for getDetailReport: PULLDOWN turns on the refresh indicator and replaces
     * rows, PULLUP turns on the load indicator and appends.
     */
    private final int PULLDOWN = 1;
    private final int PULLUP = 2;
    /**
     * Zero-based page index sent with each list request, with pageNum (5) rows per page; after two
     * pull-up loads currPage is 2, so the third page is requested.
     */
    private int currPage = 0;
    private int pageNum = 5;
    /**
     * Shared by reference with the adapter, so it is changed in place with clear and addAll rather
     * than reassigned.
     */
    private List<ClassQuesReport.QuestionDetailReport> mList = Lists.newArrayList();
    private View mRlClassSum;
    private TextView mClassName;
    private TextView mClassInfo;

    public static HomeworkTeacherClassAssignmentReportFragment newInstance() {
        return new HomeworkTeacherClassAssignmentReportFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_detail_report, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Precondition: a host that does not implement Callback fails at attach time instead of
        // later at the first callback.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the HomeworkTeacherClassAssignmentReportFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = findView(R.id.root);
        mRlClassSum = findView(R.id.rl_class_sum);
        mClassName = findView(R.id.tv_class_name);
        mClassInfo = findView(R.id.tv_class_info);
        // mContainerView is a field and outlives a previous view, so it is detached first and root
        // ends up holding only the freshly inflated container.
        if (mContainerView != null) {
            mRootView.removeView(mContainerView);
        }
        mContainerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_fragment_class_assignment_report, mRootView, false);
        mRootView.addView(mContainerView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContainerView.findViewById(R.id.content_content);
        mListView = (ExpandableListView) mContainerView.findViewById(R.id.expandable_list_view);
        mContentView = (ContentView) mContainerView.findViewById(R.id.content);
        mContentView.setContentListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadListener(this);
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false keeps the default expand and collapse toggling, which in turn
                // fires the two listeners below.
                return false;
            }
        });

        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The expanded flag is kept on the group's first child, which the refresh loop in
                // getDetailReport reads to restore expansion.
                ClassQuesReport.QuestionDetailReport quesReport = (ClassQuesReport.QuestionDetailReport) mAdapter.getChild(groupPosition, 0);
                quesReport.isChecked = true;
                mAdapter.notifyDataSetChanged();
            }
        });

        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                ClassQuesReport.QuestionDetailReport quesReport = (ClassQuesReport.QuestionDetailReport) mAdapter.getChild(groupPosition, 0);
                quesReport.isChecked = false;
                mAdapter.notifyDataSetChanged();
            }
        });

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Ignores positions that no longer exist in the adapter, such as a tap delivered
                // after the list changed.
                if (groupPosition >= mAdapter.getGroupCount() || childPosition >= mAdapter.getChildrenCount(groupPosition)) {
                    return false;
                }

                ClassQuesReport.QuestionDetailReport quesReport = (ClassQuesReport.QuestionDetailReport) mAdapter.getChild(groupPosition, childPosition);
                mCallback.showSingleUserQuestionFragment(HomeworkTeacherClassAssignmentReportFragment.this, quesReport.questionId, quesReport.exerciseId, "teacher_question_report_detail", quesReport.exerciseType);
                return false;
            }
        });

        // The fragment is passed as the adapter's OnShowChildViewListener, so the adapter calls
        // onShow when a child needs its question content.
        mAdapter = new ClassAssignmentReportAdapter(getActivityContext(), mList, this);
        mListView.setAdapter(mAdapter);

        mContentView.showLoadingView();
        initData();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    @Override
    public void onFragmentPause() {

    }

    @Override
    public void onDestroyView() {
        // Cancels the list request and every tracked content request so their responses do not
        // touch views that are being destroyed.
        if (mReportRequest != null) {
            mReportRequest.cancel();
        }
        if (mAssignRequests != null)
            for (Request request : mAssignRequests) {
                if (request != null && !request.isCanceled()) {
                    request.cancel();
                }
            }
        super.onDestroyView();
    }

    private void initData() {
        currPage = 0;
        getDetailReport(PULLDOWN);
    }

    private void getDetailReport(final int pullFlag) {
        // Dropping the previous request keeps an older page's response from landing after, and
        // mixing with, the new one.
        if (mReportRequest != null) {
            mReportRequest.cancel();
        }

        if (pullFlag == PULLDOWN) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }


        if (pullFlag == PULLUP) {
            if (!mSwipeRefreshLayout.isLoading()) {
                mSwipeRefreshLayout.setLoading(true);
            }
        }

        // The page is identified by user id, class id, term, currPage and pageNum; the request is
        // stored in mReportRequest as it is queued.
        Requests.add(mReportRequest = Requests.getInstance().getAssignmentListReportDetail(mCallback.getCurrentUser().mId + "", mCallback.getTeacherTermReport().mClassID, mCallback.getTeacherTermReport().mTerm, currPage, pageNum, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Both indicators are cleared because either direction may have started this
                // request.
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setLoading(false);

                mContentView.showErrorView();
                mReportRequest.cancel();
                mReportRequest = null;
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                // Codes 1 and 2 both count as success, and 2 also toasts the server message for
                // 2000 ms; any other code toasts a non-empty message for 3500 ms and then takes
                // the error path.
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    // Proceeds only while the views are bound.
                    if (mListView != null && mContentView != null && mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setLoading(false);
                        mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            ClassQuesReport detailReport = Utils.jsonToolGetObject(response.toString(), ClassQuesReport.class);
                            // An empty page leaves the rows unchanged and sets the footer to the
                            // no-more-data text.
                            if (detailReport.qusReports == null || detailReport.qusReports.size() == 0) {
                                mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));

                            } else {
                                // A refresh clears old rows only once the new page has rows, so an
                                // empty refresh keeps what was shown; a load always appends.
                                if (pullFlag == PULLDOWN && mList != null && mList.size() != 0) {
                                    mList.clear();
                                }

                                mList.addAll(detailReport.qusReports);
                                mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));

                            }

                            mAdapter.notifyDataSetChanged();


                            // Re-expand the groups that were marked as expanded
                            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                                // Appended pages keep the earlier report objects, so any group
                                // whose first child has isChecked set is expanded again after
                                // notifyDataSetChanged.
                                ClassQuesReport.QuestionDetailReport quesReport = (ClassQuesReport.QuestionDetailReport) mAdapter.getChild(i, 0);
                                if (quesReport.isChecked) {
                                    mListView.expandGroup(i);
                                }
                            }

                            mRlClassSum.setVisibility(View.VISIBLE);
                            // Summary header shows class and subject names from the term report
                            // and the total from questionTotal.
                            mClassName.setText(getString(R.string.class_summary_report_class_info, mCallback.getTeacherTermReport().mClassName, mCallback.getTeacherTermReport().mSubjectName));
                            mClassInfo.setText(getActivityContext().getString(R.string.class_assignment_report_error_number, detailReport.questionTotal));
                            mContentView.showContentView();


                        } catch (Exception e) {
                            // A parse failure hides the summary header and shows the error view
                            // instead of a partial list.
                            e.printStackTrace();
                            mRlClassSum.setVisibility(View.GONE);
                            mContentView.showErrorView();
                        }
                    }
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


    @Override
    public void onErrorClick(View view) {
        // Retrying from the error view starts again at page 0 as a refresh.
        initData();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onRefresh() {
        // Pull-down always goes back to the first page.
        currPage = 0;
        getDetailReport(PULLDOWN);
    }

    @Override
    public void onClickWebView(String questionId, String exerciseId, String exerciseType) {
        // Opens the same single-question screen as a child-row tap, with the same fromPage tag.
        mCallback.showSingleUserQuestionFragment(HomeworkTeacherClassAssignmentReportFragment.this, questionId, exerciseId, "teacher_question_report_detail", exerciseType);

    }

    @Override
    public void onShow(final int group, final int child, final CloudWebView content, final String qid, final String sid, final String eid) {
        // The detail request is scoped to the current user as well as the question, section and
        // exercise ids passed by the adapter.
        String userId = String.valueOf(mCallback.getCurrentUser().mId);

        Request repuest = Requests.getInstance().findQuestionDetail(qid, sid, userId, eid, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onNetWorkError(error, getActivity(), LoginActivity.class);

            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                // Same code convention as the list request: 1 and 2 succeed, and 2 also shows a
                // 2000 ms toast.
                if ((code == 1) || (code == 2)) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        if (getActivityContext() != null) {
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                        }
                    }
                    JSONObject jsonObject = response.optJSONObject("question");
                    String quesContent = jsonObject.optString("content");
                    if (!TextUtils.isEmpty(quesContent)) {
                        // Clearing to about:blank first removes the previous question from a
                        // reused web view before the new HTML is loaded.
                        content.loadUrl("about:blank");
                        content.loadDataWithBaseURL(null, generateHtml(quesContent), "text/html", "UTF-8", null);
                    }
                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                }

            }
        });
        // The request is tied to its web view through the tag and also tracked in mAssignRequests
        // before it is queued.
        content.setTag(repuest);
        mAssignRequests.add(repuest);
        Requests.add(repuest);
    }


    /**
     * Builds a full HTML page from the asset template: ##domain## becomes the server address and
     * ##html-content## becomes the question body.
     */
    private String generateHtml(String content) {
        String template = Utils.readFileFromAssets(getActivityContext(), "ques_preview.html");
        // Self-closing custom tags are rewritten as open and close pairs, for example "<fill/>"
        // becomes "<fill></fill>", because an HTML parser does not treat an unknown tag ending in
        // "/>" as closed and would nest the following text inside it.
        content = content.replaceAll("<brack/>", "<brack></brack>");
        content = content.replaceAll("<fill/>", "<fill></fill>");
        content = content.replaceAll("<longFill/>", "<longFill></longFill>");
        content = content.replaceAll("<cloze/>", "<cloze></cloze>");
        content = content.replaceAll("<tab/>", "<tab></tab>");
        content = content.replaceAll("<blank/>", "<blank></blank>");
        String result = template.replaceAll("##domain##", Requests.getInstance().getServer(false));
        // String.replace substitutes literally, so "$" or "\" characters in the question body are
        // inserted unchanged, unlike a replaceAll replacement.
        return result.replace("##html-content##", content);
    }

    @Override
    public void onLoad() {
        // The page index advances before the request, so a load fetches the page after the last
        // one requested.
        currPage++;
        getDetailReport(PULLUP);
    }

    /**
     * Host contract checked in onAttach: it supplies the class and term being reported, the
     * current user, and navigation to a single question's report.
     */
    public interface Callback {
        TeacherTermReport getTeacherTermReport();

        User getCurrentUser();

        void showSingleUserQuestionFragment(HomeworkTeacherClassAssignmentReportFragment fragment, String questionId, String exerciseId, String fromPage, String exerciseType);
    }
}
