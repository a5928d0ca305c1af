/*
 * Shows the signed-in user's lesson-preparation records as an expandable list grouped by calendar
 * month, or an intro web page when the user has no keypad ID. Each resume reads the user from the
 * host activity and rebuilds the adapter over the shared grouped list. It then either starts a
 * refresh or loads the page. Pull-down and pull-up both go through loadingLayout into initData,
 * which cancels any request in flight before sending a new one. The response appends items to a
 * flat list and rebuilds the month groups from it. Only role 3 responses are parsed into rows; for
 * other roles the response handler just stops the spinners.
 */
package com.zendeza.cloud.ui.prepare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.CloudFragment;
import com.zendeza.cloud.ui.LoginActivity;
import com.zendeza.cloud.ui.prepare.model.PrepareFilter;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.CloudWebView;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PrepareListFragment extends CloudFragment implements HeadView.HeadLeftViewClickListener, HeadView.HeadRightViewClickListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener, CloudWebView.WebListener {

    public static final String TAG = "PrepareListFragment";
    private HeadView mHeadView;
    private ContentView mContentView;


    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View fragment_home_nonelayout;
    private View fragment_home_displaylayout;
    /**
     * Host activity, set in onAttach; supplies the current user and opens the add-record screen.
     */
    private Callback mCallback;
    private User mUser;
    private ExpandableListView mExpandableListView;
    /**
     * Most recent parsed response, read only inside the response handler that sets it.
     */
    private PrepareFilter mPrepareFilter_teacher;
    private PrepareFragmentTeaAdapter mPrepareAdapter;

    /**
     * Request in flight, kept so the next initData can cancel it before sending a new one.
     */
    private Request mRequest;
    
    /**
     * Every item received since the last refresh, in arrival order. The month groups are rebuilt
     * from this list after each successful page, and its size sets the page size of the next
     * refresh.
     */
    private List<PrepareFilter.PrepareFilter_> teacherOriginList = new ArrayList<PrepareFilter.PrepareFilter_>();
    /**
     * Month groups shown by the list: each inner list holds items whose createTime falls in the
     * same month as its first element. This one object is passed to each new adapter and is only
     * cleared and refilled in place, never reassigned.
     */
    private List<List<PrepareFilter.PrepareFilter_>> teacherlist = Lists.newArrayList();

    private final int PULLDOWN = 1;
    private final int PULLUP = 2;

    /**
     * Page cursor sent to the server. Refresh resets it to 0 and each load-more advances it past
     * the pages of 10 already fetched.
     */
    private long currPage = 1l;
    private long pageNum = 10l; // 一页10个数据

    /**
     * Overwritten from the current user on every resume. Row parsing, group toggling and opening
     * the report all run only when it is 3.
     */
    private int mRole = 3; // 角色
    /**
     * Child position of the last tapped row, or -1 for none; the next successful response scrolls
     * to it once and resets it.
     */
    private int mLeavePos = -1;
    

    private ImageView logoView;
    private CloudWebView cloudWebView;
    private String prepareH5= "https://www.prepare-intro.example/test/introduce";

    public static PrepareListFragment newInstance() {
        return new PrepareListFragment();
    }

    public interface Callback {
        public void showPrepareActivity(PrepareListFragment fragment);

        User getCurrentUser();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, because resume and the right header button call straight into the
        // host.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the PrepareListFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prepare_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);
        mHeadView.setRightText(R.string.add_prepare);
        mHeadView.setRightViewClickListener(this);
        mContentView = findView(R.id.content);
        fragment_home_nonelayout = findView(R.id.fragment_home_nonelayout);
        fragment_home_displaylayout = findView(R.id.fragment_home_displaylayout);
        mSwipeRefreshLayout = findView(R.id.refreshLayout);
        mExpandableListView = findView(R.id.home_listview);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadListener(this);

        logoView = findView(R.id.logo);
        
        //H5数据展示
        cloudWebView = findView(R.id.content_webview);
        // Each setter returns the web view, so the settings chain. This fragment is registered as
        // listener so a timeout or load error reloads the intro page.
        cloudWebView.setJavaScriptEnabled(true)
                .setDefaultTextEncodingName("UTF-8")
                .setWebListener(this)
                .setSupportZoom(false);
        // Mixed content mode exists only from LOLLIPOP on. On that level it lets the intro page
        // load http images but no http scripts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cloudWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }
    @Override
    public void onTimeout(CloudWebView webView) {
        webView.loadUrl(prepareH5);
    }
    
    @Override
    public void onError(CloudWebView webView) {
        webView.loadUrl(prepareH5);
    }


    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The user is read again on each resume, so a changed role or keypad binding takes effect.
        // It must be non-null here because its fields are read directly.
        mUser = mCallback.getCurrentUser();
        mRole = mUser.mRole;
        // A fresh adapter is built on each resume over the same teacherlist with the role just
        // read. The click and group listeners are registered again to match it.
        mPrepareAdapter = new PrepareFragmentTeaAdapter(getActivityContext(), teacherlist, mRole);
        mExpandableListView.setAdapter(mPrepareAdapter);
        mExpandableListView.setOnChildClickListener(new listViewOnItemListener());
        // For role 3, expanding a group clears isChecked on its first child and collapsing sets
        // it, so the flag tracks whether the group is collapsed. The adapter is then redrawn.
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (mRole == 3) {
                    PrepareFilter.PrepareFilter_ prepareFilter = (PrepareFilter.PrepareFilter_) mPrepareAdapter.getChild(groupPosition, 0);
                    if (prepareFilter != null) {
                        prepareFilter.isChecked = false;
                    }
                    mPrepareAdapter.notifyDataSetChanged();
                } 
            }
        });
        mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (mRole == 3) {
                    PrepareFilter.PrepareFilter_ prepareFilter = (PrepareFilter.PrepareFilter_) mPrepareAdapter.getChild(groupPosition, 0);
                    if (prepareFilter != null) {
                        prepareFilter.isChecked = true;
                    }
                    mPrepareAdapter.notifyDataSetChanged();
                }
            }
        });
        
        
        // A non-null, non-empty keypad ID selects the list. A null or empty one shows the intro
        // page instead and sends no list request.
        if (mUser.mKeypadId != null && !"".equals(mUser.mKeypadId)) {//已绑定
            cloudWebView.setVisibility(View.GONE);
            //获取列表，展示列表
            onRefresh();
        } else {//H5展示数据
            cloudWebView.setVisibility(View.VISIBLE);
            cloudWebView.loadUrl(prepareH5);
        }
        
        
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Shows the list layout before each request, undoing any earlier switch to the empty layout,
     * then sends the request with the given pull mode.
     */
    private void loadingLayout(final int pullflag) {
        fragment_home_displaylayout.setVisibility(View.VISIBLE);
        fragment_home_nonelayout.setVisibility(View.GONE);
        initData(pullflag);
    }

    @Override
    public void onRightViewClick(TextView view) {
        if (mCallback != null) {
            mCallback.showPrepareActivity(this);
        }
    }

    @Override
    public void onLeftViewClick(TextView view) {

    }

    @Override
    public void onLoad() {
        // Advances the page cursor by the number of pages of 10 that the previous request covered,
        // then goes back to single pages. For example, after a refresh with pageNum 30 at currPage
        // 0, a load asks for page 3 with 10 items.
        currPage = currPage + pageNum / 10;
        pageNum = 10;
        loadingLayout(PULLUP);

    }

    @Override
    public void onRefresh() {
        // On refresh with more than 10 items already loaded, the page size is widened to the
        // loaded count rounded up to whole pages of 10. This refetches everything shown in one
        // request. For example, 23 loaded items gives pageNum 30 with currPage 0.
        if (mUser.mRole == 3) {
            if (teacherOriginList != null && teacherOriginList.size() > 10) {
                pageNum = ((teacherOriginList.size() + 9) / 10) * 10;
            } else {
                pageNum = 10l;
            }
        }
        // The page cursor restarts at 0 for every role. PULLDOWN makes the response replace both
        // lists instead of appending to them.
        currPage = 0l;
        loadingLayout(PULLDOWN);
    }


    private class listViewOnItemListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Remembered so the next successful list load can restore the selection.
            mLeavePos = childPosition;
            Intent intent = new Intent();
            // Writes 0 under this key in the app's private preferences on every child tap,
            // whatever the role.
            getActivity().getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE).edit()
                    .putInt("extra-args-swap-position", 0)
                    .apply();
            if (mRole == 3) {//老师
                PrepareFilter.PrepareFilter_ prepareFilter = teacherlist.get(
                        groupPosition).get(childPosition);
                intent.setClass(getActivityContext(), PrepareReportActivity.class);
                intent.putExtra("teacher_parpare_track", prepareFilter);
                intent.putExtra("extra-args-user", mUser);
                // Makes the extras use the class loader that loaded User when they are
                // unmarshalled.
                intent.setExtrasClassLoader(mUser.getClass().getClassLoader());
                intent.putExtra("exerciseID", prepareFilter.id);
                intent.putExtra("isInHomeFragment", false);
                startActivity(intent);
            } else {
                return false;
            }
            // Both branches return false, so the tap is never reported as consumed.
            return false;
        }
    }


    private void initData(final int pullFlag) {
        if (mRequest != null) {
            mRequest.cancel();
        }

        // Requests one page for the user's ID with the current currPage and pageNum. The reference
        // is kept in mRequest so the next call can cancel it.
        Requests.add(mRequest =
                Requests.getInstance().getPrepareLessonList(mUser.mId, null, currPage, pageNum, -1L, -1L,
                        new Response.ResponseListener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                mContentView.showContentView();
                                int code = response.optInt("code");

                                // Codes 200 and 2 both count as success, and 2 also shows the
                                // server's msg for 2000 ms. Any other code toasts a non-empty msg
                                // for 3500 ms and then takes the error path with a null error.
                                if (code == 2 || code == 200) {
                                    if (code == 2) {
                                        String msg = response.optString("msg");
                                        CloudToast.create(getActivityContext(), msg, 2000).show();
                                    }
                                    if (mRole == 3) {
                                        // A null parse result or an empty tests list is treated as
                                        // no data by the else branch below.
                                        mPrepareFilter_teacher = Utils.jsonToolGetObject(response.toString(), PrepareFilter.class);
                                        if (mPrepareFilter_teacher != null && mPrepareFilter_teacher.tests.size() > 0) {
                                            // A refresh drops earlier items. A load-more keeps
                                            // them and appends this page.
                                            if (pullFlag == PULLDOWN) {
                                                teacherOriginList.clear();
                                                teacherlist.clear();
                                            }

                                            for (PrepareFilter.PrepareFilter_ item : mPrepareFilter_teacher.tests) {
                                                teacherOriginList.add(item);
                                                // Clearing inside the loop leaves teacherlist empty
                                                // once any item has been added, so the grouping
                                                // below always starts over from the whole flat list.
                                                teacherlist.clear();
                                            }

                                            // Each item joins the first group whose head shares
                                            // its month, or else starts a new group at the end.
                                            // For example, items dated March, March, February,
                                            // March give two groups: March with three items, then
                                            // February with one. Groups therefore follow order of
                                            // first appearance, not date order.
                                            for (PrepareFilter.PrepareFilter_ prepareFilter : teacherOriginList) {
                                                boolean needNewList = true;
                                                List<PrepareFilter.PrepareFilter_> tempList = Lists.newArrayList();
                                                if(teacherlist != null && teacherlist.size() == 0){
                                                    tempList.add(prepareFilter);
												    teacherlist.add(tempList);
													continue;
                                                }

                                                for (int i = 0; i < teacherlist.size(); i++) {
                                                    // Only the first element of a group is compared. A
                                                    // head with a null createTime never takes items, so
                                                    // later items go on to other groups or start new
                                                    // ones.
                                                    PrepareFilter.PrepareFilter_ groupHead = teacherlist.get(i).get(0);
                                                    if (groupHead != null && groupHead.createTime != null) {
                                                        boolean isTheSameMonth = DateUtils.isSameMonth(groupHead.createTime,
                                                                prepareFilter.createTime);
                                                        if (isTheSameMonth) {
                                                            teacherlist.get(i).add(prepareFilter);
                                                            needNewList = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (needNewList) {
                                                    tempList.add(prepareFilter);
												    teacherlist.add(tempList);
                                                }
                                            }


                                            mPrepareAdapter.notifyDataSetChanged();
                                            // Every group is expanded after each load, which for
                                            // role 3 also fires the expand listener on each group.
                                            for (int i = 0; i < mPrepareAdapter.getGroupCount(); i++) {
                                                mExpandableListView.expandGroup(i);
                                            }


                                            mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_loading));
                                        } else {
                                            // An empty page on refresh empties both lists and
                                            // shows the empty layout. On load-more it keeps the
                                            // items already shown and only changes the footer
                                            // text.
                                            if (pullFlag == PULLDOWN) {
                                                teacherlist.clear();
                                                teacherOriginList.clear();
                                                noLoadLayout();
                                            } else {
                                                mSwipeRefreshLayout.setFooterViewTextview(getActivityContext().getString(R.string.data_no_more));
                                            }
                                        }
                                    }

                                    try {
                                        // Restores the remembered position once. Any exception is
                                        // swallowed so the spinner reset below still runs.
                                        if (mLeavePos > -1) {
                                            mExpandableListView.setSelection(mLeavePos);
                                            mLeavePos = -1;
                                        }
                                    } catch (Exception e) {

                                    }
                                    mContentView.showContentView();
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    mSwipeRefreshLayout.setLoading(false);
                                } else {
                                    String msg = response.optString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        CloudToast.create(getActivityContext(),msg,3500).show();
                                    }
                                    // Reuses the error handler, so a rejected response stops the
                                    // spinners and shows the retry view just like a network
                                    // failure.
                                    onErrorResponse(null);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Both indicators are stopped because the failed request may have
                                // come from either pull mode.
                                mSwipeRefreshLayout.setRefreshing(false);
                                mSwipeRefreshLayout.setLoading(false);
                                mContentView.showErrorView();
                                // The error view's retry reloads with the failed request's
                                // mode, using whatever currPage and pageNum were last set.
                                mContentView.setContentListener(new ContentView.ContentListener() {
                                    @Override
                                    public void onErrorClick(View view) {
                                        mContentView.showLoadingView();
                                        initData(pullFlag);
                                    }
                                });
                                // Hands the error, which is null on the rejected-response path, to
                                // the inherited handler along with the login screen class.
                                onNetWorkError(error, getActivity(), LoginActivity.class);
                            }
                        }));

    }


    /**
     * Reached only when a refresh returns no items; loadingLayout switches back to the list on the
     * next request.
     */
    private void noLoadLayout() {
        fragment_home_displaylayout.setVisibility(View.GONE);
        fragment_home_nonelayout.setVisibility(View.VISIBLE);
        logoView.setImageResource(R.drawable.ic_home_logo);
    }

}
