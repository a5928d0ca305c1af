/*
 * Shows the signed-in user's classes as a list of cards and lets the user create, join, open or
 * manage them. Each time the fragment resumes, initData loads the classes from the server. Its
 * response builds a new ClassAdapter, picks the empty or list layout through showLayouts, and for
 * role 3 asks DataController to load the locally stored copy of the classes. DataListener then
 * compares that stored copy with the fresh list to flag unread student changes and new pending
 * teachers, and writes the fresh list back. For role 3, a long press opens a popup whose entries
 * lead through confirmation and password dialogs to stop, quit or set-type requests, each of which
 * reloads the list on success. mLongItemPosition and mAdapter.clazzList are shared by the
 * long-press handler, onClick and the dialogs, so every popup action applies to the class that was
 * long-pressed last.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.Teacher;
import com.zendeza.cloud.model.UnCheckTeacher;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.DataController;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.listeners.BaseDataListener;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.ClassBgView;
import com.zendeza.cloud.view.CloudCheckTeachersDialog;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudPromoteDialog;
import com.zendeza.cloud.view.CloudResetPwdDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.ContentView;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.cloud.widgets.VerticalImageSpan;
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 创建和加入班级
 *
 */
public class ClassFragment extends CloudFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, ContentView.ContentListener, AdapterView.OnItemClickListener,
        CloudCheckTeachersDialog.OnButtonClickListener, HeadView.HeadRightViewClickListener , HeadView.HeadLeftViewClickListener{

    /** 日志标识. */
    public static final String TAG = "CreateOrInFragment";

    /**
     * Values stored under EXTRA_ARGS_FROM so that ClassActivity can tell a join flow from a create
     * flow. FROM_CREATE is also sent as the "showclassfragment" extra when a class is transferred.
     */
    public static final int FROM_JOIN = 2;
    public static final int FROM_CREATE = 1;

    /**
     * Intent extra keys read by the activities this fragment starts. The receiving side must use
     * these exact strings, including the ones spelled "arge".
     */
    public static final String EXTRA_ARGS_FROM = "extra-args-from";
    public static final String EXTRA_ARGS_CLASS_NUMBER = "extra-arge-class-number";
    public static final String EXTRA_ARGS_CLASS_LIMIT = "extra-args-class-limit";
    public static final String EXTRA_ARGS_CLASS_ID = "extra-arge-class-id";
    public static final String EXTRA_ARGS_CLASS_POSITION = "extra-arge-class-position";
    public static final String EXTRA_ARGS_SELECT_CLAZZ = "extra-args-select-class";
    public static final String EXTRA_ARGS_CLAZZ_LIST = "extra-args-class-list";

    private ContentView mContentView;

    private View mStudentEmptyView;
    private View mTeacherEmptyView;
    private View mNotEmptyView;
    private HeadView mHeadView;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private View mTeacherCreateView;
    private View mStudentJoinView;
    private View mTeacherListHeader;
    private View mStudentListHeader;
    /**
     * Counts loaded classes in which the current user is the boss and at least one teacher is
     * still unchecked. It is reset on every load and added to changNotReadCount when the host's
     * badge count is set.
     */
    private int unCheckClazzCount;// 有未审核老师的班级个数
    /**
     * Counts the active classes whose student changes are unread. It is recomputed from zero each
     * time DataListener compares the stored copy with the fresh list.
     */
    private int changNotReadCount;

    private Callback mCallback;

    private ClassAdapter mAdapter;
    private Request mGetClazzRequest;
    private Request mCheckTeacherRequest;
    private Request mTeacherQuitClassRequest;
    private Request mTeacherStopClassRequest;
    private Request mTeacherSetTypeClassRequest;
    /**
     * Receives the result of DataController.queryClazzInfo. The same instance is passed to
     * addListener on every role-3 load.
     */
    private DataListener mDataListener = new DataListener();
    private CloudCheckTeachersDialog mCheckDialog;
    private CloudDialog mCloudDialog;
    private CloudPromoteDialog mCloudPromoteDialog;
    private CloudDialog mCloudPushDialog;
    private CloudResetPwdDialog mCloudPwdDialog;
    /**
     * Maximum number of active classes. It starts at 5 and is replaced by the server's
     * "classLimit" on each role-3 load, where a missing key gives 0 through optInt. A value of 0
     * or less turns off the limit check in onClick.
     */
    private int mClassLimit = 5;

    private TextView mTransferView;
    private TextView mPromoteView;
    private TextView mStopView;
    private TextView mQuitView;
    private ImageView mManagerIconView;

    private boolean showCheckDialog = false;

    private View mDividerView2;
    private View mDividerView3;

    /**
     * Set by the host before the fragment resumes. Together with role 3, it makes onFragmentResume
     * show a back button on the left of the head view.
     */
    private boolean isFromMainPage;

    private PopupWindow mPopupWindow;

    /**
     * Measured size of the popup content, filled by initPopWindow and used to centre the popup
     * above a long-pressed row.
     */
    int popupHeight;

    int popupWidth;

    /**
     * Buffer reused by getLocationOnScreen, allocated in initPopWindow, so a long press needs
     * onFragmentResume to have run first.
     */
    private int[] mLocation;

    /**
     * Contract with the host activity. onAttach rejects any activity that does not implement it,
     * so every mCallback call here assumes the activity is attached.
     */
    public interface Callback {

        public User getCurrentUser();

        public void setClazz(String clazz);

        public void updateUser(User user);

        public int getRole();

        /**
         * Receives unCheckClazzCount right after each load, then changNotReadCount plus
         * unCheckClazzCount once the comparison with local data finishes.
         */
        public void setUnCheckClazzSize(int size);

    }

    public ClassFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a new fragment with no arguments; role, user and list data all come through Callback
     * at run time.
     */
    public static ClassFragment newInstance() {
        ClassFragment fragment = new ClassFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is cast once here and kept, so Callback calls made later do not check the
        // activity again.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException(
                    "The container activity should implement the CreateOrInFragment#Callback.");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        showCheckDialog = true;
        return inflater.inflate(R.layout.fragment_class, container, false);
    }

    /**
     * Looks up the views, sets up their listeners and attaches the long-press popup trigger. The
     * popup itself and the data are created later, in onFragmentResume.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeadView = findView(R.id.head_view);


        mContentView = findView(R.id.content);
        mContentView.setContentListener(this);


        mStudentEmptyView = findView(R.id.empty_view_student);
        mStudentJoinView = mStudentEmptyView.findViewById(R.id.stu_join);
        mStudentJoinView.setOnClickListener(this);

        mTeacherEmptyView = findView(R.id.empty_view_teacher);
        mTeacherCreateView = mTeacherEmptyView.findViewById(R.id.create);
        View teacherJoinView = mTeacherEmptyView.findViewById(R.id.join);
        mTeacherCreateView.setOnClickListener(this);
        teacherJoinView.setOnClickListener(this);

        mNotEmptyView = findView(R.id.not_empty_view);
        mListView = (ListView) mNotEmptyView.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        // A teacher's long press on a class opens its menu (transfer, promote, stop, quit) above it.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows come before the first class in the list's positions, so subtracting
                // the header count gives the index into clazzList. For example, with one teacher
                // header, position 1 maps to clazzList.get(0). Returning false for other roles or
                // for a header leaves the press unhandled.
                if (mCallback.getRole() != 3 || position < mListView.getHeaderViewsCount()) {
                    return false;
                }
                mLongItemPosition = position - mListView.getHeaderViewsCount();
                // The boss id is captured at press time and later sent with a transfer.
                mBoss = mAdapter.clazzList.get(mLongItemPosition).mBoss;
                view.getLocationOnScreen(mLocation);
                // x centres the popup over the row and y places its bottom edge at the row's top.
                // For example, a row at (0, 400) with width 1080 and a popup of 600 by 200 gives x
                // = 240 and y = 200.
                mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
                        mLocation[0] + (view.getWidth() - popupWidth) / 2, mLocation[1] - popupHeight);
                return true;
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) mNotEmptyView
                .findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Runs on every resume. It sets up the head view for the role, shows the list layout with a
     * loading view, starts a fresh load and rebuilds the popup.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // Role 2 gets a join text on the right of the head view, with the button part hidden;
        // clicks go to onRightViewClick. All other roles get an empty right text.
        if (mCallback.getRole() == 2) {
            mHeadView.setRightText(getString(R.string.class_join_class));
            mHeadView.setRightBtnVisiable(View.GONE);
            mHeadView.setRightViewClickListener(this);
        }else{
            mHeadView.setRightText("");
        }

        if(mCallback.getRole() == 3 && isFromMainPage){
            mHeadView.setLeftIcon(R.drawable.ic_back);
            mHeadView.setLeftViewClickListener(this);
            mHeadView.setLeftText(R.string.back);
        }

        // The list layout and its header are installed before any data arrives. The response
        // switches to the empty layout if no classes come back.
        showLayouts(true);

        mContentView.showLoadingView();

        initData();

        // The popup and its item views are created again on each resume. The fields mTransferView
        // and the others therefore always point at the current popup's views, which onClick
        // compares against.
        initPopWindow();
    }

    public void setIsFromMainPage(boolean isFromMainPage) {
        this.isFromMainPage = isFromMainPage;
    }

    /**
     * Cancels each pending request and closes the progress dialog when the fragment pauses.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();

        if (mGetClazzRequest != null) {
            mGetClazzRequest.cancel();
        }
        if (mCheckTeacherRequest != null) {
            mCheckTeacherRequest.cancel();
        }
        if (mTeacherQuitClassRequest != null) {
            mTeacherQuitClassRequest.cancel();
        }
        if (mTeacherStopClassRequest != null) {
            mTeacherStopClassRequest.cancel();
        }

        if (mTeacherSetTypeClassRequest != null) {
            mTeacherSetTypeClassRequest.cancel();
        }

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    /**
     * Counts the classes with mStatus 0. Classes with status 1, which getView draws gray with a
     * status icon, do not use up the limit. Returns 0 before the first load has built an adapter.
     */
    private int JoinOrCreateClassCount () {
        int count = 0;
        if(mAdapter != null && mAdapter.clazzList != null) {
            for (Clazz clazz : mAdapter.clazzList) {
                if(clazz.mStatus == 0) {
                    count ++;
                }
            }
        }
        return count;
    }

    @Override
    public void onClick(View v) {
        // The create and join controls from the teacher empty view, the student empty view and the
        // teacher list header all arrive here.
        if(v.getId() == R.id.create || v.getId() == R.id.join
                || v.getId() == R.id.rl_create
                || v.getId() == R.id.rl_join
                || v.getId() == R.id.stu_join){
            // The limit is enforced only for role 3, and only after a load has built the adapter.
            // For example, with a limit of 5 and 5 active classes, the user gets a toast and no
            // activity starts.
            if (mCallback.getRole() == 3 && mAdapter != null && mClassLimit > 0) {
                if (JoinOrCreateClassCount()>= mClassLimit) {
                    CloudToast.create(getActivityContext(),
                            getString(R.string.class_create_more_tips, mClassLimit),
                            2000)
                            .show();
                    return;
                }
            }
            Intent intent = new Intent(getActivityContext(), ClassActivity.class);
            if (v.getId() == R.id.create || v.getId() == R.id.rl_create) {
                intent.putExtra(EXTRA_ARGS_FROM, FROM_CREATE);
            } else if (v.getId() == R.id.join || v.getId() == R.id.stu_join || v.getId() == R.id.rl_join) {
                intent.putExtra(EXTRA_ARGS_FROM, FROM_JOIN);
            }
            intent.putExtra("extra-args-user", mCallback.getCurrentUser());
            // Passes the number of classes still allowed, never below 0. For example, a limit of 5
            // with 3 active classes sends 2. Before any load, the whole limit is sent.
            int leftClass = mClassLimit;
            if(mAdapter != null){
                if (mClassLimit - JoinOrCreateClassCount()>0) {
                    leftClass = mClassLimit - JoinOrCreateClassCount();
                }else{
                    leftClass = 0;
                }
            }
            intent.putExtra(EXTRA_ARGS_CLASS_LIMIT, leftClass);
            startActivity(intent);
        } else if (v == mTransferView || v == mPromoteView
                || v == mStopView || v == mQuitView) {

            // Closes the popup first so that any dialog opened next is not stacked under it.
            if(mPopupWindow.isShowing())mPopupWindow.dismiss();

            // Uses the index saved by the last long press, which refers to the adapter list that
            // was current at that moment.
            Clazz mClazz = mAdapter.clazzList.get(mLongItemPosition);

            if (v == mTransferView) {
                // 转让班级
                Intent classManagerTeacherIntent = new Intent(getActivityContext(),
                        ClassManageTeacherActivity.class);
                classManagerTeacherIntent.putExtra("extra-args-user", mCallback.getCurrentUser());

                classManagerTeacherIntent.putExtra("extra_args_clazz", mClazz);
                classManagerTeacherIntent.putExtra("extra-args-user", mCallback.getCurrentUser());
                classManagerTeacherIntent.putExtra("extra_args_boss", mBoss);
                classManagerTeacherIntent.putExtra("showclassfragment", ClassFragment.FROM_CREATE);
                startActivity(classManagerTeacherIntent);
            } else if (v == mPromoteView) {
                // 升级班级/结班
                getCurrcentClassStage(mClazz);
            } else if (v == mStopView) {
                // 停课
                inputPwdDialog(mClazz,false,false,-1);
            } else if (v == mQuitView) {
                // 退出
                if (String.valueOf(mCallback.getCurrentUser().mId).equals(mClazz.mBoss)) {
                    // When the current user is the class boss, the user is asked to hand over the
                    // boss role before quitting, and no password dialog appears.
                    showChangeBossDialog();
                } else {
                    inputPwdDialog(mClazz, true, false, -1);
                }
            }
        }
    }

    /**
     * Cancels any CloudDialog still held before creating a new one, so the field only ever refers
     * to the latest dialog. The positive button opens class management for the long-pressed class.
     */
    private void showChangeBossDialog() {
        if (mCloudDialog != null) {
            mCloudDialog.cancel();
        }
        mCloudDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.OK_CANCEL,
                getString(R.string.tips_class_change_boss),
                null,
                null,
                new CloudDialog.OnButtonClickListener() {

                    @Override
                    public void positiveClicked() {
                        Intent intent = new Intent(getActivityContext(),
                                ClassManageActivity.class);
                        intent.putExtra("extra-args-user", mCallback.getCurrentUser());
                        // EXTRA_ARGS_CLASS_POSITION and the stored swap position are both 1, the
                        // same value onItemClick stores for role 3.
                        intent.putExtra(EXTRA_ARGS_SELECT_CLAZZ, mLongItemPosition);
                        intent.putExtra(EXTRA_ARGS_CLASS_POSITION,1);
                        intent.putParcelableArrayListExtra(EXTRA_ARGS_CLAZZ_LIST, (ArrayList) mAdapter.clazzList);
                        startActivity(intent);
                        // The swap position is written to the app's private preferences with
                        // apply, right after startActivity is called.
                        SharedPreferences sp = ClassFragment.this.getActivity().getSharedPreferences("com.zendeza.cloud", ClassFragment.this.getActivity().MODE_PRIVATE);
                        Editor editor = sp.edit();
                        editor.putInt("extra-args-swap-position", 1);
                        editor.apply();
                    }

                    @Override
                    public void negativeClicked() {
                    }
                });
        mCloudDialog.setPositive(R.string.go_to_set_boss);
        mCloudDialog.show();
    }

    /**
     *
     *   isQuit:true显示退班，false显示停课
     *   isSetType:true设置班级学制，false退班或停课
     */
    private void inputPwdDialog(final Clazz mClazz, boolean isQuit, final boolean isSetType, final int classType) {
        if (mCloudPwdDialog != null) {
            mCloudPwdDialog.cancel();
        }
        // Copied into a final local so the listener can capture it. true leads to onQuitClass and
        // false to onStopClass.
        final boolean isStop = isQuit;
        String title;
        if (isQuit) {
            title = getActivityContext().getString(R.string.class_manger_tip_quitclass);
        } else {
            title = getActivityContext().getString(R.string.class_manger_tip_stopclass);
        }
        if (isSetType) {
            if (classType == 1) {
                title = getActivityContext().getString(R.string.class_manger_settype_tip_six_three);
            } else if(classType == 2) {
                title =  getActivityContext().getString(R.string.class_manger_settype_tip_five_four);
            }
        }
        mCloudPwdDialog = new CloudResetPwdDialog(getActivityContext(),
                CloudDialog.ButtonStyle.OK_CANCEL,
                title,
                new CloudDialog.OnButtonClickListener() {
                    @Override
                    public void positiveClicked() {
                        String password = mCloudPwdDialog.getPwd();
                        // A null or empty password shows a toast and sends no request.
                        if (password != null && !password.equals("")) {
                            if (isSetType) {
                                onSetTypeClass(password,mClazz,classType);
                            } else {
                                if(isStop) {
                                    onQuitClass(password,mClazz);
                                } else {
                                    onStopClass(password,mClazz);
                                }
                            }
                        } else {
                            CloudToast.create(getActivityContext(),
                                    getString(R.string.class_manger_tip_nopwd),
                                    2000)
                                    .show();
                        }
                    }

                    @Override
                    public void negativeClicked() {
                    }
                });
        mCloudPwdDialog.show();
    }

    /**
     * These three wrappers only forward the password and class to the request methods below.
     */
    private void onSetTypeClass(String password, Clazz clazz, int type) {
        promoteClass(password,clazz,type);
    }

    private void onStopClass(String password,Clazz clazz) {
        stopClass(password,clazz);
    }

    private void onQuitClass(String password,Clazz clazz) {
        quitClass(password,clazz);
    }

    /**
     * Decides, from mType and mGrade, whether the class moves to a new type (isChange) and whether
     * it ends (isStop). For type 0, grades 5 and 9 set both flags; grades 6, 10 and 13 set only
     * isStop; all other grades promote. For type 1, the class ends at grades 6, 9 and 13. For type
     * 2, it ends at grades 5, 10 and 13. Any other type leaves both flags false, which means
     * promotion. For example, type 2 at grade 10 ends, and type 2 at grade 7 promotes.
     */
    private void getCurrcentClassStage(Clazz clazz) {
        boolean isChange = false, isStop = false;//true 代表会切换新的班级类型
        int grade = clazz.mGrade;
        int type = clazz.mType;
        if (type == 0) {
            if (grade == 5) {
                isChange = true;
                isStop = true;
            } else if (grade == 9) {
                isChange = true;
                isStop = true;
            } else {
                isChange = false;
                if (grade == 6 || grade == 10 || grade == 13) {
                    isStop = true;
                } else {
                    isStop = false;
                }
            }
        } else if (type == 1) {//六三制 六年级 9年级13年级结班
            isChange = false;
            if (grade == 6 || grade == 9 || grade == 13) {
                isStop = true;
            } else {
                isStop = false;
            }
        } else if (type == 2){
            isChange = false;
            if (grade == 5 || grade == 10 || grade == 13) {
                isStop = true;
            } else {
                isStop = false;
            }
        }
        promoteClassDisplay(clazz,isChange,grade,isStop);
    }

    /**
     *
     *  改变提示信息
     *   isChange:true显示切换新的班级类型，false不需要切换
     */
    private void promoteClassDisplay(Clazz clazz, boolean isChange, int grade, boolean isStop) {
        String title;
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // 获取当前年份
        int mMonth = c.get(Calendar.MONTH);// 获取当前月份
        String oldGradeName = Utils.getGrade(grade);
        String oldClassName = clazz.mName;
        if (isChange) {
            if (mMonth < 9) {
                title = getActivityContext().getString(R.string.class_manger_promote_class_tip2,oldClassName,mYear);
            } else{
                title = getActivityContext().getString(R.string.class_manger_promote_class_tip2,oldClassName,mYear + 1);
            }
        } else {
            // When isChange is false, an ending class uses tip2 like the isChange case. A promoted
            // class uses tip1, which also carries the renamed class name.
            if (isStop && mMonth < 9) {
                title = getActivityContext().getString(R.string.class_manger_promote_class_tip2,oldClassName,mYear);
            } else if (isStop && mMonth >= 9) {
                title = getActivityContext().getString(R.string.class_manger_promote_class_tip2,oldClassName,mYear + 1);
            } else if (!isStop && mMonth < 9) {
                // If the class name contains the text Utils.getGrade returns for the current
                // grade, that text is replaced with the next grade's text. Otherwise
                // String.replace leaves the name unchanged.
                String replaceClassName = oldClassName.replace(oldGradeName, Utils.getGrade(grade + 1));
                title = getActivityContext().getString(R.string.class_manger_promote_class_tip1,oldClassName,mYear,replaceClassName);
            } else {
                String replaceClassName = oldClassName.replace(oldGradeName, Utils.getGrade(grade + 1));
                title = getActivityContext().getString(R.string.class_manger_promote_class_tip1,oldClassName,mYear + 1,replaceClassName);
            }
        }
        showPromoteDialog(isChange,title,grade,clazz);
    }

    /**
     * When isChange is true, this shows the promote dialog with the next grade's name, and
     * confirming it leads to the password dialog in set-type mode. Otherwise it shows an
     * information dialog whose single button performs no action.
     */
    private void showPromoteDialog(boolean isChange,String title, final int grade, final Clazz clazz) {
        if (isChange) {
            CloudDialog.ButtonStyle mButtonStyle = CloudDialog.ButtonStyle.OK_CANCEL;
            String gradeName = Utils.getGrade(grade + 1);
            if (mCloudPromoteDialog != null) {
                mCloudPromoteDialog.cancel();
            }
            mCloudPromoteDialog = new CloudPromoteDialog(getActivityContext(),
                    mButtonStyle,
                    title,
                    gradeName,
                    new CloudDialog.OnButtonClickListener() {

                        @Override
                        public void positiveClicked() {
                            int classType = -1;
                            // isChange is only true for type 0 at grade 5 or 9, so this maps grade
                            // 5 to type 1 and grade 9 to type 2 when called from
                            // getCurrcentClassStage.
                            if (grade == 5) {
                                classType = 1;
                            } else if (grade == 9) {
                                classType = 2;
                            }
                            inputPwdDialog(clazz,false,true,classType);
                        }

                        @Override
                        public void negativeClicked() {

                        }
                    });
            mCloudPromoteDialog.show();
        } else {
            CloudDialog.ButtonStyle mButtonStyle = CloudDialog.ButtonStyle.TITLE_ICON_LEFT;
            if (mCloudDialog != null) {
                mCloudDialog.cancel();
            }
            mCloudDialog = new CloudDialog(getActivityContext(),
                    mButtonStyle,
                    title,
                    null,
                    getActivityContext().getString(R.string.class_manger_promote_dialog_know),
                    new CloudDialog.OnButtonClickListener() {

                        @Override
                        public void positiveClicked() {}

                        @Override
                        public void negativeClicked() {}
                    });
            mCloudDialog.show();
        }
    }


    /**
     * Cancels any load still pending, then requests the classes for the current role and user id.
     * Every path through the response clears the refresh spinner and leaves the content view
     * showing either content or the error view.
     */
    private void initData() {
        if (mGetClazzRequest != null) {
            mGetClazzRequest.cancel();
        }
        String id = String.valueOf(mCallback.getCurrentUser().mId);
        Requests.add(mGetClazzRequest = Requests.getInstance().getUserClasses(
                mCallback.getRole(), id, new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        if (mContentView != null) {
                            mContentView.showErrorView();
                        }
                        // This error path is also entered with a null error from onResponse, when
                        // the server returns a code other than 1 or 2.
                        mGetClazzRequest.cancel();
                        mGetClazzRequest = null;
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        // Codes 1 and 2 both count as success; code 2 also shows the server's msg
                        // as a toast. Any other code goes to the error path.
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(),
                                        msg, 2000)
                                        .show();
                            }
                            List<Clazz> clazzList = Lists.newArrayList();
                            unCheckClazzCount = 0;
                            if (mCallback.getRole() == 3) {
                                // A role-3 response carries a "classes" array and a "classLimit".
                                // Other roles get a single "class" object.
                                mClassLimit = response.optInt("classLimit");
                                JSONArray classes = response.optJSONArray("classes");
                                // A missing "classes" array makes optJSONArray return null, and
                                // the resulting exception is caught, leaving an empty list. If one
                                // entry fails to parse, the loop stops there and the classes
                                // already parsed are kept.
                                try {
                                    for (int i = 0; i < classes.length(); i++) {
                                        Clazz clazz = new Clazz(classes.optJSONObject(i));
                                        clazzList.add(clazz);
                                        // 获取老师未审核的老师
                                        if((String.valueOf(mCallback.getCurrentUser().mId))
                                                .equals(clazz.mBoss) && clazz.getUnCheckTeacherSize() > 0) {
                                            // 需要未审核的老师和班级
                                            unCheckClazzCount++;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                JSONObject classes = response.optJSONObject("class");
                                // If building the Clazz throws, the list stays empty and the empty
                                // layout is shown.
                                try {
                                    clazzList.add(new Clazz(classes));
                                } catch (Exception e) {
                                }
                            }

                            // The list is sorted before the adapter is built, so list positions,
                            // mLongItemPosition and EXTRA_ARGS_SELECT_CLAZZ all refer to the
                            // sorted order.
                            Utils.sortClazz(clazzList);

                            showLayouts(clazzList.size() == 0 ? false : true);

                            mCallback.setUnCheckClazzSize(unCheckClazzCount);

                            // Every load replaces the adapter and its list, so any position saved
                            // earlier refers to the new list.
                            mAdapter = new ClassAdapter(clazzList);
                            if (mListView != null) {
                                mListView.setAdapter(mAdapter);
                            }
                            if (mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            if (mContentView != null) {
                                mContentView.showContentView();
                            }

                            // Only role 3 compares the fresh list with local data. The result
                            // arrives through DataListener.onQueryClazzInfoFinish.
                            if (mCallback.getCurrentUser() != null && mCallback.getRole() == 3) {
                                DataController.getInstance((Application) getApplicationContext())
                                        .addListener(mDataListener)
                                        .queryClazzInfo(mCallback.getCurrentUser());
                            }
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(),
                                        msg,
                                        3500)
                                        .show();
                            }
                            // Reuses the error path so the error view is shown and the request
                            // reference is cleared.
                            onErrorResponse(null);

                        }
                    }
                }));
    }

    /**
     * Shows a saving dialog and sends the stop request with the password. On success, it toasts
     * and reloads the list through onRefresh.
     */
    private void stopClass(String password,final Clazz mClazz) {
        if (mTeacherStopClassRequest != null) {
            mTeacherStopClassRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null,
                getString(R.string.on_saving),
                null,
                null);
        mCloudPushDialog.show();

        // The new request is kept in mTeacherStopClassRequest so that onFragmentPause can cancel
        // it.
        Requests.add(mTeacherStopClassRequest = Requests.getInstance().stopClassTeacher(
                String.valueOf(mCallback.getCurrentUser().mId), mClazz.mId, password,
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(),
                                        msg, 2000)
                                        .show();
                            }
                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.dismiss();
                            }
                            CloudToast.create(getActivityContext(),
                                    getString(R.string.stop_class_success),
                                    2000)
                                    .show();
                            // On success, the list is reloaded to show the class's new status.
                            onRefresh();
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(),
                                        msg,3500)
                                        .show();
                            }
                            onErrorResponse(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.dismiss();
                        }
                        mTeacherStopClassRequest.cancel();
                        mTeacherStopClassRequest = null;
                        onNetWorkError(error, getActivity(), LoginActivity.class);

                    }
                }));
    }

    /**
     * Works like stopClass. On success it also removes this class id from the user's mClazz
     * through Utils.deleteClazz, hands the updated user to the host through updateUser, and then
     * reloads.
     */
    private void quitClass(String password, final Clazz mClazz) {
        if (mTeacherQuitClassRequest != null) {
            mTeacherQuitClassRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null,
                getString(R.string.on_saving),
                null,
                null);
        mCloudPushDialog.show();

        Requests.add(mTeacherQuitClassRequest = Requests.getInstance().quitClassTeacher(
                String.valueOf(mCallback.getCurrentUser().mId), mClazz.mId, password,
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(),
                                        msg, 2000)
                                        .show();
                            }
                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.dismiss();
                            }
                            // The host is updated before the reload, so the list and the user's
                            // class field reflect the same state.
                            mCallback.getCurrentUser().mClazz = Utils.deleteClazz(
                                    mCallback.getCurrentUser().mClazz, mClazz.mId);
                            mCallback.updateUser(mCallback.getCurrentUser());
                            CloudToast.create(getActivityContext(),
                                    getString(R.string.quit_class_success),
                                    2000)
                                    .show();
                            onRefresh();
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(),
                                        msg,3500)
                                        .show();
                            }
                            onErrorResponse(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.dismiss();
                        }
                        mTeacherQuitClassRequest.cancel();
                        mTeacherQuitClassRequest = null;
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }
                }));
    }

    /**
     * Sends the chosen classType with the password. On success it closes the saving dialog and
     * reloads; the only toast is a code-2 message.
     */
    private void promoteClass(String password , Clazz mClazz,int classType) {
        if (mTeacherSetTypeClassRequest != null) {
            mTeacherSetTypeClassRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null,
                getString(R.string.on_saving),
                null,
                null);
        mCloudPushDialog.show();

        Requests.add(mTeacherSetTypeClassRequest = Requests.getInstance().setSchoolSystem(
                String.valueOf(mCallback.getCurrentUser().mId), mClazz.mId, password, classType,
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        mTeacherSetTypeClassRequest.cancel();
                        mTeacherSetTypeClassRequest = null;
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(),
                                        msg, 2000)
                                        .show();
                            }
                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.cancel();
                            }
                            onRefresh();
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(),
                                        msg,3500)
                                        .show();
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

    /**
     * Retry from the error view. The loading view is shown only when the user's mClazz is neither
     * empty nor "0", but the reload runs in every case.
     */
    @Override
    public void onErrorClick(View v) {
        User user = mCallback.getCurrentUser();
        if (user != null) {
            if (!TextUtils.isEmpty(user.mClazz) && !"0".equals(user.mClazz)) {
                mContentView.showLoadingView();
            }
        }
        initData();
    }

    /**
     * The role-2 join button. It stores swap position 3 before starting ClassActivity in join
     * mode.
     */
    @Override
    public void onRightViewClick(TextView view) {
        Intent intent = new Intent(getActivityContext(), ClassActivity.class);
        intent.putExtra(EXTRA_ARGS_FROM, FROM_JOIN);
        intent.putExtra("extra-args-user", mCallback.getCurrentUser());
        SharedPreferences sp = getActivity().getSharedPreferences("com.zendeza.cloud", getActivity().MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("extra-args-swap-position", 3);
        editor.apply();
        startActivity(intent);
    }


    @Override
    public void onLeftViewClick(TextView view) {

        if(mCallback.getRole() == 3 && isFromMainPage){
            onActivityBackPressed();
        }else{
            onActivityBackPressed();
        }

    }

    /**
     * Clicks on header rows are ignored. For a class row, the fragment opens class management with
     * the whole list and the selected index, and stores swap position 1 for role 3 or 2 for other
     * roles.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null && mCallback.getCurrentUser() != null
                && position >= mListView.getHeaderViewsCount()) {
            Intent intent = new Intent(getActivityContext(),
                    ClassManageActivity.class);
            intent.putExtra("extra-args-user", mCallback.getCurrentUser());
            intent.putExtra(EXTRA_ARGS_SELECT_CLAZZ, position - mListView.getHeaderViewsCount());
            intent.putParcelableArrayListExtra(EXTRA_ARGS_CLAZZ_LIST, (ArrayList) mAdapter.clazzList);
            Clazz clazz = mAdapter.clazzList.get(position - mListView.getHeaderViewsCount());
            if (clazz != null) {
                SharedPreferences sp = getActivity().getSharedPreferences("com.zendeza.cloud", getActivity().MODE_PRIVATE);
                Editor editor = sp.edit();
                if (mCallback.getRole() == 3) {
                    //班主任
                    editor.putInt("extra-args-swap-position", 1);
                } else {
                    //学生
                    editor.putInt("extra-args-swap-position", 2);
                }
                editor.apply();
                startActivity(intent);
            }
        }
    }


    /**
     * Inflates the manage menu and measures it with zero, unspecified specs to get its natural
     * size for positioning. The popup is focusable and touchable outside, and given a background
     * drawable, so a touch outside it dismisses it.
     */
    private void initPopWindow() {
        View popView = LayoutInflater.from(getActivityContext()).inflate(R.layout.view_class_manager,null);
        popView.measure(0, 0);
        mDividerView2 = popView.findViewById(R.id.divider2);
        mDividerView3 = popView.findViewById(R.id.divider3);
        mTransferView = (TextView) popView.findViewById(R.id.tv_transfer_class);
        mPromoteView = (TextView) popView.findViewById(R.id.tv_promote_class);
        mStopView = (TextView) popView.findViewById(R.id.tv_stop_class);
        mQuitView = (TextView) popView.findViewById(R.id.tv_quit_class);
        mManagerIconView = (ImageView) popView.findViewById(R.id.iv_manager);
        mTransferView.setOnClickListener(this);
        mPromoteView.setOnClickListener(this);
        mStopView.setOnClickListener(this);
        mQuitView.setOnClickListener(this);
        mPopupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.Cloud_Thmeme_PopuWindow);// 设置 动画
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mLocation = new int[2];
        popupWidth = popView.getMeasuredWidth();
        popupHeight = popView.getMeasuredHeight();
        mPopupWindow.update();
    }

    /**
     * Index into mAdapter.clazzList, set by the long-press handler and read by onClick and
     * showChangeBossDialog.
     */
    int mLongItemPosition = 0;
    /**
     * Boss id of the long-pressed class, sent as "extra_args_boss" when the class is transferred.
     */
    private String mBoss;

    /**
     * Caches the row's child views in the row's tag, so a recycled row is filled without looking
     * them up again.
     */
    static class ViewHolder {
        TextView classInfoView;
        TextView classNumView;
        TextView joinedTeacherView;
        TextView joinedStudentView;
        TextView headerTeacherView;
        TextView newClass;
        TextView textTipView;
        ImageView imageTipView;
        ImageView imageStatusView;
        ClassBgView classBgView;
    }

    /**
     * Adapts the list it receives without copying it. The same list is passed in intents and
     * changed in place by DataListener, which sets each class's read flag.
     */
    private class ClassAdapter extends BaseAdapter {

        private List<Clazz> clazzList;

        public ClassAdapter(List<Clazz> clazzList) {
            this.clazzList = clazzList;
        }

        @Override
        public int getCount() {
            return clazzList.size();
        }

        @Override
        public Object getItem(int position) {
            return clazzList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, so an id carries no identity across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            Context context = parent.getContext();
            // A row is inflated only when no recycled view is available; otherwise its holder
            // comes back from the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_class_exists_new, parent, false);
                vh.classInfoView = (TextView) convertView.findViewById(R.id.class_info);
                vh.classNumView = (TextView) convertView.findViewById(R.id.class_number);
                vh.joinedTeacherView = (TextView) convertView
                        .findViewById(R.id.class_teachers);
                vh.joinedStudentView = (TextView) convertView
                        .findViewById(R.id.joined_student);
                vh.textTipView = (TextView) convertView.findViewById(R.id.tv_tips);
                vh.imageTipView = (ImageView) convertView.findViewById(R.id.iv_tips);
                vh.newClass = (TextView) convertView.findViewById(R.id.new_class);
                vh.classBgView = (ClassBgView) convertView.findViewById(R.id.class_bg_view);
                vh.imageStatusView = (ImageView) convertView.findViewById(R.id.iv_status);
                vh.headerTeacherView = (TextView) convertView.findViewById(R.id.class_boss);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            Clazz clazz = clazzList.get(position);

            StringBuilder sbName = new StringBuilder();
            String headerTeacher = "";
            int unCheckedTeacher = 0;
            // The boss's nickname goes to the header line, and the other teachers' nicknames are
            // joined with a trailing space each. Unchecked teachers are counted only when the
            // current user is this class's boss. If there is no current user, the loop stops after
            // placing the first teacher.
            for (Teacher teacher : clazz.mTeacherList) {
                if (teacher.mIsBoss) {
                    headerTeacher = teacher.mNickName;
                } else {
                    sbName.append(teacher.mNickName).append(" ");
                }
                if (mCallback.getCurrentUser() == null) {
                    break;
                }
                if((""+mCallback.getCurrentUser().mId).equals(clazz.mBoss) && !teacher.mIsBoss && teacher.mIsPass == 0) {
                    unCheckedTeacher++;
                }
            }
            // Backgrounds cycle orange, green and blue by position, so position 4 is green. A
            // class with status 1 is drawn gray instead and shows the status icon.
            if (position % 3 == 0) {
                vh.classBgView.setBackground(R.drawable.bg_class_orange);
            } else if (position % 3 == 1) {
                vh.classBgView.setBackground(R.drawable.bg_class_green);
            } else {
                vh.classBgView.setBackground(R.drawable.bg_class_blue);
            }
            if (clazz.mStatus == 1) {
                vh.classBgView.setBackground(R.drawable.bg_class_gray);
                vh.imageStatusView.setVisibility(View.VISIBLE);
            } else {
                vh.imageStatusView.setVisibility(View.GONE);
            }

            vh.headerTeacherView.setText(getSpanStringHeader(getString(R.string.class_joined_headerteacher),R.drawable.ic_class_creator_new, headerTeacher));
            // The extra line spacing in pixels is density / 72 × 34. For example, density 3 gives
            // about 1.42 px; the class info line uses 56 instead, which gives about 2.33 px.
            vh.joinedTeacherView.setLineSpacing(getActivityContext().getResources().getDisplayMetrics().density / 72f * 34, 1);
            vh.joinedTeacherView.setText(getSpanString(getString(R.string.class_joined_teacher),R.drawable.ic_class_creator_new, sbName.toString()));
            vh.classInfoView.setLineSpacing(getActivityContext().getResources().getDisplayMetrics().density / 72f * 56, 1);
            vh.classNumView.setText(clazz.mName);
            vh.classInfoView.setText(getString(
                    R.string.class_number, clazz.mClassNumber));
            vh.joinedStudentView.setText(getString(
                    R.string.class_joined_student, clazz.mStudentSize));
            try {
                int size = clazz.mStudentSize;
                // The new-class marker appears only when the class has no students.
                if (size == 0) {
                    vh.newClass.setVisibility(View.VISIBLE);
                } else {
                    vh.newClass.setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
            }

            // The tip icon is hidden only when the class's changes are read and no teacher is
            // waiting for this boss.
            if (clazz.isChangesRead() && unCheckedTeacher == 0) {
                vh.imageTipView.setVisibility(View.GONE);
            } else {
                vh.imageTipView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Returns the text made of before, two spaces and after. For example, before "T:" and after "A
     * B " give "T:  A B ".
     */
    private SpannableString getSpanString(String before, int resIconId, String after) {
        String s = "  " + after;
        SpannableString spanText = new SpannableString(before + s);
        Drawable drawable = getResources().getDrawable(resIconId);
        if (drawable != null) {
            drawable.setBounds(0, 0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }
        return spanText;
    }

    /**
     * Builds before, then two spaces, after and two more spaces, then a final "1". The last
     * character is covered by a VerticalImageSpan holding the icon. For example, with a
     * 4-character before and after "Li", s is 6 characters long, so the span covers index 10 to
     * 11.
     */
    private SpannableString getSpanStringHeader(String before, int resIconId, String after) {
        String s = "  " + after +"  ";
        SpannableString spanText = new SpannableString(before + s + "1");
        Drawable drawable = getResources().getDrawable(resIconId);

        if (drawable != null) {
            drawable.setBounds(0, 0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
        }
        spanText.setSpan(new VerticalImageSpan(drawable),
                (before.length() + s.length()),
                (before.length() + s.length()) + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * Called when the teacher-check dialog closes. It passes on the teachers marked for passing
     * and for rejection.
     */
    @Override
    public void onDismiss(List<UnCheckTeacher> passList,
            List<UnCheckTeacher> rejectList) {
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        checkTeachers(passList, rejectList);
    }

    /**
     * Builds {"data":[{uid,cid,isPass},...]} from the checked entries only, with passes first and
     * then rejections. If nothing is checked, it returns before any dialog or request.
     */
    private void checkTeachers(List<UnCheckTeacher> passTeacherList,
            List<UnCheckTeacher> rejectTeacherList) {
        if (mCheckTeacherRequest != null) {
            mCheckTeacherRequest.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (UnCheckTeacher teach : passTeacherList) {
                if (teach.isChecked()) {
                    JSONObject json = new JSONObject();
                    json.put("uid", teach.getTeacher().mTeacherId);
                    json.put("cid", teach.getClazz().mId);
                    json.put("isPass", true);
                    jsonArray.put(json);
                }
            }
            for (UnCheckTeacher teach : rejectTeacherList) {
                if (teach.isChecked()) {
                    JSONObject json = new JSONObject();
                    json.put("uid", teach.getTeacher().mTeacherId);
                    json.put("cid", teach.getClazz().mId);
                    json.put("isPass", false);
                    jsonArray.put(json);
                }
            }
            if (jsonArray.length() == 0) {
                return;
            }
            jsonObject.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(),
                CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_checking),
                null, null);
        mCloudPushDialog.show();

        // On success, the list reloads under a loading view so that the pending counts are
        // recomputed.
        Requests.add(mCheckTeacherRequest = Requests.getInstance().checkTeacher(
                String.valueOf(mCallback.getCurrentUser().mId),
                jsonObject.toString(), new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        mCheckTeacherRequest.cancel();
                        mCheckTeacherRequest = null;
                        onNetWorkError(error, getActivity(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(),
                                        msg, 2000)
                                        .show();
                            }
                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.cancel();
                            }
                            mContentView.showLoadingView();
                            initData();
                        } else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg,3500)
                                        .show();
                            }
                            onErrorResponse(null);
                        }
                    }
                }));
    }

    /**
     * For a non-empty list, it shows the list layout and adds a header only when the list has none
     * yet. Role 3 gets a header with create and join rows that route to onClick; other roles get a
     * blank padded view. For an empty list, it picks the empty view by role.
     */
    private void showLayouts(boolean isNotEmpty) {
        if (isNotEmpty) {
            mTeacherEmptyView.setVisibility(View.GONE);
            mStudentEmptyView.setVisibility(View.GONE);
            mNotEmptyView.setVisibility(View.VISIBLE);

            if (mCallback.getRole() == 3) {
                // The check keeps repeated calls on every resume and load from stacking headers.
                if (mListView.getHeaderViewsCount() == 0) {
                    mTeacherListHeader = LayoutInflater.from(getActivityContext()).inflate(
                            R.layout.view_class_list_header, mListView, false);
                    RelativeLayout createView = (RelativeLayout)
                            mTeacherListHeader.findViewById(R.id.rl_create);
                    RelativeLayout joinView = (RelativeLayout)
                            mTeacherListHeader.findViewById(R.id.rl_join);
                    createView.setOnClickListener(this);
                    joinView.setOnClickListener(this);
                    if (mStudentListHeader != null) {
                        mListView.removeHeaderView(mStudentListHeader);
                    }
                    mListView.addHeaderView(mTeacherListHeader);
                }
            } else {
            if (mListView.getHeaderViewsCount() == 0) {
                mStudentListHeader = new View(getActivityContext());
                mStudentListHeader.setPadding(0, 5, 0, 5);
                mStudentListHeader.setBackgroundResource(R.color.transparent);
                if (mTeacherListHeader != null) {
                    mListView.removeHeaderView(mTeacherListHeader);
                }
                mListView.addHeaderView(mStudentListHeader);
            }
        }
        } else {
            // Role 3 sees the teacher empty view with create and join. Role 2 sees the student
            // empty view with its join button. Any other role sees the student empty view with the
            // join button hidden.
            if (mCallback.getRole() == 3) {
                mTeacherEmptyView.setVisibility(View.VISIBLE);
                mStudentEmptyView.setVisibility(View.GONE);
                mNotEmptyView.setVisibility(View.GONE);
            } else if (mCallback.getRole() == 2) {
                mTeacherEmptyView.setVisibility(View.GONE);
                mStudentEmptyView.setVisibility(View.VISIBLE);
                mNotEmptyView.setVisibility(View.GONE);

                mStudentJoinView.setVisibility(View.VISIBLE);
            } else {
                mTeacherEmptyView.setVisibility(View.GONE);
                mStudentEmptyView.setVisibility(View.VISIBLE);
                mNotEmptyView.setVisibility(View.GONE);

                mStudentJoinView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Compares the fresh list in mAdapter with the copy previously stored by DataController, which
     * arrives as clazzList. It collects classes that gained students and teachers newly waiting
     * for approval, then refreshes the UI and stores the fresh list.
     */
    private class DataListener extends BaseDataListener {

        @Override
        public void onQueryClazzInfoFinish(User user, List<Clazz> clazzList) {
            // Results for another user, for roles other than 3, or arriving while the fragment has
            // no context are ignored.
            if (mCallback.getRole() == 3
                    && mCallback.getCurrentUser().mId == user.mId
                    && getActivityContext() != null) {
                changNotReadCount = 0;
                final List<Clazz> addStuClazzs = Lists.newArrayList();
                final List<UnCheckTeacher> unCheckTeacherList = Lists.newArrayList();
                for (Clazz newClazz : mAdapter.clazzList) {
                    // Classes with status 1 are skipped, so they are never flagged as unread.
                    if(newClazz.mStatus == 1) {
                        continue;
                    }
                    boolean clazzSaved = false;
                    for (Clazz oldClazz : clazzList) {
                        if (newClazz.mId.equals(oldClazz.mId)) {
                            clazzSaved = true;
                            // 有同步的班级
                            // 1. 是否有新学生加入
                            if (newClazz.mStudentSize > oldClazz.mStudentSize) {
                                addStuClazzs.add(newClazz);
                            }

                            // The read flag is kept only if the student count did not grow and the
                            // stored copy was already read. Every other case marks the class
                            // unread.
                            if (newClazz.mStudentSize <= oldClazz.mStudentSize
                                    && oldClazz.isChangesRead()) {
                                newClazz.setIsChangesRead(true);
                            } else {
                                newClazz.setIsChangesRead(false);
                            }

                            if (!newClazz.isChangesRead()) {
                                changNotReadCount++;
                            }

                            /**
                             * 2. 新的审核老师个数变化(比原来多)
                             * 先查询老师审核状态新增老师是否有未处理的
                             */
                            if((String.valueOf(mCallback.getCurrentUser().mId)).equals(newClazz.mBoss)) {
                                // For classes the current user heads, a pending non-boss teacher
                                // whose mId is not among the stored teachers is counted as new.
                                List<Teacher> newTeachers = newClazz.initTeacherList();
                                List<Teacher> oldTeachers = oldClazz.initTeacherList();
                                for (Teacher newTeacher : newTeachers) {
                                    if(!newTeacher.mIsBoss && newTeacher.mIsPass == 0){
                                        boolean teacherSaved = false;
                                        for (Teacher oldTacher : oldTeachers) {
                                            if(newTeacher.mId.equals(oldTacher.mId)){
                                                teacherSaved = true;
                                                break;
                                            }
                                        }
                                        if(!teacherSaved){
                                            UnCheckTeacher unCheckTeacher = new UnCheckTeacher();
                                            unCheckTeacher.setClazz(newClazz);
                                            unCheckTeacher.setTeacher(newTeacher);
                                            unCheckTeacherList.add(unCheckTeacher);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 如果是新加入的班级
                    if (!clazzSaved) {
                        // 还是需要审核的
                        if((String.valueOf(mCallback.getCurrentUser().mId)).equals(newClazz.mBoss)) {
                            List<Teacher> newTeachers = newClazz.initTeacherList();
                            for (Teacher newTeacher : newTeachers) {
                                if(!newTeacher.mIsBoss && newTeacher.mIsPass == 0){
                                    UnCheckTeacher unCheckTeacher = new UnCheckTeacher();
                                    unCheckTeacher.setClazz(newClazz);
                                    unCheckTeacher.setTeacher(newTeacher);
                                    unCheckTeacherList.add(unCheckTeacher);
                                }
                            }
                        }
                    }

                }

                // The toasts, dialog cancel, list redraw and badge update are posted to
                // mUiHandler. One toast names the class when exactly one class gained students; a
                // general toast is shown when several did.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (addStuClazzs.size() == 1) {
                            CloudToast.create(getActivityContext(),getString(
                                    R.string.toast_new_students_join_the_class,
                                    addStuClazzs.get(0).mName),
                                    2000)
                                    .show();
                        }
                        if (addStuClazzs.size() > 1) {
                            CloudToast.create(getActivityContext(),getString(
                                    R.string.toast_new_students_join_classes),
                                    2000)
                                    .show();
                        }
                        if(mCheckDialog != null && mCheckDialog.isShowing()) {
                            mCheckDialog.cancel();
                        }

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        // The host's badge count is the number of unread classes plus the number
                        // of classes with unchecked teachers.
                        mCallback.setUnCheckClazzSize(changNotReadCount +
                                unCheckClazzCount);
                    }
                });

                // 同步本地数据库
                DataController.getInstance((Application)getApplicationContext())
                        .insertClazzInfo(mCallback.getCurrentUser(),mAdapter.clazzList);
            }
        }
    }
}
