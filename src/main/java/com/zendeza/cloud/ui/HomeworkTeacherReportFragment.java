/*
 * Shows a teacher's term reports from the server in a swipeable pager, or an empty-state panel
 * when there are none. Each time the fragment resumes, it rebuilds its content layout inside the
 * root view and requests reports for the user ID that the host activity's Callback supplies. A
 * successful response fills a TeachReportAdapter, which drives the ViewPager and the indicator; a
 * failure shows an error view that can retry. The header's right side shows the current term and
 * opens a popup to switch terms, and tapping a report opens a detail activity.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.TeacherTermReport;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.TeachReportAdapter;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.IndicatorView;
import com.zendeza.cloud.view.OptionPopup;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for refresh, error retry, page changes, header taps, term selection, report
 * clicks and the empty panel's buttons, and gets all user data from the host activity.
 */
public class HomeworkTeacherReportFragment extends CloudFragment implements SwipeRefreshLayout.OnRefreshListener,
        ContentView.ContentListener, ViewPager.OnPageChangeListener, HeadView.HeadRightViewClickListener,
        OptionPopup.OnOptionSelectedListener, TeachReportAdapter.Callback, HeadView.HeadLeftViewClickListener,
        View.OnClickListener {

    private static final String TAG = "HomeworkTeacherReportFragment";

    /**
     * Holds the content layout added to the root view, so that the previous copy can be removed
     * before a fresh one is added on the next resume.
     */
    private View mContainerView;

    private ContentView mContentView;
    private ViewPager mViewPager;
    private TeachReportAdapter mPagerAdapter;
    private IndicatorView mIndicatorView;
    private View mEmptyView;
    private TextView tip_1;
    private TextView tip_2;
    private TextView createView;
    private TextView mJoinView;

    /**
     * Holds the report request in flight; it is cancelled on pause and before every new fetch, so
     * at most one is pending.
     */
    private Request mReportRequest;
    private HeadView headView;

    /**
     * Set in onAttach and used throughout, so every method here assumes the host implements
     * Callback.
     */
    private Callback mCallback;

    private int mRole;

    private ImageView logoView;

    public static HomeworkTeacherReportFragment newInstance() {
        return new HomeworkTeacherReportFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to a host that does not implement Callback fails at once with
        // IllegalArgumentException rather than with a later null dereference.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The container activity should implement the HomeworkTeacherReportFragment#Callback.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only the outer frame with the header and root; the report content is inflated
        // later in onFragmentResume.
        return inflater.inflate(R.layout.fragment_homework_report, container, false);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        mRole = mCallback.getRole();

        headView = findView(R.id.head_view);
        headView.setRightViewClickListener(this);
        LinearLayout rootView = findView(R.id.root);
        // Without this removal, each resume would stack another content layout under the previous
        // one in the root.
        if (mContainerView != null) {
            rootView.removeView(mContainerView);
        }
        mContainerView = LayoutInflater.from(getActivityContext()).inflate(R.layout.fragment_homework_teacher_report_new, rootView, false);
        rootView.addView(mContainerView);
        mViewPager = (ViewPager)
                mContainerView.findViewById(R.id.view_pager);
        mIndicatorView = (IndicatorView) mContainerView.findViewById(R.id.view_indicator);
        mContentView = (ContentView) mContainerView.findViewById(R.id.content);
        mEmptyView = mContainerView.findViewById(R.id.layout_no_report);
        mContentView.setContentListener(this);
        // Tapping the empty panel acts as a manual retry and shows the loading view while the
        // reports are fetched again.
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContentView.showLoadingView();
                initData();
            }
        });
        mContentView.showLoadingView();
        mViewPager.setOnPageChangeListener(this);
        initData();
    }

    @Override
    public void onFragmentPause() {
        // Cancelling the request keeps the response callbacks from touching views after the
        // fragment is paused.
        if (mReportRequest != null) {
            mReportRequest.cancel();
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Hands back handling to the activity and returns true, so the press counts as consumed.
        super.onActivityBackPressed();
        return true;
    }

    private void initData() {
        getDetailReport();
    }

    private void getDetailReport() {
        // Drops any earlier fetch so that a stale response cannot overwrite the newer one.
        if (mReportRequest != null) {
            mReportRequest.cancel();
        }
        Requests.add(mReportRequest = Requests.getInstance().teacherToGetReports(mCallback.getUserID() + "",
                new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Also reached with a null error from onResponse when the server returns an
                // unhandled code; it shows the error view, clears the request and passes the error
                // to onNetWorkError with LoginActivity as the target class.
                mContentView.showErrorView();
                mReportRequest.cancel();
                mReportRequest = null;
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                // Codes 1 and 2 both count as success, and code 2 also toasts the server message
                // for 2000 ms. Any other code toasts a non-empty message for 3500 ms and then
                // takes the error path.
                if (code == 2 || code == 1) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    // Guards against a response that arrives before the content view has been set
                    // up.
                    if(mContentView!=null) {
                        List<TeacherTermReport> teachReports = Lists.newArrayList();
                        JSONArray reports = response.optJSONArray("reports");
                        mContentView.showContentView();
                        if (reports != null && reports.length() > 0) {
                            mEmptyView.setVisibility(View.GONE);
                            TeacherTermReport report;
                            // The try wraps the whole loop, so an exception on one entry stops
                            // parsing there; the entries already parsed are kept and still shown.
                            try {
                                for (int i = 0; i < reports.length(); i++) {
                                    report = new TeacherTermReport(reports.optJSONObject(i));
                                    teachReports.add(report);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Each successful load builds a new adapter that replaces the previous
                            // one; the adapter also drives the indicator view.
                            mPagerAdapter = new TeachReportAdapter(getActivityContext(), mIndicatorView, teachReports);
                            mPagerAdapter.setCallback(HomeworkTeacherReportFragment.this);
                            mViewPager.setAdapter(mPagerAdapter);
                            // The selector icon appears only with two or more terms, but
                            // onRightViewClick still opens the popup when there is exactly one.
                            if (mPagerAdapter.getTermList().size() > 1) {
                                headView.setRightIcon(R.drawable.ic_tv_selectoption, false);
                            }
                            // Resets the pager to its first page and shows the adapter's current
                            // term as the header's right text.
                            mViewPager.setCurrentItem(0);
                            headView.setRightText(mPagerAdapter.getCurrentTerm());
                        } else {
                            displayEmptyView();
                        }
                    }
                }else {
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
    public void onRefresh() {
        initData();
    }


    @Override
    public void onErrorClick(View view) {
        mContentView.showLoadingView();
        initData();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Forwards the selected page to the indicator so that its highlight follows the pager.
        if (mIndicatorView != null) {
            mIndicatorView.getOnViewPagerChangeListener().onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onRightViewClick(TextView view) {
        // Does nothing until reports have loaded and the adapter has at least one term; the popup
        // preselects the current term index.
        if (mPagerAdapter != null && mPagerAdapter.getTermList().size() > 0) {
            OptionPopup.newInsatnce(getActivityContext())
                    .setOptionsList(mPagerAdapter.getTermList())
                    .setSelectIndex(mPagerAdapter.getCurrentTermIndex())
                    .setOnOptionSelectedListener(this)
                    .show(headView);
        }
    }

    @Override
    public void onOptionSelected(int position) {
        // Rebuilds the adapter's pages for the chosen term index, updates the header text to that
        // term and returns to the first page.
        if (mPagerAdapter != null) {
            mPagerAdapter.initViews(position);
            headView.setRightText(mPagerAdapter.getCurrentTerm());
            mViewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onItemClick(TeacherTermReport report) {
        // Passes the tapped report and the current user as extras to the detail activity.
        Intent intent = new Intent();
        intent.putExtra("extra-args-teacher-term-report", report);
        intent.putExtra("extra-args-user", mCallback.getCurrentUser());
        intent.setClass(getActivity(), HomeworkTeacherDetailReportActivity.class);
        startActivity(intent);
    }

    @Override
    public void onLeftViewClick(TextView view) {

    }

    @Override
    public void onClick(View v) {
        // createView and mJoinView stay null until displayEmptyView runs, so only those two
        // buttons can match here. The "extra-args-from" extra is 1 for create and 2 for join.
        if (v == createView || v == mJoinView) {
            Intent intent = new Intent(getActivityContext(), ClassActivity.class);
            if (v == createView) {
                intent.putExtra("extra-args-from", 1);
            } else {
                intent.putExtra("extra-args-from", 2);
            }
            intent.putExtra("extra-args-user", mCallback.getCurrentUser());
            startActivity(intent);
        }
    }

    /**
     * The contract the host activity must fulfil: it supplies the user, the role, the class and
     * homework state, the nickname and the ID used in the report request.
     */
    public interface Callback {
        User getCurrentUser();

        int getRole();
        boolean hasClasses();
        int getHomeWorkCount();
        String getNickName();
        long getUserID();

    }

    /**
     * Looks up the panel's views on each call and hides both buttons first. If the user has
     * classes, tip_2 shows the report tips when the homework count is above 0 and the no-homework
     * tips when it is 0 or less, with both buttons hidden. If the user has no classes, tip_2 shows
     * the create tips and both buttons are shown.
     */
    private void displayEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        mRole = mCallback.getRole();
        logoView = (ImageView) mEmptyView.findViewById(R.id.logo);
        tip_1 = (TextView) mEmptyView.findViewById(R.id.tip_1);
        tip_2 = (TextView) mEmptyView.findViewById(R.id.tip_2);
        createView = (TextView) mEmptyView.findViewById(R.id.create);
        mJoinView = (TextView) mEmptyView.findViewById(R.id.join);
        createView.setOnClickListener(this);
        mJoinView.setOnClickListener(this);
        createView.setVisibility(View.GONE);
        mJoinView.setVisibility(View.GONE);

        // The first tip is the nickname followed directly by the login_teacher string, with no
        // separator added.
        tip_1.setText(mCallback.getNickName() + getString(R.string.login_teacher));
        if (mCallback.hasClasses()) {
            if (mCallback.getHomeWorkCount() > 0) {
                tip_2.setText(R.string.class_myreport_tips);
                createView.setVisibility(View.GONE);
                mJoinView.setVisibility(View.GONE);
            } else {
                tip_2.setText(R.string.class_report_nohomework_tips);
                createView.setVisibility(View.GONE);
                mJoinView.setVisibility(View.GONE);
            }
        } else {
            tip_2.setText(R.string.class_report_create_tips);
            createView.setVisibility(View.VISIBLE);
            mJoinView.setVisibility(View.VISIBLE);
        }
    }
}
