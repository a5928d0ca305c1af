/*
 * Shows a teacher's per-student summary for one class, term and subject, fetched page by page from
 * the server into a list. The host activity must implement Callback: it supplies the user and the
 * term report whose ids go into each request, and it receives the tapped student's id before it is
 * asked to open that student's wrong-note screen. onViewCreated builds the list and starts the
 * first load. getDetailReport then keeps requesting the next page from its own response handler
 * until the student count is reached or a short page arrives. Only one request is kept in
 * mReportRequest, and starting a new one or destroying the view cancels the pending one.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.ClassSummaryTermReport;
import com.zendeza.cloud.model.TeacherTermReport;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.ClassSummaryReportAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.SwipeRefreshLayout;

import org.json.JSONObject;

public class HomeworkTeacherClassSummaryReportFragment extends CloudFragment
        implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        ContentView.ContentListener,
        AdapterView.OnItemClickListener {

    public static final String TAG = "HomeworkTeacherClassSummaryReportFragment";
    /**
     * Number of students asked for per request; the page index sent with it is mPage.
     */
    private static final int PAGE_SIZE = 5;

    private LinearLayout mRootView;
    private Callback mCallback;
    private View mRlClassSum;
    private TextView mClassName;
    private TextView mClassInfo;
    private ListView mListView;
    private View mContainerView;
    private ContentView mContentView;
    private Request mReportRequest;
    /**
     * Flags for getDetailReport: PULLDOWN reloads from page 0 and replaces the list, while PULLUP
     * appends the next page.
     */
    private final int PULLDOWN = 1;
    private final int PULLUP = 2;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ClassSummaryReportAdapter mAdapter;
    /**
     * Zero-based index of the next page to request. It is reset to 0 on every PULLDOWN and
     * advanced from the page number the server sends back.
     */
    private int mPage = 0;


    /**
     * Implemented by the host activity, which onAttach enforces. setSelectChildID must be called
     * before showStudentWrongNoteFragment so the id is already stored when the next screen is
     * shown.
     */
    public interface Callback {
        TeacherTermReport getTeacherTermReport();
        User getCurrentUser();
        void setSelectChildID(String id);

        void showStudentWrongNoteFragment(HomeworkTeacherClassSummaryReportFragment fragment);
    }

    public static HomeworkTeacherClassSummaryReportFragment newInstance() {
        HomeworkTeacherClassSummaryReportFragment fragment = new HomeworkTeacherClassSummaryReportFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_detail_report, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time rather than later with a ClassCastException, since every request
        // and every click goes through mCallback.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the HomeworkTeacherClassSummaryReportFragment#Callback.");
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

        // mContainerView lives in the fragment instance across view recreation, so an earlier
        // inflated copy is detached before a fresh one is added.
        if (mContainerView != null) {
            mRootView.removeView(mContainerView);
        }

        mContainerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_fragment_class_summary_report, mRootView, false);
        mRootView.addView(mContainerView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContainerView.findViewById(R.id.content_content);
        mListView = (ListView) mContainerView.findViewById(R.id.list_view);
        // The header and footer occupy list positions of their own, so the positions the click
        // listener receives are shifted by the header count.
        View view_header = LayoutInflater.from(getActivity()).inflate(R.layout.view_class_summary_report_header, mListView, false);
        mListView.addHeaderView(view_header);
        View view_footer = LayoutInflater.from(getActivity()).inflate(R.layout.view_class_summary_report_footer, mListView, false);
        mListView.addFooterView(view_footer);
        mContentView = (ContentView) mContainerView.findViewById(R.id.content);
        mContentView.setContentListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Converts the list position to an adapter index. With one header and three
                // students, tapping the header gives 0-1 = -1 and tapping the footer gives 4-1 =
                // 3, which is >= 3; both taps are ignored.
                position = position - mListView.getHeaderViewsCount();
                if (position == -1 || position >= mAdapter.getCount()) {
                    return;
                }
                ClassSummaryTermReport.StudentSummaryTermReport studentSummaryTermReport = (ClassSummaryTermReport.StudentSummaryTermReport) mAdapter.getItem(position);
                mCallback.setSelectChildID(studentSummaryTermReport.id);
                mCallback.showStudentWrongNoteFragment(HomeworkTeacherClassSummaryReportFragment.this);
            }
        });
        // 2.初始化ListView的数据源
        mAdapter = new ClassSummaryReportAdapter(getActivityContext());
        mListView.setAdapter(mAdapter);

        // The loading view stays until the first successful response switches to content, or an
        // error switches to the error view, whose retry reaches onErrorClick.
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
        // Cancels the pending request so its callbacks do not touch views that are being torn
        // down.
        if (mReportRequest != null) {
            mReportRequest.cancel();
        }
        super.onDestroyView();
    }

    private void initData() {
        getDetailReport(PULLDOWN);

    }

    private void getDetailReport(final int pullFlag) {
        // Only one page request is in flight. Starting a new load drops the previous one, so a
        // pull-to-refresh during automatic paging restarts from page 0.
        if (mReportRequest != null) {
            mReportRequest.cancel();
        }
        if (pullFlag == PULLDOWN) {
            if (!mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(true);
            mPage = 0;
        }
        // For a PULLUP the loading indicator is switched on only once. It stays on across the
        // chained requests until the last page arrives.
        if (pullFlag == PULLUP && !mSwipeRefreshLayout.isLoading()) {
            mSwipeRefreshLayout.setLoading(true);
        }
        // The request carries the user id as a string, the class, term and subject ids from the
        // callback's term report, the page index and PAGE_SIZE.
        Requests.add(mReportRequest = Requests.getInstance()
                .getStudentListReportDetail("" + mCallback.getCurrentUser().mId, mCallback.getTeacherTermReport().mClassID,
                        mCallback.getTeacherTermReport().mTerm, mCallback.getTeacherTermReport().mSubjectID, mPage, PAGE_SIZE, true,
                        new Response.ResponseListener<JSONObject>() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Views are touched only while the fragment is still attached; the
                                // shared network error handling runs either way.
                                if (getActivity() != null) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    mSwipeRefreshLayout.setLoading(false);
                                    mContentView.showErrorView();
                                    mReportRequest.cancel();
                                    mReportRequest = null;
                                }
                                onNetWorkError(error, getActivity(), LoginActivity.class);
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                final int code = response.optInt("code");
                                // Codes 1 and 2 count as success. Any other code shows the server
                                // message, if there is one, and is handled like a network error by
                                // calling onErrorResponse with null.
                                if (!(code == 2 || code == 1)) {
                                    String msg = response.optString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        CloudToast.create(getActivityContext(), msg, 3500).show();
                                    }
                                    onErrorResponse(null);
                                    return;
                                }
                                // Code 2 still carries data but also a message, which is shown
                                // briefly.
                                if (code == 2) {
                                    String msg = response.optString("msg");
                                    CloudToast.create(getActivityContext(), msg, 2000).show();
                                }
                                // The response may arrive after the view or activity is gone, in
                                // which case nothing is updated.
                                if (mListView == null || mContentView == null || mSwipeRefreshLayout == null || getActivity() == null) {
                                    // when response the activity is destroyed
                                    return;
                                }

                                // optInt returns 0 for missing keys, so an absent studentCount
                                // means no further page is requested.
                                int page = response.optInt("page"); // current page
                                int pageSize = response.optInt("pageSize"); // size
                                int studentCount = response.optInt("studentCount");
                                try {
                                    mContentView.showContentView();
                                    mRlClassSum.setVisibility(View.VISIBLE);
                                    mClassName.setText(getString(R.string.class_summary_report_class_info, mCallback.getTeacherTermReport().mClassName, mCallback.getTeacherTermReport().mSubjectName));
                                    mClassInfo.setText(getActivityContext().getString(R.string.class_summary_report_student_number, studentCount));
                                    ClassSummaryTermReport termReport = Utils.jsonToolGetObject(response.toString(), ClassSummaryTermReport.class);
                                    // A PULLDOWN replaces the list contents and ends the refresh
                                    // spinner; a PULLUP appends to the rows already shown.
                                    if (pullFlag == PULLDOWN) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mAdapter.setData(termReport.studentReports);
                                    } else {
                                        mAdapter.addData(termReport.studentReports);
                                    }
                                    // Loading continues while fewer students are shown than the
                                    // server reports and the last page was full by the server's
                                    // pageSize. With 12 students and 5 per page, page 0 shows 5
                                    // and page 1 shows 10. Page 2 returns 2 rows, so 12 are shown
                                    // and the footer switches to the no-more text.
                                    if (mAdapter.getCount() < studentCount && termReport.studentReports.size() >= pageSize) {
                                        // The next index comes from the page the server reports,
                                        // not from the local mPage.
                                        mPage = page + 1;
                                        mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));
                                        getDetailReport(PULLUP);

                                    } else {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        mSwipeRefreshLayout.setLoading(false);
                                        mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));
                                    }
                                } catch (Exception e) {
                                    // A parse or view failure stops both indicators and shows a
                                    // toast, but leaves the rows already loaded in place.
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    mSwipeRefreshLayout.setLoading(false);
                                    CloudToast.create(getActivityContext(), getString(R.string.load_data_error), 3500).show();
                                }
                            }
                        }));
    }

    /**
     * The error view's retry and pull-to-refresh both restart from the first page through
     * initData.
     */
    @Override
    public void onErrorClick(View view) {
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
        initData();
    }
}
