/*
 * Shows paper search results in a paged list, fetched either by a keyword from the host activity
 * or by category filters from the fragment arguments. loadData picks the keyword or category path.
 * Each path either resets paging for a fresh search or asks for the next page when the list is
 * scrolled near its end, then sends one request whose reply comes back to onResponse. onResponse
 * parses the papers, advances the page index, stores the count and hands the list to the adapter.
 * mRequestType records which kind of reply is awaited, so pause and resume can cancel and resend a
 * request.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Paper;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.activity.PaperDetailActivity;
import com.zendeza.cloud.ui.adapters.PaperAdapter;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.common.BaseFragment;
import com.zendeza.common.util.Lists;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperSearchResultFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        Response.ResponseListener<JSONObject> {


    public static final String TAG = PaperSearchResultFragment.class.getSimpleName();


    /**
     * Marks that no reply is awaited; the response and error handlers set the type back to this
     * value.
     */
    private static final int TYPE_REQUEST_IDLE = 0;

    /**
     * @see #TYPE_REQUEST_MORE
     */
    private static final int TYPE_REQUEST_NEW = 1;

    /**
     * @see #TYPE_REQUEST_NEW
     */
    private static final int TYPE_REQUEST_MORE = 2;


    /**
     * Page number sent with the next request; a fresh search resets it to 0 and each non-empty
     * reply adds one, so it equals the number of pages received.
     */
    private int mPageIndex = 1;

    /**
     * Count from the last non-empty reply; hasMoreData treats it as the total number of items.
     */
    private int mPageCount;

    private int mPageSize = 10;

    /**
     * onResponse uses this to tell a first page from a follow-up page, and onResume uses it to
     * resend a request cancelled on pause.
     */
    private int mRequestType = TYPE_REQUEST_IDLE;

    /**
     * Last request sent; it is cleared on pause and destroy, but not when a reply arrives.
     */
    private Request mPaperRequest;

    public ContentView mContentView;

    private PaperAdapter mContentAdapter;

    public ListView content;

    private PaperSearchResultCallback mCallback;


    private boolean isCateSearch = false;//是否为分类搜索

    //分类搜索参数
    private String subject;
    private String grade;
    private String term;
    private String year;
    private String area;
    private String paperType;//试卷类别


    public static PaperSearchResultFragment newInstance() {
        PaperSearchResultFragment fragment = new PaperSearchResultFragment();
        Bundle arg = new Bundle();
        arg.putBoolean("isCateSearch", false);

        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * The paper category is stored under the key type and read back into paperType.
     */
    public static PaperSearchResultFragment newInstance(boolean isCateSearch, String subject, String grade,
                                                        String term,String year,String area, String type) {
        PaperSearchResultFragment fragment = new PaperSearchResultFragment();
        Bundle arg = new Bundle();
        arg.putBoolean("isCateSearch", isCateSearch);
        arg.putString("subject", subject);
        arg.putString("grade", grade);
        arg.putString("term",term);
        arg.putString("year", year);
        arg.putString("area", area);
        arg.putString("type", type);

        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Item clicks, keyword requests and result counts all go through this callback, so any
        // other host makes attach fail with IllegalArgumentException.
        if (context instanceof PaperSearchResultCallback) {
            mCallback = (PaperSearchResultCallback) context;
        } else {
            throw new IllegalArgumentException("Activity use " + TAG + " should implements " +
                    "PaperSearchResultCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paper_search_result, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        content = findView(R.id.content_content);
        mContentView = findView(R.id.content_container);

        // When the category flag is true, these arguments overwrite any values set earlier through
        // setCateSearchParams.
        isCateSearch = getArguments().getBoolean("isCateSearch");
        if (isCateSearch) {
            subject = getArguments().getString("subject");
            grade = getArguments().getString("grade");
            term = getArguments().getString("term");
            year = getArguments().getString("year");
            area = getArguments().getString("area");
            paperType = getArguments().getString("type");
        }


        content.setOnItemClickListener(this);
        content.setOnScrollListener(this);

        // Retry starts a new search from the first page, not from the page that failed.
        mContentView.setContentListener(new ContentView.ContentListener() {
            @Override
            public void onErrorClick(View retry) {
                loadData(false);
            }
        });

        loadData(false);
    }

    /**
     * 根据subject  grade为接口提供所需
     * @param subject
     * @param grade
     * @return  subjectCode
     */
    private String getSubjectCode(String grade, String subject){
        // Builds a two-character code: a level digit from the grade (1 for grades 1 to 6, 2 for 7
        // to 9, 3 for 10 and above, 0 for zero or below), then the last digit of the subject. For
        // example, grade 8 and subject 23 give 2 and 3, so the result is 23. If either string does
        // not parse as a number, the exception is caught and the subject is returned unchanged.
        try {
            int gradeInt = Integer.valueOf(grade);
            int subjectInt = Integer.valueOf(subject);
            int first = 0;
            if(gradeInt > 0){
                if(gradeInt >= 1 && gradeInt < 7){
                    first = 1;
                }else if (gradeInt >= 7 && gradeInt < 10){
                    first = 2;
                }else {
                    first = 3;
                }
            }

            return String.valueOf(first) + String.valueOf(subjectInt % 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subject;
    }


    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Cancelling on pause keeps a late reply from updating a hidden view; the request type is
        // kept so a pending request can be sent again on resume.
        if (mPaperRequest != null) {
            mPaperRequest.cancel();
            mPaperRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resends only when a request was cancelled on pause while its reply was still awaited;
        // after a completed reply the type is idle and nothing is sent.
        if (mPaperRequest == null && mRequestType != TYPE_REQUEST_IDLE) {
            boolean more = mRequestType == TYPE_REQUEST_MORE;
            // The type is cleared here and set again by loadData; a follow-up page is resent only
            // if hasMoreData still holds.
            mRequestType = TYPE_REQUEST_IDLE;
            loadData(more);
        }
    }

    @Override
    public void onDestroy() {
        if (mPaperRequest != null) {
            mPaperRequest.cancel();
            mPaperRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), PaperDetailActivity.class);
        intent.putExtra("extra-args-user", mCallback.getCurrentUser());
        // The cast requires the adapter item to be Serializable.
        intent.putExtra("args-paper-data", (Serializable) mContentAdapter.getItem(position));
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks for the next page once the last visible row is within one row of the end; for
        // example, 10 rows visible from position 0 of 10 gives 0 + 10 + 1 >= 10. This check runs
        // on every scroll callback, and before any data arrives the count is 0, so hasMoreData
        // returns false.
        if (firstVisibleItem + visibleItemCount + 1 >= totalItemCount) {
            if (hasMoreData()) {
                loadData(true);
            }
        }
    }

    private void loadData(boolean hasMore) {
        if (isCateSearch) {
            startCateRequest(hasMore);

        } else {

            startKeywordRequest(hasMore);
        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        mRequestType = TYPE_REQUEST_IDLE;
        showErrorView();
    }

    @Override
    public void onResponse(JSONObject response) {
        JSONArray array = response.optJSONArray("result");
        // A reply without a result array is treated as a failure, even if its count is positive.
        if (array == null) {
            showErrorView();
            mRequestType = TYPE_REQUEST_IDLE;
            return;
        }

        int count = response.optInt("count");
        // A zero or missing count shows the empty view and leaves the page index unchanged.
        if (count <= 0) {
            showEmptyView();
            mRequestType = TYPE_REQUEST_IDLE;
            return;

        } else {
            mPageCount = count;
        }

        // The index advances before parsing, so a page with bad entries is still counted as
        // received.
        mPageIndex++;
        mCallback.showPaperNumber(mPageCount);

        List<Paper> data = Lists.newArrayList();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            try {
                Paper _item = new Paper(array.getJSONObject(i));
                data.add(_item);

            } catch (JSONException e) {
                // A malformed entry stops parsing; papers read before it are still shown and the
                // rest of the page is dropped.
                break;
            }
        }
        // Only a fresh search passes false; follow-up pages pass true.
        setPapers(data, mRequestType != TYPE_REQUEST_NEW);

        mRequestType = TYPE_REQUEST_IDLE;
    }

    private void setPapers(List<Paper> papers, boolean hasMore) {
        // The adapter is created on the first reply and reused for every later page.
        if (mContentAdapter == null) {
            mContentAdapter = new PaperAdapter();
            content.setAdapter(mContentAdapter);
        }

        mContentAdapter.setItems(papers, hasMore);
        mContentView.showContentView();
    }

    private void showErrorView() {
        mContentView.showErrorView();
    }

    private void showEmptyView() {
        mContentView.showEmptyView();
    }

    public void showLoadingView() {
        mContentView.showLoadingView();
    }

    private boolean hasMoreData() {
        // Worked example with page size 10 and a count of 25: after the first reply the index is 1
        // and 10 < 25; after the second, 20 < 25; after the third, 30 is not below 25, so paging
        // stops.
        return mPageIndex > 0 && mPageCount > 0 && (mPageIndex * mPageSize) < mPageCount;
    }

    /**
     * 关键字搜索请求数据
     *
     * @param hasMore
     * @return
     */
    private boolean startKeywordRequest(boolean hasMore) {
        // A fresh search always proceeds, but a follow-up page only while hasMoreData holds; false
        // is returned only when no further page exists.
        if (!hasMore || hasMoreData()) {
            // While a follow-up request is still outstanding, repeated scroll callbacks return
            // here without sending a duplicate.
            if (hasMore && mRequestType == TYPE_REQUEST_MORE && mPaperRequest != null) {
                return true;
            }

            if (!hasMore) {
                // Paging restarts at page 0 and the old count is discarded, so hasMoreData stays
                // false until the new reply arrives.
                mPageIndex = 0;
                mPageCount = 0;
                mRequestType = TYPE_REQUEST_NEW;
            } else {
                mRequestType = TYPE_REQUEST_MORE;
            }

            mPaperRequest = Requests.getInstance()
                    .searchPaperKeywordRequest(mCallback.getKeyword(), mPageIndex, mPageSize, this);
            Requests.add(mPaperRequest);

            // Only a fresh search shows the loading view; follow-up pages load while the current
            // items stay visible.
            if (!hasMore) {
                showLoadingView();
            }
            return true;
        }
        return false;
    }





    /**
     * 给分类搜索赋值
     * @param subject
     * @param grade
     * @param year
     * @param term
     */
    public void setCateSearchParams(String subject,String grade,String year, String term, String paperType, String area){
        // Only updates the stored filters; nothing is sent until startCateRequest is called.
        this.subject = subject;
        this.grade = grade;
        this.year = year;
        this.term = term;
        this.paperType = paperType;
        this.area = area;
    }

    /**
     * 分类搜索 请求数据
     * @param hasMore
     * @return
     */
    public boolean startCateRequest(boolean hasMore){
        // Switches the fragment to category mode so later retries and scroll loads take this path
        // too; paging and the duplicate check work as in startKeywordRequest.
        isCateSearch = true;
        if (!hasMore || hasMoreData()) {
            if (hasMore && mRequestType == TYPE_REQUEST_MORE && mPaperRequest != null) {
                return true;
            }

            if (!hasMore) {
                mPageIndex = 0;
                mPageCount = 0;
                mRequestType = TYPE_REQUEST_NEW;
            } else {
                mRequestType = TYPE_REQUEST_MORE;
            }

            // The subject argument is the code derived by getSubjectCode, while grade is also sent
            // unchanged.
            mPaperRequest = Requests.getInstance()
                    .searchPaperCateRequest(getSubjectCode(grade,subject), grade, year,  term, paperType, area, mPageIndex, mPageSize, this);
            Requests.add(mPaperRequest);

            if (!hasMore) {
                showLoadingView();
            }
            return true;
        }
        return false;
    }


    /**
     * Implemented by the host activity: it supplies the user for the detail screen and the keyword
     * for keyword searches, and receives the count from each non-empty reply.
     */
    public interface PaperSearchResultCallback {

        User getCurrentUser();

        String getKeyword();

        void showPaperNumber(int number);
    }
}
