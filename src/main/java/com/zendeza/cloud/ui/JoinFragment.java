/*
 * Shows a paged, pull-to-refresh list of classes for the host's stage and grade, lets the user
 * check some of them, and sends one join request for the checked ones. The host activity must
 * implement Callback, and every request parameter (school, teacher, stage, grade, class limit) is
 * read from it. onViewCreated wires the list adapter over the shared mClazzList and a grid that
 * mirrors the checked entries, then starts the first load. initData serves both pull-down refresh
 * and pull-up paging through mPage. onClick posts the checked ids, appends them to the host's
 * class string and opens a success dialog that leads to the main activity.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.adapters.ClazzListAdapter;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.common.util.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinFragment extends CloudFragment implements View.OnClickListener,
        HeadView.HeadLeftViewClickListener, ClazzListAdapter.ClassAdapterListener, SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnLoadListener, ContentView.ContentListener {
    public static final String TAG = "JoinFragment";

    /**
     * Set in onAttach; the rest of the fragment reads it without a null check, so every method
     * assumes the fragment is attached.
     */
    private Callback mCallback;
    private ClazzListAdapter mAdapter;
    private ArrayAdapter<String> mGridAdapter;
    private Request mGetClassListRequest;
    private Request mJoinClassRequest;
    /**
     * The adapter is built over this same list instance, so loads change it in place (clear, add,
     * sort) and then notify; assigning a new list would leave the adapter showing the old one.
     */
    private List<Clazz> mClazzList = Lists.newArrayList();
    /* Loading dialog */
    private CloudDialog mCloudPushDialog;
    /* listView */
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ContentView mContentView;
    public static final int PAGE_SIZE = 10;
    /**
     * Zero-based page index sent with each list request: the first load sends 0, the first pull-up
     * sends 1, and so on.
     */
    private int mPage = 0;
    /**
     * Values of initData's pullFlag: pull-down replaces the list and drives the full loading and
     * error views, while pull-up appends and only drives the footer.
     */
    private final int PULLDOWN = 0x01;
    private final int PULLUP = 0x02;

    public interface Callback {
        int getClassLimit();

        String getTeacherID();

        int getStage();

        int getGrade();

        String getSubject();

        String getClazz();

        String getSchoolID();

        void setClazz(String clazz);

        void showCreateFragment(JoinFragment joinFragment, boolean firstEnter);

        void showMainActivity();
    }

    public static JoinFragment newInstance() {
        JoinFragment fragment = new JoinFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time, because every later step reads its parameters from the host.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The container activity should implement the JoinFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeadView headView = findView(R.id.head_view);
        headView.setLeftViewClickListener(this);
        TextView confirmView = findView(R.id.confirm);
        confirmView.setOnClickListener(this);

        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);
        /* SwipeRefresh */
        mSwipeRefreshLayout = findView(R.id.content_content);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setOnLoadListener(this);
        // ListView
        mListView = findView(R.id.list_view);
        // The host's class limit is read once, when the view is created, and fixed in the adapter.
        mAdapter = new ClazzListAdapter(getActivityContext(), mClazzList, mCallback.getClassLimit());
        mAdapter.setListener(this);
        mListView.setAdapter(mAdapter);
        // GridView
        GridView gridView = findView(R.id.grid_view);
        // Starts empty; it is filled from the adapter's checked entries by onCheckedChanged and
        // again after each load.
        mGridAdapter = new ArrayAdapter<String>(getActivityContext(), R.layout.view_grid_item_class);
        gridView.setAdapter(mGridAdapter);

        // The first load is a pull-down, so it starts at page 0 and shows the full loading view.
        initData(mCallback.getStage(), mCallback.getGrade(), PULLDOWN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A list load and a join run on through a pause, so the list and its loading views are
        // reset and the join's response closes the progress dialog; the requests and the dialog
        // go with the screen.
        if(mGetClassListRequest != null) {
            mGetClassListRequest.cancel();
        }
        if(mJoinClassRequest != null) {
            mJoinClassRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm) {
            //弹框
            List<Clazz> checkedClazzList = mAdapter.getCheckedClazzList();
            if (checkedClazzList.size() <= 0) {
                CloudToast.create(getActivityContext(), getString(R.string.class_join_not_null_tips), 3500).show();
            } else {
                // Stage and grade are taken from the first checked entry only; initData stamps
                // each entry with the stage and grade of the request that loaded it.
                int stage = checkedClazzList.get(0).mStage;
                int grade = checkedClazzList.get(0).mGrade;
                final StringBuilder sb = new StringBuilder();
                // Joins the ids with commas and no trailing comma; for example, ids 7 and 9 give
                // "7,9".
                for (int i = 0; i < checkedClazzList.size(); i++) {
                    if (i == checkedClazzList.size() - 1) {
                        sb.append(checkedClazzList.get(i).mId);
                    } else {
                        sb.append(checkedClazzList.get(i).mId).append(",");
                    }
                }

                // Cancels any earlier join and closes its dialog, so a second tap leaves only one
                // request and one progress dialog live.
                if (mJoinClassRequest != null) {
                    mJoinClassRequest.cancel();
                }
                if (mCloudPushDialog != null) {
                    mCloudPushDialog.cancel();
                }
                mCloudPushDialog = new CloudDialog(getActivityContext(),
                        CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
                        getString(R.string.on_joining), null, null);
                mCloudPushDialog.show();
                // The dialog can't be dismissed by the user; only the response handlers or
                // onDestroy close it.
                mCloudPushDialog.setCancelable(false);
                mJoinClassRequest = Requests.getInstance().joinClass(sb.toString(), mCallback.getTeacherID(),
                        String.valueOf(stage), String.valueOf(grade),
                        new Response.ResponseListener<JSONObject>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (mJoinClassRequest != null) {
                                    mJoinClassRequest.cancel();
                                }
                                if (mCloudPushDialog != null) {
                                    mCloudPushDialog.cancel();
                                }
                                onNetWorkError(error, getActivity(), LoginActivity.class);
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                int code = response.optInt("code");
                                // Codes 1 and 2 both count as success; code 2 also shows the
                                // server's message for two seconds.
                                if (code == 1
                                        || code == 2) {
                                    if (code == 2) {
                                        String msg = response.optString("msg");
                                        CloudToast.create(getActivityContext(), msg, 2000).show();
                                    }

                                    // Adds the new ids to the host's stored class string with a
                                    // comma; an existing "3" plus "7,9" becomes "3,7,9".
                                    mCallback.setClazz(mCallback.getClazz() + "," + sb.toString() );

                                    if (mCloudPushDialog != null) {
                                        mCloudPushDialog.cancel();
                                    }
                                    showSuccessDialog();
                                } else {
                                    String msg = response.optString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        CloudToast.create(getActivityContext(), msg, 3500).show();
                                    }
                                    // Any other code shows the server message when present and
                                    // then reuses the error path with a null error, which closes
                                    // the progress dialog.
                                    onErrorResponse(null);
                                }
                            }
                        });
                Requests.add(mJoinClassRequest);
            }
        }
    }

    private void showSuccessDialog() {
        CloudDialog cd = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.TITLE_ICON, getString(R.string.join_success),
                null, getString(R.string.sure), new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        // Only the positive button navigates; the negative handler is empty.
                        mCallback.showMainActivity();
                    }

                    @Override
                    public void negativeClicked() {
                    }
                });
        cd.show();
    }

    @Override
    public void onLeftViewClick(TextView view) {
        onFragmentBackPressed();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Always returns true, so the back press is treated as handled here.
        super.onActivityBackPressed();
        return true;
    }

    @Override
    public void onCheckedChanged(List<String> checkedList) {
        // Replaces the grid's contents with the adapter's current checked labels rather than
        // adding to them.
        mGridAdapter.clear();
        mGridAdapter.addAll(checkedList);
        mGridAdapter.notifyDataSetChanged();
    }

    @Override
    public String getSubject() {
        return mCallback.getSubject();
    }

    @Override
    public int getStage() {
        return mCallback.getStage();
    }

    @Override
    public void onErrorClick(View view) {
    }

    @Override
    public void onRefresh() {
        initData(mCallback.getStage(), mCallback.getGrade(), PULLDOWN);
    }

    @Override
    public void onLoad(){
        // Requests the page held in mPage, which the last successful response has already
        // advanced.
        initData((mCallback.getStage()),mCallback.getGrade(), PULLUP);
    }

    private void initData(final int stage, final int grade, final int pullFlag) {
        // Only one list request is tracked, so starting a new load cancels the one in flight.
        if (mGetClassListRequest != null) {
            mGetClassListRequest.cancel();
        }

        // Pull-down resets paging to page 0 and shows the loading view and refresh spinner;
        // pull-up only shows the footer's loading state.
        if (pullFlag == PULLDOWN) {
            mPage = 0;
            mContentView.showLoadingView();
            mSwipeRefreshLayout.setRefreshing(true);
        }
        if (pullFlag == PULLUP) {
            mSwipeRefreshLayout.setLoading(true);
        }

        mGetClassListRequest = Requests.getInstance().getClassList(mCallback.getSchoolID(),
                mCallback.getTeacherID(), stage, grade, mPage + "", PAGE_SIZE + "",
                new Response.ResponseListener<JSONObject>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a pull-down swaps the content for the error view; a failed pull-up keeps
                // the rows already shown. Both spinners are stopped in either case.
                if (pullFlag == PULLDOWN) {
                    mContentView.showErrorView();
                }
                mSwipeRefreshLayout.setLoading(false);
                mSwipeRefreshLayout.setRefreshing(false);
                if (mGetClassListRequest != null) {
                    mGetClassListRequest.cancel();
                }
                onNetWorkError(error, getActivity(), LoginActivity.class);
            }

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 1
                        || code == 2) {
                    if (code == 2) {
                        String msg = response.optString("msg");
                        CloudToast.create(getActivityContext(), msg, 2000).show();
                    }
                    mContentView.showContentView();
                    mSwipeRefreshLayout.setLoading(false);
                    mSwipeRefreshLayout.setRefreshing(false);
                    JSONArray classes = response.optJSONArray("classes");

                    // Detects the end of the data: the list already has rows and this page is
                    // empty. For example, with 10 rows and an empty page 1, the footer reads "no
                    // more", and the create-class dialog appears only if nothing is checked. The
                    // check runs before a pull-down clears the list, so it sees the old rows.
                    if (mClazzList != null && mClazzList.size() > 0 &&
                            (classes == null || classes.length() == 0)) {
                        if (mAdapter.getCheckedClazzList().size() <= 0) {
                            showNoMoreDialog();
                        }
                        mSwipeRefreshLayout.setFooterViewTextview(getActivityContext()
                                .getString(R.string.data_no_more));
                    } else {
                        mSwipeRefreshLayout.setFooterViewTextview(getActivityContext()
                                .getString(R.string.data_loading));
                    }

                    // Each successful response advances the page, including an empty one.
                    mPage++;
                    if (pullFlag == PULLDOWN) {
                        // The list is cleared only after the end-of-data check and just before the
                        // new rows are parsed in, so a refresh replaces the rows while a pull-up
                        // appends to them.
                        mClazzList.clear();
                    }
                    Clazz clazz;
                    try {
                        // If the classes or teachers array is missing, the access throws; the
                        // catch then ends parsing and keeps the rows added so far.
                        for (int i = 0; i < classes.length(); i++) {
                            JSONObject obj = classes.optJSONObject(i);
                            clazz = new Clazz(obj);
                            clazz.mTeachers = obj.optJSONArray("teachers").toString();
                            // Rows are stamped with the stage and grade of this request, which
                            // onClick later reads to build the join.
                            clazz.mStage = stage;
                            clazz.mGrade = grade;
                            mClazzList.add(clazz);
                        }
                    } catch (Exception e) {
                    }

                    // With no rows at all after parsing, the user is offered to create a class or
                    // to leave the screen.
                    if (mClazzList.size() == 0) {
                        showEmptyDialog();
                    }
                    // The list is sorted before notifying, and the grid is rebuilt from the
                    // adapter's checked info so that it matches the refreshed rows.
                    Utils.sortClazz(mClazzList);
                    mAdapter.notifyDataSetChanged();
                    mGridAdapter.clear();
                    mGridAdapter.addAll(mAdapter.getCheckedClazzInfo());
                    mGridAdapter.notifyDataSetChanged();
                } else {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    // Other codes show the message when present and fall back to the error path: a
                    // pull-down shows the error view and both spinners stop.
                    onErrorResponse(null);
                }
            }
        });
        Requests.add(mGetClassListRequest);
    }

    /**
     * Reached when no class exists at all: "create" opens creation with firstEnter true, and the
     * negative button leaves the fragment as back would.
     */
    private void showEmptyDialog() {
        CloudDialog cd = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.OK_CANCEL, getString(R.string.class_no_exist), null,
                getString(R.string.class_create), new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        mCallback.showCreateFragment(JoinFragment.this, true);
                    }

                    @Override
                    public void negativeClicked() {
                        onFragmentBackPressed();
                    }
                });
        cd.setPositive(R.string.class_create);
        cd.show();
    }

    /**
     * Reached when paging runs out with nothing checked: "create" opens creation with firstEnter
     * false, and the negative button only closes the dialog, keeping the list.
     */
    private void showNoMoreDialog() {
        CloudDialog cd = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.OK_CANCEL, getString(R.string.class_no_more_join), null,
                getString(R.string.class_create), new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        mCallback.showCreateFragment(JoinFragment.this, false);
                    }

                    @Override
                    public void negativeClicked() {
                    }
                });
        cd.setPositive(R.string.class_create);
        cd.show();
    }
}
