/*
 * Shows a filterable, paged list of compositions inside a host activity that supplies the search
 * keyword through CompositionCallback. loadData funnels every load through startRequest, which
 * resets paging for a new search or asks for the next page when scrolling nears the end.
 * onResponse advances mPageIndex, stores the server's total in mPageCount and hands the parsed
 * items to the adapter. Together these two fields decide through hasMoreData whether further pages
 * exist. mRequestType records which kind of load is in flight, so a paused fragment can resend it
 * on resume. Picking a subject or word filter in the popup triggers a fresh search.
 */
package com.zendeza.cloud.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Composition;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.activity.CompositionDetailActivity;
import com.zendeza.cloud.ui.adapters.CompositionAdapter;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.widgets.CompositionTypePopup;
import com.zendeza.common.BaseFragment;
import com.zendeza.common.util.Lists;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @zyt_class com.zendeza.cloud.ui.fragment.CompositionFragment
 * @Description 作文
 */
public class CompositionFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, Response.ResponseListener<JSONObject>, View.OnClickListener
{
    public static final String TAG = CompositionFragment.class.getSimpleName();
    
    public static CompositionFragment newInstance()
    {
        return new CompositionFragment();
    }
    
    public interface CompositionCallback
    {
        String getKeyword();
    }
    
    /**
     * Items asked for per request, and the divisor-side factor in hasMoreData.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;
    
    private static final int NEW_SEARCH_REQUEST = 240; // 作文新的搜索
    
    private static final int TYPE_REQUEST_IDLE = 0;
    
    private static final int TYPE_REQUEST_NEW = 1;
    
    private static final int TYPE_REQUEST_MORE = 2;
    
    /**
     * The single in-flight search request; a new one cancels the old one, and pause or destroy
     * cancel and clear it.
     */
    private Request mCompositionRequest;
    
    public ContentView mContentView;
    
    public ListView mContentListView;
    
    public ViewGroup anchor;
    
    private CompositionAdapter mContentAdapter;
    
    /**
     * Number of pages received since the last new search, sent as the page index of the next
     * request; a new search resets it to 0.
     */
    private int mPageIndex = 1;
    
    /**
     * Total item count reported by the server in "Count", not a number of pages; 0 until a
     * successful response.
     */
    private int mPageCount;
    
    private int mPageSize = DEFAULT_PAGE_SIZE;
    
    private CompositionCallback mCallback;
    
    /**
     * Kind of load in flight; reset to idle on every response or error, so resume only reloads
     * loads that were cut off.
     */
    private int mRequestType = TYPE_REQUEST_IDLE;
    
    /**
     * 0 when the subject popup was opened, 1 for the words popup; the same values come back as the
     * type in onSelect.
     */
    private int searchType = -1;
    
    public TextView tvSubject;
    
    private View laySubjects;
    
    private View layWords;
    
    public TextView tvWords;
    
    private String subject;
    
    private String words;
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must implement CompositionCallback because every request reads its keyword; any
        // other host fails fast here.
        if (activity instanceof CompositionCallback)
        {
            mCallback = (CompositionCallback) activity;
        }
        else
        {
            throw new IllegalArgumentException("Activity use " + TAG + " should implements CompositionCallback");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_composition, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        anchor = findView(R.id.layAnchor);
        tvSubject = findView(R.id.tvSubject);
        tvWords = findView(R.id.tvWords);
        mContentView = findView(R.id.content);
        mContentListView = findView(R.id.content_content);
        laySubjects = findView(R.id.laySubject);
        layWords = findView(R.id.layWords);
        laySubjects.setOnClickListener(this);
        layWords.setOnClickListener(this);
        mContentListView.setOnItemClickListener(this);
        mContentListView.setOnScrollListener(this);
        
        mContentView.setContentListener(new ContentView.ContentListener()
        {
            @Override
            public void onErrorClick(View view)
            {
                // Retrying from the error view always starts over from the first page with the
                // current filters.
                loadData(false);
            }
        });
        loadData(false);
    }
    
    @Override
    public void onFragmentPause()
    {
        super.onFragmentPause();
        // The pending request is cancelled when paused, and sent again on resume.
        if (mCompositionRequest != null)
        {
            mCompositionRequest.cancel();
            mCompositionRequest = null;
        }
    }
    
    @Override
    public void onFragmentResume()
    {
        super.onFragmentResume();
        // Only resends a load that pause cancelled; a finished or failed load leaves the type idle
        // and is not repeated.
        if (mCompositionRequest == null && mRequestType != TYPE_REQUEST_IDLE)
        {
            loadData(mRequestType == TYPE_REQUEST_MORE);
        }
    }
    
    @Override
    public void onDestroy()
    {
        // Cancelled before super so no response arrives for a fragment that is going away.
        if (mCompositionRequest != null)
        {
            mCompositionRequest.cancel();
            mCompositionRequest = null;
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onFragmentBackPressed()
    {
        // Consumes the back press by closing the host activity with a left-to-right slide;
        // returning true keeps it from propagating.
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return true;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (parent == mContentListView)
        {
            onContentItemClick(mContentListView, view, position, id);
        }
    }
    
    private void onContentItemClick(ListView contentListView, View view, int position, long id)
    {
        if (getActivityContext() != null)
        {
            final Intent intent = new Intent(getActivityContext(), CompositionDetailActivity.class);
            // The list position indexes the adapter directly, since the list has no header views
            // set here.
            final Composition composition = (Composition) mContentAdapter.getItem(position);
            intent.putExtra("args-compo-data", (Serializable) composition);
            // Forwards the user the host activity was started with, under the same extra key, to
            // the detail screen.
            intent.putExtra("extra-args-user", (User) getActivity().getIntent().getParcelableExtra("extra-args-user"));
            startActivity(intent);
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Fires when the last visible row is within one of the end, e.g. first 5, visible 4, total
        // 10 gives 10 >= 10; startRequest drops repeats while a page load is pending.
        if ((((firstVisibleItem + visibleItemCount + 1) >= totalItemCount)) && hasMoreData())
        {
            loadData(true);
        }
    }
    
    private void showErrorView()
    {
        mContentView.showErrorView();
    }
    
    private void showEmptyView()
    {
        mContentView.showEmptyView();
    }
    
    public void showLoadingView()
    {
        mContentView.showLoadingView();
    }
    
    public void subjectClick()
    {
        // Highlights the chosen tab and dims the other before the popup for that tab opens below
        // the anchor.
        tvSubject.setTextColor(getResources().getColor(R.color.text_base));
        tvWords.setTextColor(getResources().getColor(R.color.text));
        searchType = 0;
        pop = new CompositionTypePopup(getActivity(), searchType, typeListener);
        pop.showAsDropDown(anchor);
    }
    
    public void wordsClick()
    {
        tvSubject.setTextColor(getResources().getColor(R.color.text));
        tvWords.setTextColor(getResources().getColor(R.color.text_base));
        searchType = 1;
        pop = new CompositionTypePopup(getActivity(), searchType, typeListener);
        pop.showAsDropDown(anchor);
    }
    
    private boolean hasMoreData()
    {
        // With a page size of 10 and Count 25, pages 1 and 2 give 10 < 25 and 20 < 25, so more is
        // loaded; after page 3, 30 is not below 25 and loading stops. mPageIndex is 0 before the
        // first reply, so nothing more is loaded yet.
        return mPageIndex > 0 && mPageCount > 0 && (mPageIndex * mPageSize) < mPageCount;
    }
    
    public void loadData(boolean more)
    {
        // Grade is never used as a filter here; only the subject and words codes picked in the
        // popups are sent.
        startRequest(null, subject, words, more);
    }
    
    private CompositionTypePopup pop;
    
    /**
     * Closes the popup, stores the picked code for the matching tab, shows its name and runs a new
     * search from the first page.
     */
    private CompositionTypePopup.CompositionTypeListener typeListener = new CompositionTypePopup.CompositionTypeListener()
    {
        
        @Override
        public void onSelect(int type, String code, String name)
        {
            if (pop != null)
            {
                pop.close();
            }
            
            switch (type)
            {
                case 0:
                    tvSubject.setText(name);
                    subject = code;
                    break;
                case 1:
                    tvWords.setText(name);
                    words = code;
                    break;
                
                default:
                    break;
            }
            
            loadData(false);
        }
        
        @Override
        public void onCancel()
        {
        }
    };
    
    private boolean startRequest(String grade, String subject, String words, boolean more)
    {
        Log.d("test", "grade= " + grade + " subject= " + subject + " words=" + words + " more" + more);
        boolean requesting = false;
        // A new search always proceeds; a more load proceeds only while hasMoreData holds. Returns
        // true when a request was sent or a more load is already pending.
        if (!more || hasMoreData())
        {
            // Only a pending "more" load is deduplicated. A new search always goes ahead and
            // replaces mCompositionRequest, cancelling the request it held before.
            if (more && mRequestType == TYPE_REQUEST_MORE && mCompositionRequest != null)
            {
                // 前一个加载动作已经在进行
                // TODO 有一个问题：如果上一个加载动作长时间进行无响应，这样以后的加载动作都会一致直接返回
                // TODO 简单改进方法：如果时间超时，直接取消上一个load动作，或者上一个状态会持续检查该状态，直接取消
                return true;
            }
            // A new search resets paging so the next response counts as page 1 and replaces the
            // list instead of appending.
            if (!more)
            {
                // new search或者是refersh操作
                mPageIndex = 0;
                mPageCount = 0;
                mRequestType = TYPE_REQUEST_NEW;
            }
            else
            {
                mRequestType = TYPE_REQUEST_MORE;
            }
            if (mCompositionRequest != null)
            {
                mCompositionRequest.cancel();
            }
            mCompositionRequest = Requests.getInstance().searchCompositionRequest(mCallback.getKeyword(), grade,
                    subject, words, mPageIndex, mPageSize, this);
            Requests.add(mCompositionRequest);
            // Only a new search swaps the list for the loading view; a more load keeps the current
            // rows visible.
            if (!more)
            {
                showLoadingView();
            }
            requesting = true;
        }
        return requesting;
    }
    
    private void setCompositions(final List<Composition> compositions, final boolean more)
    {
        // The adapter is created on the first successful response and reused afterwards.
        if (mContentAdapter == null)
        {
            mContentAdapter = new CompositionAdapter();
            mContentListView.setAdapter(mContentAdapter);
        }
        // more is false for a new search, true for a page appended by scrolling.
        mContentAdapter.setItems(compositions, mCallback.getKeyword(), more);
        mContentView.showContentView();
    }
    
    @Override
    public void onErrorResponse(VolleyError error)
    {
        // Going idle means resume will not resend; the user retries through the error view's
        // click.
        mRequestType = TYPE_REQUEST_IDLE;
        showErrorView();
    }
    
    @Override
    public void onResponse(JSONObject response)
    {
        final JSONObject obj = response.optJSONObject("Error");
        // A response counts as successful only when it has an "Error" object whose "msg" is 0;
        // anything else shows the error view.
        if (obj != null && obj.optInt("msg") == 0)
        {
            int count = response.optInt("Count");
            if (count > 0)
            {
                // Count is the overall total, stored so hasMoreData can compare it with pages
                // times page size.
                mPageCount = count;
                mPageIndex++;
                List<Composition> compositions = Lists.newArrayList();
                JSONArray json = response.optJSONArray("Data");
                int length = json.length();
                for (int i = 0; i < length; i++)
                {
                    try
                    {
                        Composition composition = new Composition(json.getJSONObject(i));
                        compositions.add(composition);
                    }
                    catch (JSONException e)
                    {
                        // Parsing stops at the first malformed element, and the items read before
                        // it are still shown.
                        break;
                    }
                }
                setCompositions(compositions, mRequestType == TYPE_REQUEST_NEW ? false : true);
                mRequestType = TYPE_REQUEST_IDLE;
            }
            else
            {
                // empty
                showEmptyView();
                mRequestType = TYPE_REQUEST_IDLE;
            }
        }
        else
        {
            // error
            showErrorView();
            mRequestType = TYPE_REQUEST_IDLE;
        }
    }
    
    public void resetFilter()
    {
        // Clears the filters and labels only; nothing is reloaded until the next loadData.
        subject = "";
        words = "";
        tvSubject.setText(R.string.subject);
        tvWords.setText(R.string.words);
        tvSubject.setTextColor(getResources().getColor(R.color.text));
        tvWords.setTextColor(getResources().getColor(R.color.text));
    }
    
    @Override
    public void onClick(View v)
    {
        if (v == laySubjects)
        {
            subjectClick();
        }
        else if (v == layWords)
        {
            wordsClick();
        }
    }
    
}
