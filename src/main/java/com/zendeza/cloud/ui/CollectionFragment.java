/*
 * Shows the user's favourite papers as a paged, pull-to-refresh list. Each list request returns
 * favourites, and each favourite then triggers its own paper detail request. The replies share a
 * counter and a batch list, and once every reply has arrived the batch is merged into
 * mPaperDetails and mExams in favourite order for the adapter. Pull-down clears the lists before
 * the merge; pull-up appends to them. Tapping an item passes its detail and subject to the host
 * activity, which must implement Callback, and asks the host to open the preview.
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.CollectionEntity;
import com.zendeza.cloud.model.PapersEntity;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.PaperFragmentAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * 收藏首页
 */

public class CollectionFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, ContentView.ContentListener,SwipeRefreshLayout.OnRefreshListener,SwipeRefreshLayout.OnLoadListener {
    public static final String TAG = "CollectionFragment";
    private static final int PULL_DOWN = 1;     // 下拉刷新
    private static final int PULL_UP = 2;       // 上拉加载

    private HeadView mHeadView;
    private ContentView mContentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;

    /**
     * Cancelled and replaced on every list request, so only one list request is in flight.
     */
    private Request mCollectionRequest; // 卷子收藏请求数据
    private Request mRequestDetail; // 获取每个卷子的详情请求数据
    /**
     * mPaperDetails and mExams are always appended together, so index i of the adapter's mExams
     * matches index i of mPaperDetails. mFavorites can hold entries that have no detail yet, for
     * example from an earlier page.
     */
    List<JSONObject> mPaperDetails = new ArrayList<>();
    List<PapersEntity.Exams> mExams = new ArrayList<>();
    List<CollectionEntity.Favorite> mFavorites = new ArrayList<>();

    private PaperFragmentAdapter mPaperFragmentAdapter;
    /**
     * Sent as the page and size of each list request. onLoad and refreshPageSize keep pageNum a
     * multiple of 15.
     */
    private long currPage;
    private long pageNum = 15;

    private Callback mCallback;
    private boolean isFromPaperAssignment;  // 是否从布置试卷进来的

    public interface Callback {
        long getUserID();

        void showAssignmentsPaper(CollectionFragment fragment);

        void showAssignmentsPreviewPaper(CollectionFragment fragment);

        void setIsCollection(boolean isCollection);

        int getCollectionCount();

        boolean getIsReadOnly();

        void setPaperName(String title);

        void setPaperId(String id);

        void setPaperDetail(JSONObject paperDetail);

        void setSubject(int zytSubject);

    }

    public static CollectionFragment newInstance() {
        return new CollectionFragment();
    }

    /**
     * Fails fast with IllegalArgumentException when the host activity does not implement Callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the CollectionFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        mHeadView.setLeftViewClickListener(this);

        mContentView = findView(R.id.content);
        mContentView.setEmptyView(R.layout.view_paper_collection_empty);

        mSwipeRefreshLayout = findView(R.id.refreshLayout);
        mListView = findView(R.id.paper_list_view);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadListener(this);

        // The adapter keeps this exact list instance, so the code clears and appends to mExams in
        // place and never reassigns it.
        mPaperFragmentAdapter = new PaperFragmentAdapter(getActivityContext(), mExams);
        mListView.setAdapter(mPaperFragmentAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resets paging so that the next reload fetches everything already shown as one
                // page from the start.
                pageNum = refreshPageSize();
                currPage = 0;
                JSONObject jsonObject = mPaperDetails.get(position);
                JSONObject detail = jsonObject.optJSONObject("detail");
                mCallback.setPaperName(detail.optString("title"));
                mCallback.setPaperId(detail.optString("id"));
                mCallback.setPaperDetail(jsonObject);
                // Starts from the favourite at the same position, then prefers the favourite whose
                // targetId equals the detail id, because dropped favourites can shift the two
                // lists apart. Integer.parseInt throws if subjectCode is not a decimal integer.
                String subjectCode = mFavorites.get(position).subjectCode;
                for (CollectionEntity.Favorite favorite : mFavorites) {
                    if (favorite.targetId.equals(detail.optString("id"))) {
                        subjectCode = favorite.subjectCode;
                        break;
                    }
                }
                mCallback.setSubject(Integer.parseInt(subjectCode));
                mCallback.setIsCollection(true);
                mCallback.showAssignmentsPreviewPaper(CollectionFragment.this);
            }
        });

    }

    /**
     * Rounds the number of loaded exams up to a multiple of 15, with a minimum of 15. For example,
     * 0 gives max(1, 0) = 1, so 15; 15 gives 29 / 15 = 1, so 15; 16 gives 30 / 15 = 2, so 30.
     */
    private long refreshPageSize() {
        long pages = Math.max(1, (mExams.size() + 14) / 15);
        return pages * 15;
    }

    /**
     * Reloads from page 0 with a size big enough to cover every exam currently shown.
     */
    private void refreshCollectionList() {
        pageNum = refreshPageSize();
        currPage = 0;
        requestCollectionList(PULL_DOWN);
    }

    /**
     * Reloads with the current currPage and pageNum, not reset ones, and shows the loading view
     * until a reply ends it.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        mRequestDetailCount = 0;
        mContentView.showLoadingView();
        requestCollectionList(PULL_DOWN);
    }

    @Override
    public void onFragmentPause() {
        if (mCollectionRequest != null) {
            mCollectionRequest.cancel();
        }
        if (mRequestDetail != null) {
            mRequestDetail.cancel();
        }
    }

    /**
     * Reset to -1 before each list request and sent as its string form.
     */
    int collectionType = -1;

    private void requestCollectionList(final int pullFlag) {
        if (mCollectionRequest != null) {
            mCollectionRequest.cancel();
        }
        collectionType = -1;
        Requests.add(mCollectionRequest = Requests.getInstance().getCollectionPapersList(String.valueOf(mCallback.getUserID()),
                String.valueOf(collectionType), currPage, pageNum, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Codes 1 and 2 are accepted, and code 2 also toasts the server message. Any other
                // code toasts the message when it is non-empty and then goes through the error
                // handler with a null error.
                int code = response.optInt("code");
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                } else {
                    String msg = response.optString("msg");
                    if(!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                    return;
                }
                CollectionEntity collectionEntity = Utils.jsonToolGetObject(response.toString(), CollectionEntity.class);
                // Pull-down clears all three lists first, so a refresh replaces rather than
                // appends. Pull-up keeps the earlier pages.
                if (collectionEntity != null && collectionEntity.favorites != null && collectionEntity.favorites.size() > 0) {
                    if (pullFlag == PULL_DOWN) {
                        mFavorites.clear();
                        mExams.clear();
                        mPaperDetails.clear();
                        mRequestDetailCount = 0;
                    }
                    for (CollectionEntity.Favorite favorite : collectionEntity.favorites) {
                        mFavorites.add(favorite);
                    }
                    // The batch list and the counter are shared by every detail request of this
                    // page. For example, 3 favourites start 3 requests that each carry size 3, and
                    // the merge runs when the third reply arrives.
                    List<JSONObject> paperDetails = new ArrayList<JSONObject>();
                    mRequestDetailCount = 0;
                    for (int i = 0; i < collectionEntity.favorites.size(); i++) {
                        CollectionEntity.Favorite favorite = collectionEntity.favorites.get(i);
                        String subjectCode = favorite.subjectCode;
                        String targetId = favorite.targetId;
                        requestPaperDetail(subjectCode, targetId, collectionEntity.favorites.size(), paperDetails);
                    }
                    mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));

                } else {
                    if (pullFlag == PULL_DOWN) {
                        mFavorites.clear();
                        mExams.clear();
                        mPaperDetails.clear();
                        mRequestDetailCount = 0;
                    } else {
                        mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));
                    }
                    mContentView.showContentView();
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setLoading(false);
                }
                // Covers a refresh that returned no favourites. A non-empty page keeps its current
                // view until the detail merge.
                if (mFavorites.size() == 0) {
                    mContentView.showEmptyView();
                }
            }

            // Also called directly with a null error for rejected codes.
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setLoading(false);
                mContentView.showErrorView();
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }
        }));
    }

    /**
     * Counts the detail replies of the current batch. It is raised at the top of onResponse,
     * before the code check, so a rejected reply counts but returns before the merge check;
     * transport errors never raise it.
     */
    private int mRequestDetailCount = 0;

    private void requestPaperDetail(String subject, String paperId, final int size,  List<JSONObject> paperDetails) {
        String uid = String.valueOf(mCallback.getUserID());
        Requests.add(mRequestDetail = Requests.getInstance().getPapersDetail(uid, subject, paperId, new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mRequestDetailCount++;
                int code = response.optInt("code");
                if (code == 1 || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                } else {
                    String msg = response.optString("msg");
                    if(!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    onErrorResponse(null);
                    return;
                }

                // A reply without a detail removes its favourite from mFavorites, so that paper
                // never reaches the list or the empty-state check. Otherwise the whole reply joins
                // the batch.
                JSONObject exams = response.optJSONObject("detail");
                if(exams == null) {
                    synchronized (CollectionFragment.class) {
                        for (CollectionEntity.Favorite favorite : mFavorites) {
                            if(favorite.targetId.equals(paperId)) {
                                mFavorites.remove(favorite);
                                break;
                            }
                        }
                    }
                } else {
                    paperDetails.add(response);
                }

                // 所有详情请求都返回后，按收藏顺序整理数据
                if (size == mRequestDetailCount) {
                    // Walks every favourite, including those of earlier pages on pull-up, but
                    // matches only against this batch, so earlier pages are not added twice. The
                    // order follows mFavorites, not reply arrival: if replies come back B then A
                    // for favourites A then B, mExams still gets A, then B.
                    for (CollectionEntity.Favorite favorite : mFavorites) {
                        String targetId = favorite.targetId;
                        for (JSONObject jsonObject : paperDetails) {
                            // Never null here, because only replies with a detail object are added
                            // to the batch.
                            JSONObject object = jsonObject.optJSONObject("detail");
                            String id = object.optString("id");
                            if (targetId.equals(id)) {
                                mPaperDetails.add(jsonObject);
                                PapersEntity.Exams exam = Utils.jsonToolGetObject(object.toString(), PapersEntity.Exams.class);
                                mExams.add(exam);
                                break;
                            }
                        }
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshLayout.setLoading(false);
                    mPaperFragmentAdapter.notifyDataSetChanged();
                    // All favourites can be gone after the merge when every reply lacked a detail.
                    if (mFavorites.size() == 0) {
                        mContentView.showEmptyView();
                    } else {
                        mContentView.showContentView();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setLoading(false);
                mContentView.showErrorView();
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }
        }));
    }

    /**
     * Retry from the error view does a full refresh from page 0.
     */
    @Override
    public void onErrorClick(View view) {
        refreshCollectionList();
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    /**
     * Always reports the back press as handled and lets the activity handle it.
     */
    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onLoad() {
        // Converts the position into pages of 15 before switching to size 15. After a refresh with
        // pageNum 30, page 0 becomes (0 + 1) * 30 / 15 = 2; with pageNum 15, page 2 becomes 3 * 15
        // / 15 = 3.
        currPage = (currPage + 1) * pageNum / 15;
        pageNum = 15;
        requestCollectionList(PULL_UP);
    }

    @Override
    public void onRefresh() {
        refreshCollectionList();
    }

    public void setFromPaperAssignment(boolean fromPaperAssignment) {
        isFromPaperAssignment = fromPaperAssignment;
    }
}
