/*
 * Shows a class's teacher list and lets the class head teacher remove teachers, approve or reject
 * join requests, and hand over the head-teacher role. The host activity implements Callback: it
 * supplies the user, class and role, and reloads data through getClassDetaiInfo, while initData
 * turns a teacher list into rows. Every resume rebuilds the view tree and starts a reload. A long
 * press or the manage button enters select mode. Selections are kept both on each Teacher's
 * checked flag and in the adapter's position set. Removal, review and reset each send one request
 * behind a shared progress dialog, and pausing cancels them.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.Teacher;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudResetPwdDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.SwipeRefreshLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherListDetailFragment extends CloudFragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener,
        ContentView.ContentListener {

    /**
     * Also used in the error message thrown when the host activity does not implement Callback.
     */
    public final static String TAG = TeacherListDetailFragment.class
            .getSimpleName();

    /**
     * Switches between the loading, content and error states; its error click is routed to
     * onErrorClick.
     */
    private ContentView mContentView;
    /**
     * Inflated again on every resume; kept so the previous copy can be removed from the root
     * before the new one is added.
     */
    private View mContainerView;
    private ListView mListView;
    /**
     * Visible only to the head teacher while the class status is not 1; see showOrHideBottomMenu.
     */
    private View mBottomMenu;
    /**
     * Replaced by initData on every load, so the old selection goes away with the old adapter.
     */
    private teacherAdapter mAdapter;
    private View mBtnManage;
    private View mBtnDelete;
    private View mBtnCancel;
    /**
     * Enabled only when exactly one teacher is selected, because the reset dialog acts on a single
     * teacher.
     */
    private View mBtnResetManger;
    /**
     * Shown in place of the manage button while select mode is on.
     */
    private View mActionModeMenu;
    /**
     * Set and cleared only by startSelectMode and finishSelectMode; item clicks toggle selection
     * only while it is true.
     */
    private boolean isSelectMode = false;
    /**
     * At most one request of each kind is kept; starting a new one cancels the previous, and
     * onFragmentPause cancels all three.
     */
    private Request mRemoveTeacherRequest;
    private Request mCheckTeacherRequest;
    /**
     * Single progress dialog shared by removal, review and reset; each operation cancels any open
     * one before showing its own.
     */
    private CloudDialog mCloudPushDialog;
    /**
     * Shows how many rows are selected, and is hidden when none are.
     */
    private TextView mTvCount;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Request mResetTeacherManagerRequest;

    /**
     * Set in onAttach and used by nearly every method, so the fragment cannot work before it is
     * attached.
     */
    private Callback mCallback;

    /**
     * Kept so a second open of the reset dialog can dismiss the first and the positive button can
     * read the typed password.
     */
    private CloudResetPwdDialog mCloudResetPwdDialog;

    public static TeacherListDetailFragment newInstance() {
        return new TeacherListDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_list, viewGroup,
                false);
    }

    /**
     * The host must implement Callback. Otherwise attaching throws IllegalArgumentException, and
     * the fragment fails at once rather than on its first callback use.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException(
                    "The container activity should implement the " + TAG
                            + "#" + Callback.class.getSimpleName()
                            + ".");
        } else {
            mCallback = (Callback) activity;
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // The root is kept, but its child is replaced, so all view fields below point at fresh
        // views after each resume.
        LinearLayout rootView = findView(R.id.root);
        // 解决没有执行onFragmentPause()时，最终造成多次加载
        if (mContainerView != null) {
            rootView.removeView(mContainerView);
        }
        mContainerView = LayoutInflater.from(getActivityContext()).inflate(
                R.layout.view_teacher_list_detail_fragment,
                rootView, false);
        rootView.addView(mContainerView);

        mListView = (ListView) mContainerView.findViewById(R.id.list_view);
        mContentView = (ContentView) mContainerView.findViewById(R.id.content);
        mBottomMenu = mContainerView.findViewById(R.id.bottom_menu);
        mActionModeMenu = mContainerView.findViewById(R.id.manage_menu);
        mBtnManage = mContainerView.findViewById(R.id.tv_manage);
        mBtnDelete = mContainerView.findViewById(R.id.ll_bottom_manage_delete);
        mBtnCancel = mContainerView.findViewById(R.id.ll_bottom_manage_cancel);
        mBtnResetManger = mContainerView.findViewById(R.id.ll_bottom_manage_set);
        mTvCount = (TextView) mContainerView.findViewById(R.id.select_count);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContainerView
                .findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mBtnManage.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnResetManger.setOnClickListener(this);

        mContentView.setContentListener(this);

        // Because of this header, list position 0 is not a teacher; listViewToAdapterPosition
        // removes that offset. The list is new on each resume, so only one header is added.
        mListView.addHeaderView(LayoutInflater.from(getActivityContext())
                .inflate(R.layout.view_teacher_list_detail_header,
                        mListView, false));
        // Loading view and spinner stay up until initData runs.
        mContentView.showLoadingView();
        mSwipeRefreshLayout.setRefreshing(true);

        // Asks the host to fetch the class data; the spinner started above is turned off only in
        // initData.
        mCallback.getClassDetaiInfo();
    }

    @Override
    public void onFragmentPause() {
        // Each request and the progress dialog is cancelled when the fragment pauses, so no
        // request started here stays pending.
        if (mRemoveTeacherRequest != null) {
            mRemoveTeacherRequest.cancel();
        }
        if (mCheckTeacherRequest != null) {
            mCheckTeacherRequest.cancel();
        }
        if (mResetTeacherManagerRequest != null) {
            mResetTeacherManagerRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    /**
     * Routes every button in the bottom menu and the manage button by view id; any other id is
     * ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.tv_manage) {
            onManageClick(v);
        } else if (v.getId() == R.id.ll_bottom_manage_delete) {
            onManageDeleteClick(v);
        } else if (v.getId() == R.id.ll_bottom_manage_cancel) {
            onManageCancelClick(v);
        } else if (v.getId() == R.id.ll_bottom_manage_set) {
            onManageResetClick(v);
        }
    }

    /**
     * Only the head teacher in select mode can toggle rows, and the head teacher's own row is
     * never selectable. For example, selecting two rows enables delete, shows "2" and disables
     * reset. Unchecking the last row leaves select mode.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (mCallback.isBoss()) {
            // Needs mAdapter to be set, since the conversion reads its count; a header tap gives
            // -1 and is ignored.
            final int index = listViewToAdapterPosition(position);
            if (index != -1) {
                final Teacher teacher = (Teacher) mAdapter
                        .getItem(listViewToAdapterPosition(position));
                if (isSelectMode && teacher != null
                        && !teacher.mIsBoss) {
                    // The checked flag and the position set are changed together: removeTeacher
                    // reads the flags, while the counts and the reset dialog read the set.
                    teacher.setChecked(!teacher.isChecked());
                    if (teacher.isChecked()) {
                        mAdapter.addSelectPosition(index);
                    } else {
                        mAdapter.deleteSelectPosition(index);
                    }
                    if (mAdapter.getSelectCount() > 0) {
                        mBtnDelete.setEnabled(true);
                        mTvCount.setVisibility(View.VISIBLE);
                        mTvCount.setText(mAdapter.getSelectCount() + "");
                    } else {
                        mBtnDelete.setEnabled(false);
                        mTvCount.setVisibility(View.GONE);
                    }
                    // Reset stays enabled only while exactly one row is selected.
                    if (mAdapter.getSelectCount() == 1) {
                        mBtnResetManger.setEnabled(true);
                    } else {
                        mBtnResetManger.setEnabled(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    if (mAdapter.getSelectCount() == 0) {
                        finishSelectMode();
                    }
                }
            }
        }
    }

    /**
     * A long press on a teacher who is not the head teacher selects that row and enters select
     * mode. It returns true for the head teacher, even on the header, so the press is consumed;
     * other users get false.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        if (mCallback.isBoss()) {
            final int index = listViewToAdapterPosition(position);
            if (index != -1 && mAdapter != null) {
                final Teacher teacher = (Teacher) mAdapter
                        .getItem(listViewToAdapterPosition(position));
                if (!teacher.mIsBoss) {
                    teacher.setChecked(true);
                    mAdapter.addSelectPosition(index);
                    startSelectMode();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Retry from the error view: the same reload as a resume, without rebuilding the views.
     */
    public void onErrorClick(View view) {
        mContentView.showLoadingView();
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.getClassDetaiInfo();
    }

    /**
     * Pull-to-refresh reload; the spinner is stopped again in initData.
     */
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.getClassDetaiInfo();
    }
    
    /**
     * Ends the refresh, leaves select mode on the old adapter, and rechecks the bottom menu before
     * the new list is bound. A null or empty list shows the error view and keeps the old adapter.
     * Otherwise a new adapter replaces the old one, and the pending-review count goes to the host.
     */
    public void initData(List<Teacher> list) {
        mSwipeRefreshLayout.setRefreshing(false);
        finishSelectMode();
        showOrHideBottomMenu();
        if (list != null && list.size() != 0) {
            mContentView.showContentView();
            mAdapter = new teacherAdapter(list);
            // Count of rows awaiting review is 0 unless the current user is the head teacher.
            mCallback.setUnCheckTeacher(mAdapter.getUnCheckTeacherCount());
            mListView.setAdapter(mAdapter);
        } else {
            mContentView.showErrorView();
        }
    }

    /**
     * Converts a ListView position to a teacher index by skipping the header. With 3 teachers,
     * positions 1..3 give indices 0..2, and position 0 (the header) or anything past 3 gives -1.
     */
    private int listViewToAdapterPosition(int position) {
        if (position > 0 && position <= mAdapter.getCount()) {
            return position - 1;
        }
        return -1;
    }

    // 开启删除老师模式
    private void startSelectMode() {
        // Does nothing until initData has built an adapter. A long press has already added one
        // row, so the count may start at 1 and enable delete and reset.
        if (mAdapter != null) {
            isSelectMode = true;
            mAdapter.setSelectMode(true);
            mAdapter.notifyDataSetChanged();
            showOrHideBottomMenu();
            mBtnManage.setVisibility(View.GONE);
            mActionModeMenu.setVisibility(View.VISIBLE);
            if (mAdapter.getSelectCount() > 0) {
                mBtnDelete.setEnabled(true);
                mTvCount.setVisibility(View.VISIBLE);
                mTvCount.setText(mAdapter.getSelectCount() + "");
            } else {
                mBtnDelete.setEnabled(false);
                mTvCount.setVisibility(View.GONE);
            }
            if (mAdapter.getSelectCount() == 1) {
                mBtnResetManger.setEnabled(true);
            } else {
                mBtnResetManger.setEnabled(false);
            }
        }

    }

    // 结束删除老师模式
    private void finishSelectMode() {
        // The rows are redrawn without selectors before the flags and positions are cleared. Both
        // happen inside this one call, so the next bind sees a clean state.
        if (mAdapter != null) {
            isSelectMode = false;
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
            mAdapter.clearSelect();
            mBtnManage.setVisibility(View.VISIBLE);
            mActionModeMenu.setVisibility(View.GONE);
        }
    }

    // 多选删除状态删除按钮事件
    public void onManageDeleteClick(View v) {
        // A null id means remove every checked teacher rather than a single one.
        onDelete(null);
    }

    // 多选删除状态取消按钮事件
    public void onManageCancelClick(View v) {
        finishSelectMode();
    }
    
    private void onManageResetClick(View v) {
        openResetDialog() ;
    }

    private void openResetDialog() {
        // Only acts when exactly one row is selected; the button state should ensure this.
        if(mAdapter != null && mAdapter.getSelectCount() == 1) {
            // Copying the one-element set into an array is how the selected index is read out.
            Integer[] selectPosition = new Integer[1];
            mAdapter.mSelectPosition.toArray(selectPosition);
            final Teacher teacher = mAdapter.mTeachList.get(selectPosition[0]);
            String title = getActivityContext().getString(R.string.class_manger_tip_set_newheaderteacher, teacher.mNickName);
            if(mCloudResetPwdDialog != null) {
                mCloudResetPwdDialog.dismiss();
            }
            mCloudResetPwdDialog =  new CloudResetPwdDialog(getActivityContext(),
                    CloudDialog.ButtonStyle.OK_CANCEL, title,
                    new CloudDialog.OnButtonClickListener() {

                        @Override
                        public void positiveClicked() {
                            // A null or empty password shows a hint and sends nothing; the
                            // dialog's own dismissal is handled by CloudDialog.
                            String pwd = mCloudResetPwdDialog.getPwd() ;
                            if(pwd == null || pwd.equals("")) {
                                CloudToast.create(getActivityContext(), getString(R.string.class_manger_tip_nopwd), 2000).show();
                            } else {
                                onResetManager(pwd,teacher);
                            }
                        }
    
                        @Override
                        public void negativeClicked() {
    
                        }
    
                    });
            mCloudResetPwdDialog.show();
        }
    }
    
    /**
     * Thin wrapper that passes the password and chosen teacher straight to resetManagerTeacher.
     */
    private void onResetManager(String pwd,final Teacher t) {
        resetManagerTeacher(pwd,t);
    }
    
    private void resetManagerTeacher(final String pwd,final Teacher t) {
        if (mResetTeacherManagerRequest != null) {
            mResetTeacherManagerRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
                getString(R.string.on_saving), null, null);
        mCloudPushDialog.show();
        // Sends the current user id, class id, password and the id of the new head teacher.
        mResetTeacherManagerRequest = Requests
                .getInstance()
                .resetTeacherManger(String.valueOf(mCallback.getCurrentUser().mId), 
                        mCallback.getSelectClazz().mId, pwd, t.mId,
                        new Response.ResponseListener<JSONObject>() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On error the progress dialog closes, the request is cancelled
                                // and cleared, and the error goes to the shared network error
                                // handler.
                                if (mCloudPushDialog != null) {
                                    mCloudPushDialog.cancel();
                                }
                                mResetTeacherManagerRequest.cancel();
                                mResetTeacherManagerRequest = null;
                                TeacherListDetailFragment.this
                                        .onNetWorkError(error, getActivity(), LoginActivity.class);
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                // Codes 1 and 2 mean success, and 2 also shows the server message.
                                // Any other code shows a non-empty message for 3.5 seconds, then
                                // takes the error path with a null error.
                                int code = response.optInt("code");
                                if (code != 2 && code != 1) {
                                    String msg = response.optString("msg");
                                    if (!TextUtils.isEmpty(msg)) {
                                        CloudToast.create(
                                                getActivityContext(), msg, 3500)
                                                .show();
                                    }
                                    onErrorResponse(null);
                                } else {
                                    if (code == 2) {
                                        String msg = response
                                                .optString("msg");
                                        CloudToast.create(
                                                getActivityContext(), msg,
                                                2000).show();
                                    }
                                    if (mCloudPushDialog != null) {
                                        mCloudPushDialog.cancel();
                                    }    
                                    Toast.makeText(getActivityContext(), 
                                            getActivityContext().getString(R.string.class_manger_tip_resetnewmangerteacher_success), 
                                            Toast.LENGTH_SHORT).show() ;
                                    // After a successful hand-over the fragment leaves instead of
                                    // reloading, since the current user is no longer head teacher.
                                    onFragmentBackPressed();
                                }
                            }
                        });
        Requests.add(mResetTeacherManagerRequest);
    }
    
    // 多选删除状态下的管理按钮事件
    public void onManageClick(View v) {
        startSelectMode();
    }

    // 删除老师
    private void onDelete(final String mid) {
        // Confirmation dialog; nothing is sent unless the positive button is pressed.
        CloudDialog mCloudDialog = new CloudDialog(
                getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, null,
                getString(R.string.confirm_to_delete_teacher),
                getString(R.string.sure),
                new CloudDialog.OnButtonClickListener() {

                    @Override
                    public void positiveClicked() {
                        removeTeacher(mCallback.getSelectClazz().mId,
                                "" + mCallback.getCurrentUser().mId, mid);
                    }

                    @Override
                    public void negativeClicked() {

                    }

                });
        mCloudDialog.show();
    }
    
  //老师入班审核
    private void onPassCheck(final String tid) {
        // Confirmation for approving one teacher's request to join; it shares checkPassTeacher
        // with onFailCheck, which differ only in the isPass flag.
        CloudDialog mCloudDialog = new CloudDialog(
                getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, null,
                getString(R.string.pass_teacher_join_class),
                getString(R.string.sure),
                new CloudDialog.OnButtonClickListener() {

                    @Override
                    public void positiveClicked() {
                        checkPassTeacher(mCallback.getSelectClazz().mId,
                                "" + mCallback.getCurrentUser().mId, tid, true);
                    }

                    @Override
                    public void negativeClicked() {

                    }

                });
        mCloudDialog.show();
    }
    
  //老师入班审核
    private void onFailCheck(final String tid) {
        // Same as onPassCheck but sends isPass false to reject the request.
        CloudDialog mCloudDialog = new CloudDialog(
                getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, null,
                getString(R.string.fail_teacher_join_class),
                getString(R.string.sure),
                new CloudDialog.OnButtonClickListener() {

                    @Override
                    public void positiveClicked() {
                        checkPassTeacher(mCallback.getSelectClazz().mId,
                                "" + mCallback.getCurrentUser().mId, tid, false);
                    }

                    @Override
                    public void negativeClicked() {

                    }

                });
        mCloudDialog.show();
    }

    private void showOrHideBottomMenu() {
        // Visible only for the head teacher, and then hidden again when the class status is 1.
        if (mCallback.isBoss()) {
            mBottomMenu.setVisibility(View.VISIBLE);
            if (mCallback.getClassStatus() == 1) {
                mBottomMenu.setVisibility(View.GONE);
            } else {
                mBottomMenu.setVisibility(View.VISIBLE);
            }
        } else {
            mBottomMenu.setVisibility(View.GONE);
        }
    }

    // 删除老师
    private void removeTeacher(String cid, String oid, final String mid) {
        if (mRemoveTeacherRequest != null) {
            mRemoveTeacherRequest.cancel();
        }
        StringBuilder sb = new StringBuilder();
        if (mid == null) {
            for (Teacher teach : mAdapter.mTeachList) {
                if (teach.isChecked()) {
                    sb.append(teach.mId + ",");
                }
            }
        } else {
            sb.append(mid + ",");
        }
        String ids = "";
        // A length over 1 means at least one id plus its trailing comma was added; the last comma
        // is cut before wrapping in JSON.
        if (sb.toString().length() > 1) {
            ids = sb.substring(0, sb.length() - 1);
            ids = "{\"ids\":" + "[" + ids + "]}";
            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
            mCloudPushDialog = new CloudDialog(getActivityContext(),
                    CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
                    getString(R.string.on_deleting), null, null);
            mCloudPushDialog.show();
            mRemoveTeacherRequest = Requests
                    .getInstance()
                    .removeTeacher(cid, oid, ids,
                            new Response.ResponseListener<JSONObject>() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (mCloudPushDialog != null) {
                                        mCloudPushDialog.cancel();
                                    }
                                    mRemoveTeacherRequest.cancel();
                                    mRemoveTeacherRequest = null;
                                    TeacherListDetailFragment.this
                                            .onNetWorkError(error, getActivity(), LoginActivity.class);
                                }

                                @Override
                                public void onResponse(JSONObject response) {
                                    int code = response.optInt("code");
                                    if (code != 2 && code != 1) {
                                        String msg = response.optString("msg");
                                        if (!TextUtils.isEmpty(msg)) {
                                            CloudToast.create(
                                                    getActivityContext(), msg,
                                                    3500).show();
                                        }
                                        onErrorResponse(null);
                                    } else {
                                        if (code == 2) {
                                            String msg = response
                                                    .optString("msg");
                                            CloudToast.create(
                                                    getActivityContext(), msg,
                                                    2000).show();
                                        }
                                        if (mCloudPushDialog != null) {
                                            mCloudPushDialog.cancel();
                                        }
                                        // Success reloads the whole list instead of removing rows
                                        // locally, so counts and the menu are rebuilt by initData.
                                        mSwipeRefreshLayout.setRefreshing(true);
                                        mCallback.getClassDetaiInfo();
                                    }
                                }
                            });
            Requests.add(mRemoveTeacherRequest);
        }
    }
    
    //老师入班审核
    private void checkPassTeacher(String cid, String oid, final String tid,final boolean isPass) {
        if (mCheckTeacherRequest != null) {
            mCheckTeacherRequest.cancel();
        }
        JSONObject json = new JSONObject();
        try {
            JSONArray data = new JSONArray();
            JSONObject msgJson = new JSONObject();
            msgJson.put("uid", tid);
            msgJson.put("cid", cid);
            msgJson.put("isPass", isPass);
            data.put(msgJson);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
            mCloudPushDialog = new CloudDialog(getActivityContext(),
                    CloudDialog.ButtonStyle.PUSH_MESSAGE, null,
                    getString(R.string.on_checking), null, null);
            mCloudPushDialog.show();
            mCheckTeacherRequest = Requests
                    .getInstance()
                    .checkTeacher(oid, json.toString(),
                            new Response.ResponseListener<JSONObject>() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (mCloudPushDialog != null) {
                                        mCloudPushDialog.cancel();
                                    }
                                    mCheckTeacherRequest.cancel();
                                    mCheckTeacherRequest = null;
                                    TeacherListDetailFragment.this
                                            .onNetWorkError(error, getActivity(), LoginActivity.class);
                                }

                                @Override
                                public void onResponse(JSONObject response) {
                                    int code = response.optInt("code");
                                    // Same code handling as removal: 1 or 2 is success, with 2
                                    // also showing the message, and any other code runs the error
                                    // path.
                                    if (code != 2 && code != 1) {
                                        String msg = response.optString("msg");
                                        if (!TextUtils.isEmpty(msg)) {
                                            CloudToast.create(
                                                    getActivityContext(), msg,
                                                    3500).show();
                                        }
                                        onErrorResponse(null);
                                    } else {
                                        if (code == 2) {
                                            String msg = response
                                                    .optString("msg");
                                            CloudToast.create(
                                                    getActivityContext(), msg,
                                                    2000).show();
                                        }
                                        if (mCloudPushDialog != null) {
                                            mCloudPushDialog.cancel();
                                        }
                                        // After approval or rejection the list is reloaded, so the
                                        // row's review buttons and the host's pending count are
                                        // refreshed.
                                        mSwipeRefreshLayout.setRefreshing(true);
                                        mCallback.getClassDetaiInfo();
                                    }
                                }
                            });
            Requests.add(mCheckTeacherRequest);
    }

    /**
     * Binds teachers to rows. isSelected controls whether selectors show, and mSelectPosition
     * holds the selected teacher indices without the header offset.
     */
    private class teacherAdapter extends BaseAdapter {
        private List<Teacher> mTeachList;
        private boolean isSelected = false;

        /**
         * A set, so adding the same index twice counts once; getSelectCount is its size.
         */
        private Set<Integer> mSelectPosition = new HashSet<Integer>();

        public teacherAdapter(List<Teacher> teachList) {
            mTeachList = teachList;
        }

        public void setSelectMode(boolean b) {
            isSelected = b;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public int getCount() {
            return mTeachList.size();
        }

        public Object getItem(int position) {
            return mTeachList.get(position);
        }

        /**
         * Ids are just positions, since the list has no stable ids.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused through ViewHolder, so every branch below sets both states, such as
         * checked or unchecked and visible or gone. That keeps a recycled row from keeping the
         * last teacher's look or click targets.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctx = parent.getContext();
            final Teacher teach = mTeachList.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ctx).inflate(
                        R.layout.list_item_teacher_detail, parent, false);
                holder.mTvName = (CheckedTextView) convertView
                        .findViewById(R.id.tv_teacher_name);
                holder.mTvId = (CheckedTextView) convertView
                        .findViewById(R.id.tv_teacher_id);
                holder.mTvSubject = (CheckedTextView) convertView
                        .findViewById(R.id.tv_teacher_subject);
                holder.mCivSelector = (CheckedImageView) convertView
                        .findViewById(R.id.civ_teacher);
                holder.mLlChecckInfo = convertView.findViewById(R.id.ll_teacher_check_info) ;
                holder.mTvCheckPass = (TextView) convertView.findViewById(R.id.tv_check_pass) ;
                holder.mTvCheckFail = (TextView) convertView.findViewById(R.id.tv_check_fail) ;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mTvName.setText(teach.mNickName);
            holder.mTvId.setText(teach.mName);

            // An empty or missing subject shows a placeholder string instead of blank text.
            if (!TextUtils.isEmpty(teach.mSubject)) {
                holder.mTvSubject.setText(teach.mSubject);
            } else {
                holder.mTvSubject.setText(getString(R.string.nothing));
            }

            // The selector shows only in select mode and never on the head teacher's row, matching
            // the rows that item clicks may toggle.
            if (isSelected && !teach.mIsBoss) {
                holder.mCivSelector.setVisibility(View.VISIBLE);
                holder.mCivSelector.setChecked(mTeachList.get(position)
                        .isChecked());
            } else {
                holder.mCivSelector.setVisibility(View.GONE);
            }

            // A teacher awaiting review is one whose mIsPass is 0 and who is not the head teacher.
            // For the head teacher such rows get the checked text style and pass and fail buttons.
            // The listeners are set again on each bind because the row may be reused for another
            // teacher.
            if ((mCallback.isBoss()) && !teach.mIsBoss && teach.mIsPass == 0) {
                holder.mTvName.setChecked(true);
                holder.mTvId.setChecked(true);
                holder.mTvSubject.setChecked(true);
                holder.mLlChecckInfo.setVisibility(View.VISIBLE);
                holder.mTvCheckPass.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        onPassCheck(teach.mId) ;
                    }
                });
                holder.mTvCheckFail.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        onFailCheck(teach.mId) ;
                    }
                });
            } else {
                holder.mTvName.setChecked(false);
                holder.mTvId.setChecked(false);
                holder.mTvSubject.setChecked(false);
                holder.mLlChecckInfo.setVisibility(View.GONE);
            }
            return convertView;
        }

        private void selectAll() {
            if (mTeachList != null) {
                for (Teacher teacher : mTeachList) {
                    teacher.setChecked(true);
                }
            }
        }

        /**
         * Clears both copies of the selection, the flags on each Teacher and the index set, which
         * must stay in step.
         */
        private void clearSelect() {
            if (mTeachList != null) {
                for (Teacher teacher : mTeachList) {
                    teacher.setChecked(false);
                }
            }
            mSelectPosition.removeAll(mSelectPosition);
        }

        public void addSelectPosition(int position) {
            mSelectPosition.add(position);
        }

        /**
         * The int is boxed, so this removes the index value from the set.
         */
        public void deleteSelectPosition(int position) {
            mSelectPosition.remove(position);
        }

        public int getSelectCount() {
            return mSelectPosition.size();
        }

        /**
         * Uses the same rule as getView's review buttons, so it equals the number of rows showing
         * them. It is 0 for an empty list or when the user is not head teacher.
         */
        public int getUnCheckTeacherCount() {
            int count = 0 ;
            if (mTeachList == null || mTeachList.size() <= 0) {
                return count ;
            }
            for (Teacher teacher : mTeachList) {
                if ((mCallback.isBoss()) && !teacher.mIsBoss && teacher.mIsPass == 0) {
                    count ++ ;
                }
            }
            return count ;
        }
        
    }

    /**
     * Caches a row's child views so getView does not look them up again on reuse.
     */
    class ViewHolder {
        CheckedTextView mTvName;
        CheckedTextView mTvId;
        CheckedTextView mTvSubject;
        CheckedImageView mCivSelector;
        View mLlChecckInfo ;
        TextView mTvCheckPass ;
        TextView mTvCheckFail ;
    }

    /**
     * What the host activity must provide: reloading the class data, receiving the pending-review
     * count, the current user, the selected class, the head-teacher role and the class status.
     */
    public interface Callback {
        void getClassDetaiInfo();

        void setUnCheckTeacher(int c) ;
        // 获取是否是班主任身份
        boolean isBoss();

        User getCurrentUser();

        Clazz getSelectClazz();

        // 获取班级状态
        int getClassStatus();

    }

    @Override
    public boolean onFragmentBackPressed() {
        super.onActivityBackPressed();
        return true;
    }

}
