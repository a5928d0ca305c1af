/*
 * Shows the students of the selected class in a pull-to-refresh list. A user for whom the host
 * reports isBoss can enter a select mode and rename one student, delete students or reset their
 * passwords. Loading goes through the host: each resume, error retry or pull asks the Callback for
 * class details, and the list comes back through initData, which builds a new adapter. Selection
 * state lives in three places that change together: isSelectMode here, the adapter's select flag
 * and index set, and each Student's checked flag. Rename, delete and reset each send one request
 * and share one progress dialog; on success they ask the host to reload, so the list is rebuilt
 * from the returned data.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.Student;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.listeners.TextLimitListener;
import com.zendeza.cloud.view.CheckedImageView;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.SwipeRefreshLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class StudentListDetailFragment extends CloudFragment implements
        ContentView.ContentListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public static final String TAG = "StudentListDetailFragment";

    /**
     * Contract the host activity must implement; onAttach rejects any other activity, so mCallback
     * is set from attach onward.
     */
    public interface Callback {

        /**
         * Starts a reload only; the fragment receives the resulting student list through initData.
         */
        public void getClassDetaiInfo();

        public boolean hasStudents();

        public Clazz getSelectClazz();

        public void onInvitaton();

        public User getCurrentUser();

        public boolean isBoss();

        /**
         * A value of 1 hides the bottom menu in showOrHideBottomMenu; any other value shows it for
         * a boss.
         */
        public int getClassStatus();

    }

    public static StudentListDetailFragment newInstance() {
        return new StudentListDetailFragment();
    }

    /** ui start */
    private ContentView mContentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mContainerView;
    private ListView mListView;
    private View mEmptyView;
    /** 底部管理菜单,普通模式 */
    private View mBottomMenu;
    /** 底部管理菜单,选择模式 */
    private View mSelectModeMenu;
    /** 管理按钮 */
    private View mBtnManage;
    /** 重命名按钮 */
    private View mBtnRename;
    /** 删除按钮 */
    private View mBtnDelete;
    /** 取消按钮 */
    private View mBtnCancel;
    /** 重置密码按钮 */
    private View mBtnResetPWD;
    /** 学生被选中的个数显示 */
    private TextView mTvCount;
    /** 学生被选中的个数显示(重置密码) */
    private TextView mResetCount;
    /** ui end */
    private studentAdapter mAdapter;
    private Student mEditStudent;
    /**
     * Progress dialog shared by rename, delete and password reset; starting any of them cancels
     * whatever this dialog is currently showing.
     */
    private CloudDialog mCloudPushDialog;
    private CloudDialog mCloudDeleteDialog;
    private CloudDialog mCloudResetPwdDialog;
    private Callback mCallback;
    /**
     * Pending requests; each is cancelled before a new one of the same kind is sent, and all are
     * cancelled in onFragmentPause.
     */
    private Request mModifyRequest;
    private Request mResetStudentPwd;

    private Request mRemoveStudent;
    /**
     * Created in onViewCreated and then pointed by startEditMode at whichever row's name field is
     * being edited.
     */
    private TextLimitListener mTextWatcher;
    /**
     * True while rows show check boxes; startSelectMode and finishSelectMode keep it in step with
     * the adapter's own select flag.
     */
    private boolean isSelectMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates only the outer shell; the list, menus and header are inflated into its root on
        // every resume.
        return inflater.inflate(R.layout.fragment_student_list, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextWatcher = new TextLimitListener(getActivityContext(), 6);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing fast here means every later mCallback call can assume a host that implements
        // Callback.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException(
                    "The container activity should implement the "
                            + "StudentListDetailFragment#Callback.");
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The whole list container is removed and re-inflated on each resume, so view fields,
        // listeners and the list header are bound fresh each time and the header is added only
        // once to each new ListView.
        LinearLayout root = findView(R.id.root);

        if (mContainerView != null) {
            root.removeView(mContainerView);
        }
        mContainerView = LayoutInflater.from(getActivityContext()).inflate(
                R.layout.view_student_list_detail_fragment, root, false);
        root.addView(mContainerView);

        mListView = (ListView) mContainerView.findViewById(R.id.list_view);
        mContentView = (ContentView) mContainerView.findViewById(R.id.content);
        mEmptyView = mContainerView.findViewById(R.id.ll_student_list_empty);
        mBottomMenu = mContainerView.findViewById(R.id.bottom_menu);
        // 选择模式
        mSelectModeMenu = mContainerView.findViewById(R.id.manage_menu);
        // 点击管理出现的
        mBtnManage = mContainerView.findViewById(R.id.tv_manage);
        mBtnRename = mContainerView.findViewById(R.id.ll_bottom_manage_rename);
        mBtnDelete = mContainerView.findViewById(R.id.ll_bottom_manage_delete);
        mBtnCancel = mContainerView.findViewById(R.id.ll_bottom_manage_cancel);
        // 重置密码
        mBtnResetPWD = mContainerView
                .findViewById(R.id.ll_bottom_manage_reset);
        mTvCount = (TextView) mContainerView.findViewById(R.id.select_count);
        mResetCount = (TextView) mContainerView
                .findViewById(R.id.select_reset_count);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mContainerView
                .findViewById(R.id.swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setCloseLoad(true);
        // 学生详情点击事件
        mListView.setOnItemClickListener(this);
        // 长按事件
        mListView.setOnItemLongClickListener(this);
        mBtnManage.setOnClickListener(this);
        mBtnRename.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        // 重置按钮
        mBtnResetPWD.setOnClickListener(this);

        mContentView.setContentListener(this);

        // The header takes list position 0, which is why listViewToAdapterPosition subtracts one
        // from every row position.
        mListView.addHeaderView(LayoutInflater.from(getActivityContext())
                .inflate(R.layout.view_student_list_detail_header, mListView,
                        false));

        // Starts in the loading state; initData later replaces it with the content, empty or error
        // view.
        mContentView.showLoadingView();
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.getClassDetaiInfo();
    }

    @Override
    public void onFragmentPause() {

        // Cancels in-flight requests and open dialogs so no response handler or dialog runs on
        // after the fragment leaves the screen.
        if (mModifyRequest != null) {
            mModifyRequest.cancel();
        }
        if (mRemoveStudent != null) {
            mRemoveStudent.cancel();
        }
        if (mResetStudentPwd != null) {
            mResetStudentPwd.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        if (mCloudResetPwdDialog != null) {
            mCloudResetPwdDialog.cancel();
        }
        if (mCloudDeleteDialog != null) {
            mCloudDeleteDialog.cancel();
        }
    }

    /**
     * Only a boss in select mode reacts to taps; any other tap does nothing. Each tap flips the
     * row's checked flag and adds or removes its index, then syncs the buttons: delete and reset
     * need at least one selection, rename exactly one. Example: with rows 0 and 2 checked, tapping
     * row 2 leaves a count of 1 and enables rename; tapping row 0 next drops the count to 0 and
     * select mode ends.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // 是老师
        if (mCallback.isBoss()) {
            int i = listViewToAdapterPosition(position);
            if (i != -1) {
                Student stu = (Student) mAdapter.getItem(i);
                // 如果是选择模式就进行勾选的哦
                if (isSelectMode) {
                    if (stu != null) {
                        stu.setChecked(!stu.isChecked());
                        if (stu.isChecked()) {
                            mAdapter.addSelectPosition(i);
                        } else {
                            mAdapter.deleteSelectPosition(i);
                        }
                        if (mAdapter.getSelectCount() > 0) {
                            mBtnDelete.setEnabled(true);
                            mTvCount.setVisibility(View.VISIBLE);
                            mTvCount.setText(mAdapter.getSelectCount() + "");
                            // 重置密码被勾选。
                            mBtnResetPWD.setEnabled(true);
                            mResetCount.setVisibility(View.VISIBLE);
                            mResetCount.setText(mAdapter.getSelectCount() + "");
                        } else {
                            mBtnDelete.setEnabled(false);
                            mTvCount.setVisibility(View.GONE);
                            // 重置密码控制
                            mBtnResetPWD.setEnabled(false);
                            mResetCount.setVisibility(View.GONE);
                        }
                        if (mAdapter.getSelectCount() == 1) {
                            mBtnRename.setEnabled(true);
                        } else {
                            mBtnRename.setEnabled(false);
                        }
                        // Redraws rows so the check boxes match the new flags and getView can
                        // re-record mSelectedView for the new count.
                        mAdapter.notifyDataSetChanged();
                        if (mAdapter.getSelectCount() == 0) {
                            finishSelectMode();
                        }
                    }
                }
            }
        }
    }

    /**
     * A long press on a student row checks it and enters select mode; returning true consumes the
     * press so no click follows. Non-boss users get false and the event stays unhandled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        if (mCallback.isBoss()) {
            int index = listViewToAdapterPosition(position);
            if (index != -1 && mAdapter != null) {
                Student stu = (Student) mAdapter.getItem(index);
                stu.setChecked(true);
                // Adding the index before startSelectMode lets it see a count of one and enable
                // rename, delete and reset right away.
                mAdapter.addSelectPosition(index);
                startSelectMode();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Routes every bottom-menu button to its handler by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_manage) {
            onManageClick(v);
        } else if (v.getId() == R.id.ll_bottom_manage_rename) {
            onManageRenameClick(v);
        } else if (v.getId() == R.id.ll_bottom_manage_delete) {
            onManageDeleteClick(v);
        } else if (v.getId() == R.id.ll_bottom_manage_cancel) {
            onManageCancelClick(v);
        } else if (v.getId() == R.id.ll_bottom_manage_reset) {
            onManageResetPwdClick(v);
        }
    }

    /**
     * Retry from the error view returns to the loading state and repeats the host request.
     */
    @Override
    public void onErrorClick(View view) {
        mContentView.showLoadingView();
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.getClassDetaiInfo();
    }

    @Override
    public void onRefresh() {
        // The spinner set here is only turned off in initData, when the reloaded list arrives.
        mSwipeRefreshLayout.setRefreshing(true);
        mCallback.getClassDetaiInfo();
    }

    /**
     * Receives the host's student list. Null means loading failed and shows the error view; an
     * empty list shows the empty view and hides the bottom menu; otherwise a new adapter replaces
     * the old one. Both modes are ended first, so any selection or edit in progress is dropped on
     * every reload.
     */
    public void initData(List<Student> studentsList) {

        mSwipeRefreshLayout.setRefreshing(false);
        // 完成编辑
        finishEditMode();
        finishSelectMode();
        if (studentsList == null) {
            mContentView.showErrorView();
            return;
        }
        // 控制是否可以显示
        showOrHideBottomMenu();

        mContentView.showContentView();

        // 当前学生数0
        if (studentsList.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mBottomMenu.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // A new adapter starts with an empty index set and its select flag off, which matches
            // the modes just ended.
            mAdapter = new studentAdapter(studentsList);
            mListView.setAdapter(mAdapter);
        }

    }

    /**
     * Adapter over the student list. Selected rows are tracked as adapter indices in
     * mSelectPosition, while each Student also carries its own checked and editing flags, which
     * outlive row redraws.
     */
    private class studentAdapter extends BaseAdapter {
        private boolean isSelected = false;
        private List<Student> mStuList;
        private View mSelectedView;
        /** 勾选的位置数 */
        private Set<Integer> mSelectPosition = new HashSet<>();


        public studentAdapter(List<Student> stuList) {
            this.mStuList = stuList;
        }

        public void setSelectMode(boolean selectMode) {
            isSelected = selectMode;
        }

        public boolean isSelected() {
            return isSelected;
        }

        @Override
        public int getCount() {
            return mStuList.size();
        }

        @Override
        public Object getItem(int position) {
            return mStuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the index, so ids change when the list is rebuilt.
            return position;
        }

        /**
         * Reuses row views through the ViewHolder stored as the view's tag. A recycled view may
         * last have shown another student, so the show/edit layouts, texts, check box and both
         * click listeners are reset on every bind before this student's state is applied.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder = null;
            final View itemView;
            if (convertView == null) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_student_detail, parent, false);

                holder = new ViewHolder();
                holder.mLlEditStuInfo = (LinearLayout) itemView.findViewById(R.id.ll_edit_student_info);
                holder.mLlShowStuInfo = (LinearLayout) itemView
                        .findViewById(R.id.ll_show_student_info);
                holder.mTvName = (TextView) itemView.findViewById(R.id.tv_student_name);
                holder.mTvId = (TextView) itemView.findViewById(R.id.tv_student_id);
                holder.mTvPhone = (TextView) itemView.findViewById(R.id.tv_parent_phone);
                holder.mCivSelector = (CheckedImageView) itemView
                        .findViewById(R.id.civ_student);
                holder.mEtName = (EditText) itemView
                        .findViewById(R.id.et_student_name);
                holder.mIvClear = (ImageView) itemView
                        .findViewById(R.id.iv_clear);
                holder.mTvConfirm = (TextView) itemView.findViewById(R.id.tv_confirm);

                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();
            }
            final Student stu = mStuList.get(position);

            // 学生信息的显示(默认)
            holder.mLlShowStuInfo.setVisibility(View.VISIBLE);
            // 学生信息编辑(默认隐藏)
            holder.mLlEditStuInfo.setVisibility(View.GONE);
            holder.mTvName.setText(stu.mNickName);
            holder.mTvId.setText(stu.mUserName);
            // The phone counts as absent when it is empty or the literal text null or NULL, and
            // then the nothing string is shown instead.
            if (!TextUtils.isEmpty(stu.mParentPhone)
                    && !"null".equals(stu.mParentPhone)
                    && !"NULL".equals(stu.mParentPhone)) {
                holder.mTvPhone.setText(stu.mParentPhone);
            } else {
                holder.mTvPhone.setText(getString(R.string.nothing));
            }

            // mSelectedView is recorded only for the checked row while exactly one row is checked,
            // and is cleared when its view is reused for another row. Rename uses it as the row to
            // edit, so it stays valid only if that row was drawn after the selection became single.
            if (isSelected) {
                // 保存选中的用于执行重命名
                if (getSelectCount() == 1 && mSelectPosition.contains(position)) {
                    mSelectedView = itemView;
                } else if (mSelectedView == itemView) {
                    mSelectedView = null;
                }
                holder.mCivSelector.setVisibility(View.VISIBLE);
                holder.mCivSelector.setChecked(mStuList.get(position)
                        .isChecked());
            } else {
                holder.mCivSelector.setVisibility(View.GONE);
            }
            final ViewHolder itemHolder = holder;
            // Listeners are attached again on each bind so they act on this position's holder and
            // Student, not on the row that last used this view.
            itemHolder.mIvClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemHolder.mEtName.setText("");
                }
            });
            itemHolder.mTvConfirm
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves the edit for this row's student, then brings back the normal
                            // bottom menu and hides the keyboard.
                            onEditFinish(itemView, stu);
                            finishEditMode();
                            itemHolder.mLlShowStuInfo.setVisibility(View.VISIBLE);
                            itemHolder.mLlEditStuInfo.setVisibility(View.GONE);
                        }
                    });

            // 进入编辑模式
            if (stu.isEditing()) {
                startEditMode(position, itemView, false);
            }
            return itemView;
        }

        /**
         * 全选
         */
        private void selectAll() {
            if (mStuList != null) {
                for (Student stu : mStuList) {
                    stu.setChecked(true);
                }
            }
        }

        /**
         * 清空勾选
         */
        private void clearSelect() {
            if (mStuList != null) {
                for (Student stu : mStuList) {
                    stu.setChecked(false);
                }
            }
            mSelectPosition.removeAll(mSelectPosition);
        }

        public void addSelectPosition(int index) {
            mSelectPosition.add(index);
        }

        public void deleteSelectPosition(int index) {
            // Set has no remove(int), so the index is boxed and Set.remove(Object) is used; an
            // index not in the set is ignored.
            mSelectPosition.remove(index);
        }

        public int getSelectCount() {
            return mSelectPosition.size();
        }
    }

    /**
     * Child views of one row, cached in the row's tag so a recycled row needs no new lookups.
     */
    public static class ViewHolder {
        LinearLayout mLlEditStuInfo;
        LinearLayout mLlShowStuInfo;
        EditText mEtName;
        ImageView mIvClear;
        TextView mTvConfirm;
        TextView mTvName;
        TextView mTvId;
        TextView mTvPhone;
        CheckedImageView mCivSelector;
    }

    // 将ListView的位置映射到Adapter的位置
    private int listViewToAdapterPosition(int position) {
        // Position 0 is the header, so list position p maps to index p - 1 when 1 <= p <= count.
        // With 5 students, position 3 gives index 2, while positions 0 and 6 give -1.
        if (position > 0 && position <= mAdapter.getCount()) {
            return (position - 1);
        }
        return -1;
    }

    /**
     * 进入选择模式
     */
    private void startSelectMode() {
        // finishEditMode shows the bottom menu (hidden for a stopped class) and hides the keyboard
        // before the select menu is shown. Running it afterwards would hide the select menu again.
        finishEditMode();
        isSelectMode = true;
        // 隐藏管理
        mBtnManage.setVisibility(View.GONE);
        mSelectModeMenu.setVisibility(View.VISIBLE);
        // Redrawing shows the check boxes, and button states follow the current count. Entering by
        // long press (count 1) enables rename, delete and reset; entering by Manage (count 0)
        // leaves all three disabled.
        if (mAdapter != null) {
            mAdapter.setSelectMode(true);
            mAdapter.notifyDataSetChanged();
            if (mAdapter.getSelectCount() == 1) {
                mBtnRename.setEnabled(true);
            } else {
                mBtnRename.setEnabled(false);
            }
            if (mAdapter.getSelectCount() > 0) {
                mBtnDelete.setEnabled(true);
                mTvCount.setVisibility(View.VISIBLE);
                mTvCount.setText(mAdapter.getSelectCount() + "");
                // 重置密码
                mBtnResetPWD.setEnabled(true);
                mResetCount.setVisibility(View.VISIBLE);
                mResetCount.setText(mAdapter.getSelectCount() + "");
            } else {
                mBtnDelete.setEnabled(false);
                mTvCount.setVisibility(View.GONE);
                // 重置密码
                mBtnResetPWD.setEnabled(false);
                mResetCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 完成选择模式
     */
    private void finishSelectMode() {
        // Hides both counts and the select menu and shows Manage again. The adapter turns off its
        // check boxes, and all checks and indices are cleared, so the next select mode starts with
        // nothing selected.
        isSelectMode = false;
        mTvCount.setVisibility(View.GONE);
        mResetCount.setVisibility(View.GONE);
        mBtnManage.setVisibility(View.VISIBLE);
        mSelectModeMenu.setVisibility(View.GONE);

        if (mAdapter != null) {
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
            mAdapter.clearSelect();
        }
    }

    /**
     * Turns the given row into a name editor for the student at position. Ending select mode first
     * also clears all selections. The Student's editing flag is set so that rebinding opens the
     * editor again. The field is filled from the shown name with the cursor at its end, and the
     * shared text watcher is moved to this field.
     */
    private void startEditMode(int position, View itemView, boolean showkeyboard) {
        if (itemView != null) {
            ViewHolder etHolder = (ViewHolder) itemView.getTag();
            if (etHolder != null) {
                if (isSelectMode) {
                    finishSelectMode();
                }
                mBottomMenu.setVisibility(View.GONE);
                mEditStudent = mAdapter.mStuList.get(position);
                mEditStudent.setEditing(true);
                // 显示编辑状态
                etHolder.mLlShowStuInfo.setVisibility(View.GONE);
                etHolder.mLlEditStuInfo.setVisibility(View.VISIBLE);
                etHolder.mEtName.setFocusable(true);
                etHolder.mEtName.requestFocus();
                String name = etHolder.mTvName.getText().toString();
                etHolder.mEtName.setText(name);
                etHolder.mEtName.setSelection(etHolder.mEtName.getText().toString().length());
                // Only the rename button passes true; rebinding from getView passes false, so
                // scrolling never pops the keyboard.
                if (showkeyboard) {
                    showKeyBoard(etHolder.mEtName);
                }
                mTextWatcher.setEditText(etHolder.mEtName);
            }
        }
    }

    /**
     * 完成普通模式
     * Boss学生管理状态的重置
     */
    private void finishEditMode() {
        // Restores the bottom menu through showOrHideBottomMenu, hides the select menu, shows
        // Manage and hides the keyboard. It leaves each Student's editing flag alone; onEditFinish
        // clears that flag.
        showOrHideBottomMenu();
        mSelectModeMenu.setVisibility(View.GONE);
        mBtnManage.setVisibility(View.VISIBLE);
        hideKeyBoard();
    }

    /**
     * 点击重命名
     */
    public void onManageRenameClick(View view) {
        // Acts only when exactly one row is selected; copying the set into a one-element array
        // yields that single index. The editor opens on the row view getView recorded in
        // mSelectedView, and nothing is edited when it is null. Any exception from scrolling or
        // editing is caught and printed.
        if (mAdapter != null && mAdapter.getSelectCount() == 1) {
            Integer[] selectPosition = new Integer[1];
            mAdapter.mSelectPosition.toArray(selectPosition);
            try {
                mListView.setSelection(selectPosition[0]);
                if (mAdapter.mSelectedView != null) {
                    startEditMode(selectPosition[0], mAdapter.mSelectedView,
                            true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 点击删除
     */
    public void onManageDeleteClick(View view) {
        // Any earlier confirmation is dismissed before a new one is built. The deletion of all
        // checked students runs only from the positive button.
        if (mAdapter != null && mAdapter.getCount() != 0) {
            if (mCloudDeleteDialog != null) {
                mCloudDeleteDialog.dismiss();
            }
            String tip = getString(R.string.confirm_to_delete_student);
            mCloudDeleteDialog = new CloudDialog(getActivityContext(),
                    CloudDialog.ButtonStyle.OK_CANCEL, tip, null, getString(R.string.sure),
                    new CloudDialog.OnButtonClickListener() {
                        @Override
                        public void positiveClicked() {
                            onDelete();
                        }

                        @Override
                        public void negativeClicked() {
                        }
                    });
            mCloudDeleteDialog.show();
        }

    }

    /**
     * 重置密码击削
     */
    private void onManageResetPwdClick(View view) {
        if (mAdapter != null && mAdapter.getCount() != 0) {
            if (mCloudResetPwdDialog != null) {
                mCloudResetPwdDialog.dismiss();
            }
            String tip = getString(R.string.class_manger_reset_studentpwd);
            // The same resource string is appended to the prompt and sent as the new password, so
            // the user sees exactly what will be set.
            final String newPwd = getString(R.string.class_manger_resetpwd_newpwd);
            mCloudResetPwdDialog = new CloudDialog(getActivityContext(),
                    CloudDialog.ButtonStyle.OK_CANCEL, tip + newPwd, null, getString(R.string.sure),
                    new CloudDialog.OnButtonClickListener() {
                        @Override
                        public void positiveClicked() {
                            onResetPwd(newPwd);
                        }

                        @Override
                        public void negativeClicked() {
                        }
                    });
            mCloudResetPwdDialog.show();
        }

    }

    /**
     * 点击取消
     */
    public void onManageCancelClick(View view) {
        // Leaves both modes; afterwards Manage is visible and no row is checked.
        finishEditMode();
        finishSelectMode();
    }

    /**
     * 点击管理
     */
    public void onManageClick(View view) {
        // Enters select mode with nothing checked, so rename, delete and reset start disabled
        // until a row is tapped.
        startSelectMode();// show check box
    }

    /**
     * 隐藏管理模块
     * 老师状态下根据是否被废弃来显示
     */
    private void showOrHideBottomMenu() {
        // 创建人
        if (mCallback.isBoss()) {
            // The menu is visible only when the host reports a boss and a class status other than
            // 1. A boss with status 1 sees no menu, and a non-boss never sees it.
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

    /**
     * 修改完成 编辑(boss)
     */

    private void onEditFinish(View itemView, Student st) {
        // Sends a rename only when the new text is non-empty and differs from the current
        // nickname; leaving "Tom" unchanged or clearing the field sends nothing. Either way the
        // row returns to display mode and the editing flag is cleared. A student that is not
        // editing is left untouched.
        if (itemView != null && st.isEditing()) {
            try {
                ViewHolder holder = (ViewHolder) itemView.getTag();
                if (!TextUtils.isEmpty(holder.mEtName.getText().toString()) && !holder.mEtName.getText()
                        .toString().equals(st.mNickName)) {
                    modifyStudentInfo(st.mId, holder.mEtName.getText()
                            .toString());
                }
                holder.mLlShowStuInfo.setVisibility(View.VISIBLE);
                holder.mLlEditStuInfo.setVisibility(View.GONE);
                st.setEditing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 修改学生昵称
     */
    private void modifyStudentInfo(String stuZid, String stuName) {

        // Keeps at most one rename request and one progress dialog at a time by cancelling earlier
        // ones first.
        if (mModifyRequest != null) {
            mModifyRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_saving),
                null, null);
        mCloudPushDialog.show();
        // 请求参数
        String sb = "{\"userNickName\":" + JSONObject.quote(stuName) + "}";

        Requests.add(mModifyRequest = Requests.getInstance().modifyUserInfo(
                stuZid, sb, true,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Codes 1 and 2 both count as success, and 2 also toasts the server's msg.
                        // Success closes the dialog and asks the host to reload, so the new name
                        // appears once initData runs.
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.cancel();
                            }
                            mSwipeRefreshLayout.setRefreshing(true);
                            mCallback.getClassDetaiInfo();
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            // Other codes reuse the error path with a null error, which closes the
                            // dialog, cancels and drops the request, and hands null to
                            // onNetWorkError.
                            onErrorResponse(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        mModifyRequest.cancel();
                        mModifyRequest = null;
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                }));
    }

    /**
     * 重置学生密码
     */
    private void onResetPwd(String newPwd) {
        resetStudentPwd(newPwd);
    }

    /**
     * 重置学生玉密码
     */
    private void resetStudentPwd(String newPwd) {
        // Collects the ids of all checked students in list order and joins them with commas. Ids 7
        // and 9 give "7,9,"; the trailing comma is cut, so the body becomes {"ids":[7,9]}. The ids
        // go in as they are, without quotes.
        if (mResetStudentPwd != null) {
            mResetStudentPwd.cancel();
        }
        StringBuilder sb = new StringBuilder();
        for (Student stu : mAdapter.mStuList) {
            if (stu.isChecked()) {
                sb.append(stu.mId).append(",");
            }
        }
        String content = "{\"ids\":[" + sb.substring(0, sb.length() - 1)
                + "]}";
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_saving),
                null, null);
        mCloudPushDialog.show();

        // Sends the current user's id, the selected class's id, the new password and the id list
        // in one request.
        Requests
                .add(mResetStudentPwd = Requests.getInstance()
                        .resetStudentPwd(String.valueOf(mCallback.getCurrentUser().mId),
                                mCallback.getSelectClazz().mId, newPwd, content,
                                new Response.ResponseListener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        int code = response.optInt("code");
                                        if (code == 2 || code == 1) {
                                            if (code == 2) {
                                                String msg = response.optString("msg");
                                                CloudToast.create(getActivityContext(), msg, 2000).show();
                                            }
                                            if (mCloudPushDialog != null) {
                                                mCloudPushDialog.cancel();
                                            }
                                            // This success toast is always shown; with code 2 it
                                            // follows the server's own msg toast.
                                            CloudToast.create(
                                                    getActivityContext(),
                                                    getActivityContext().getString(
                                                            R.string.class_manger_tip_pwd_success), 2000).show();


                                            mSwipeRefreshLayout.setRefreshing(true);
                                            mCallback.getClassDetaiInfo();
                                        } else {
                                            String msg = response.optString("msg");
                                            if (!TextUtils.isEmpty(msg)) {
                                                CloudToast.create(getActivityContext(), msg, 3500).show();
                                            }
                                            onErrorResponse(null);
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (mCloudPushDialog != null) {
                                            mCloudPushDialog.cancel();
                                        }
                                        // Cancels and drops this request; onFragmentPause skips a
                                        // null field.
                                        mResetStudentPwd.cancel();
                                        mResetStudentPwd = null;
                                        onNetWorkError(error, getActivity(),
                                                LoginActivity.class);
                                    }
                                }));
    }

    /**
     * 删除学生
     */

    private void onDelete() {
        // Deletes the checked students from the selected class, passing the current user's id as a
        // string.
        removeStudent(mCallback.getSelectClazz().mId, mCallback.getCurrentUser().mId + "");

    }

    /**
     * 删除学生
     */
    private void removeStudent(String cid, String oid) {


        if (mRemoveStudent != null) {
            mRemoveStudent.cancel();
        }
        // Builds the id list the same way as resetStudentPwd: checked students in list order,
        // trailing comma removed.
        StringBuilder sb = new StringBuilder();
        for (Student stu : mAdapter.mStuList) {
            if (stu.isChecked()) {
                sb.append(stu.mId + ",");
            }
        }
        String content = "{\"ids\":[" + sb.substring(0, sb.length() - 1)
                + "]}";
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_deleting),
                null, null);
        mCloudPushDialog.show();

        // Response handling mirrors the rename request: codes 1 and 2 close the dialog and reload,
        // and any other code goes through onErrorResponse(null).
        Requests.add(mRemoveStudent = Requests.getInstance().removeStudent(
                cid, oid, content,
                new Response.ResponseListener<JSONObject>() {
                          @Override
                          public void onErrorResponse(VolleyError error) {
                              if (mCloudPushDialog != null) {
                                  mCloudPushDialog.cancel();
                              }
                              mRemoveStudent.cancel();
                              mRemoveStudent = null;
                              onNetWorkError(error, getActivity(),
                                      LoginActivity.class);
                          }

                          @Override
                          public void onResponse(JSONObject response) {
                              int code = response.optInt("code");
                              if (code == 2 || code == 1) {
                                  if (code == 2) {
                                      String msg = response.optString("msg");
                                      CloudToast.create(getActivityContext(), msg, 2000).show();
                                  }
                                  if (mCloudPushDialog != null) {
                                      mCloudPushDialog.cancel();
                                  }

                                  mSwipeRefreshLayout.setRefreshing(true);
                                  mCallback.getClassDetaiInfo();
                              } else {
                                  String msg = response.optString("msg");
                                  if (!TextUtils.isEmpty(msg)) {
                                      CloudToast.create(getActivityContext(), msg, 3500).show();
                                  }
                                  onErrorResponse(null);
                              }
                          }
                      }

                ));
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Hands the press to onActivityBackPressed and returns true so it counts as handled here.
        onActivityBackPressed();
        return true;
    }
}
