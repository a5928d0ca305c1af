/*
 * Shows a paged list of evaluation reports for the user whose id the parent fragment supplies,
 * with pull-down to reload and pull-up to fetch more. Both gestures set the currPage/pageNum pair
 * and then call requestEvaluationReportList, which cancels any earlier request before issuing the
 * next. Each reply is merged into mEvaluations, the list the adapter renders, and the ContentView
 * switches between its loading, content and error states. Every resume starts with a full reload,
 * and pause cancels the pending request.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.EvaluationEntity;
import com.zendeza.cloud.model.EvaluationReportEntity;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.EvaluationReportAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONObject;

public class EvaluationReportFragment extends CloudFragment implements
    View.OnClickListener,
    HeadView.HeadLeftViewClickListener,
    ContentView.ContentListener,
    SwipeRefreshLayout.OnRefreshListener,
    SwipeRefreshLayout.OnLoadListener {
    public static final String TAG = "EvaluationReportFragment";

    /**
     * Flag for a pull-down reply, which replaces mEvaluations; an empty pull-down reply shows the
     * error view with the empty tips.
     */
    private final int PULLDOWN = 1;

    /**
     * Flag for a pull-up reply, which appends to mEvaluations; an empty pull-up reply only sets
     * the footer to the no-more text.
     */
    private final int PULLUP = 2;
    /**
     * The pending list request; it is cancelled before each new one and on pause.
     */
    private Request mRequest;
    private Callback mCallback;
    private ListView mListView;
    private ContentView mContentView;
    /**
     * Zero-based page index sent with pageNum as the page size; onLoad converts it to ten-item
     * pages.
     */
    private long currPage = 0;
    private long pageNum = 10;
    /**
     * Handed to the adapter in onViewCreated; replies change it and then call
     * notifyDataSetChanged.
     */
    private List<EvaluationEntity> mEvaluations = Lists.newArrayList();
    private EvaluationReportAdapter mEvaluationReportAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static EvaluationReportFragment newInstance() {
        EvaluationReportFragment fragment = new EvaluationReportFragment();
        return fragment;
    }

    public EvaluationReportFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Callback is taken from the parent fragment, not the activity, so this fragment must
        // be nested in a fragment that implements it, or attaching fails at once.
        if (!(getParentFragment() instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the " +
                "EvaluationReportFragment#Callback.");
        }
        mCallback = (Callback) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evaluation_report, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        mSwipeRefreshLayout = findView(R.id.refreshLayout);
        mListView = findView(R.id.eva_report_listview);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadListener(this);

        /** 设置适配器 */
        mEvaluationReportAdapter = new EvaluationReportAdapter(getActivityContext(),
                mEvaluations, mCallback);
        mListView.setAdapter(mEvaluationReportAdapter);
    }

    /**
     * Does nothing; after the first failed request, onErrorResponse replaces this fragment as the
     * content listener with one that retries.
     */
    @Override
    public void onErrorClick(View v) {

    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Drops the pending request while paused; onFragmentResume issues a fresh reload anyway.
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Every resume reloads from page 0 behind the loading view, so the paging position is not
        // kept.
        mContentView.showLoadingView();
        onRefresh();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onLeftViewClick(TextView leftTextView) {

    }

    @Override
    public void onLoad() {
        // Converts the current position to ten-item pages, rounding up: after a refresh with
        // currPage 0 and pageNum 10, (1*10+9)/10 = 1; after a refresh that reloaded 25 items as
        // one page, (1*25+9)/10 = 3.
        currPage = ((currPage + 1) * pageNum + 9) / 10;
        // Later loads always use ten-item pages, so the formula above reduces to currPage + 1.
        pageNum = 10;
        requestEvaluationReportList(PULLUP);
    }

    @Override
    public void onRefresh() {
        // With more than ten items shown, the reload fetches all of them as one page so the list
        // keeps its length: 23 items give pageNum 23 at page 0. Ten or fewer fall back to a first
        // page of 10.
        if (((mEvaluations!= null) && (mEvaluations.size() > 10))) {
            pageNum = mEvaluations.size();
        } else {
            pageNum = 10;
        }
        currPage = 0;
        requestEvaluationReportList(PULLDOWN);
    }

    private void requestEvaluationReportList(final int pullFlag) {
        if (mRequest != null) {
            mRequest.cancel();
        }
        mRequest = Requests.getInstance().getEvaluationReportList(mCallback.getUserId(),
                currPage, pageNum,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 count as success; any other code shows the server message
                        // when it is non-empty and then takes the error path.
                        if (code != 1 && code != 2) {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        } else {
                            // Code 2 still carries data but also shows its message.
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            EvaluationReportEntity evaluationReportEntity = Utils.jsonToolGetObject(response.toString(),EvaluationReportEntity.class);
                            // A reply with at least one evaluation is appended, after a pull-down
                            // has cleared the list, and the footer goes back to the loading text
                            // for the next pull-up.
                            if (evaluationReportEntity != null && evaluationReportEntity.evaluations.size() > 0) {
                                if (pullFlag == PULLDOWN) {
                                    mEvaluations.clear();
                                }
                                for (EvaluationEntity entity : evaluationReportEntity.evaluations) {
                                    mEvaluations.add(entity);
                                }
                                mEvaluationReportAdapter.notifyDataSetChanged();
                                mContentView.showContentView();
                                mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));
                            } else {
                                if (pullFlag == PULLDOWN) {
                                    mEvaluations.clear();
                                    mContentView.showErrorView();
                                    mContentView.setErrorViewTips(getString(R.string.empty_tips));
                                } else {
                                    mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));
                                    mEvaluationReportAdapter.notifyDataSetChanged();
                                    mContentView.showContentView();
                                }
                            }
                        }

                        // Both indicators are cleared on every reply, whichever gesture started
                        // it.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setLoading(false);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Also reached with a null error when the response code is rejected.
                        mRequest.cancel();
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayout.setLoading(false);
                        mContentView.showErrorView();
                        // This replaces the fragment itself as content listener, so later
                        // error-view taps retry with a full pull-down from page 0.
                        mContentView.setContentListener(new ContentView.ContentListener() {
                            @Override
                            public void onErrorClick(View v) {
                                onRefresh();
                            }
                        });
                        // Passes the error, null for a rejected code, to the inherited handler
                        // together with the login screen class.
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                });
        Requests.add(mRequest);
    }

    /**
     * Implemented by the parent fragment. getUserId selects whose reports are requested, and the
     * whole callback is also handed to the adapter.
     */
    public interface Callback{
        public void setEvaluation(EvaluationEntity model);
        public void showEvaluationKnowledgeFragment();
        public User getUser();
        public String getUserId();
    }
}
