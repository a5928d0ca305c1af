/*
 * Shows the students and teachers of one class picked from the user's class list, with two tabs in
 * a ViewPager. onCreate reads the user and either uses a class list passed in the intent or
 * fetches one with getClazzList; initViews runs only once that list is filled. It adds detail
 * fragments for role 3 and preview fragments otherwise. The fragment Callback methods give the
 * fragments the selected class, user and status, and getClassDetaiInfo loads members for
 * mClazzList[mClazzSelect] into both fragments. Deleting class data asks for a password, then
 * sends a request and leaves the screen. onPause cancels pending requests and the loading dialog.
 */
package com.zendeza.cloud.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.ShareModel;
import com.zendeza.cloud.model.Student;
import com.zendeza.cloud.model.Teacher;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.DataController;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.UMShareHelper;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudResetPwdDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HeadView;
import com.zendeza.cloud.view.SlidingTabView;
import com.zendeza.cloud.view.SwipeRefreshLayout;
import com.zendeza.cloud.widgets.SelectClazzPopupWindow;
import com.zendeza.common.util.Lists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级管理
 */
public class ClassManageActivity extends CloudActivity
        implements StudentListDetailFragment.Callback,
        TeacherListDetailFragment.Callback,
        ViewPager.OnPageChangeListener,
        SlidingTabView.OnTabItemClickListener,
        HeadView.HeadLeftViewClickListener,
        HeadView.HeadTitleViewClickListener,
        HeadView.HeadRightViewClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        SelectClazzPopupWindow.onClassListPopupItemClickListener,
        StudentListPreviewFragment.Callback,
        TeacherListPreviewFragment.Callback,
        View.OnClickListener {
    private final static String TAG = "ClassManageActivity";

    /**
     * Index of the student fragment in mFragmentList; the teacher fragment sits at index 1,
     * reached as TAB_STUDENT_LIST + 1.
     */
    public final static int TAB_STUDENT_LIST = 0;

    public final static int MANAGER_STUDENT = 0;
    public final static int MANAGER_TEACHER = 1;

    /**
     * Delete action, shown only after a detail load when the current user is the class boss and
     * the class status is 1.
     */
    private View mActionDeleteMenu;

    /**
     * Classes the user can switch between; mClazzSelect indexes into it and must be valid before
     * initViews or any callback reads the selected class.
     */
    private List<Clazz> mClazzList = Lists.newArrayList();
    /**
     * Overwritten from the user in onCreate; role 3 gets detail fragments and a title that opens
     * the class picker, role 2 gets a "classmate" label on the first tab.
     */
    private int mRole = 2;
    private int mClazzSelect;
    /**
     * While true, each successful detail load writes the class into DataController.
     */
    private boolean saveClazzInfo = true;

    /**
     * One loading dialog shared by the class-list fetch and the delete request; each of them
     * cancels the previous dialog before showing a new one.
     */
    private CloudDialog mCloudPushDialog;
    private HeadView mHeadView;
    private SlidingTabView mSlidingTabView;
    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;
    private ArrayList<CloudFragment> mFragmentList;
    /**
     * Requests are kept so a repeated call or onPause can cancel the one in flight.
     */
    private Request mGetClazzRequest;
    private Request mGetClassInfoRequest;
    private Request mDeleteDataRequest;

    /**
     * Status of the selected class; value 1 clears the header right text for role 3 and, for the
     * boss, enables deletion.
     */
    private int mClassStatus = 0;

    /**
     * 删除数据前输入密码的弹出框
     */
    private CloudResetPwdDialog mCloudResetPwdDialog;

    /**
     * mCurPosition：0：学生tab，1：老师tab
     */
    private int mCurPosition = TAB_STUDENT_LIST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A passed list is used as is; otherwise the list comes from the server and initViews is
        // deferred to that response.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_manager);

        findViews();
        Intent intent = getIntent();
        if (intent != null) {
            mUser = intent.getParcelableExtra("extra-args-user");
            // Runs before mRole is read, so the role comes from the refreshed user.
            refreshUser();
            mRole = mUser.mRole;

            List<Clazz> classList = intent.getParcelableArrayListExtra("extra-args-class-list");
            if (classList == null || classList.size() == 0) {
                // The class id (default 0) is only used to preselect a class once the fetched list
                // arrives.
                long classID = intent.getLongExtra("extra-arge-class-id", 0);
                getClazzList(classID);
            } else {
                for (Clazz clazz : classList) {
                    clazz.removeStageInClassName();
                }
                mClazzList.addAll(classList);
                // The selection index comes from the intent with default 0, and it must be inside
                // the passed list or the get below throws.
                mClazzSelect = intent.getIntExtra("extra-args-select-class", 0);
                mCurPosition = intent.getIntExtra("extra-arge-class-position", 0);
                mClassStatus = mClazzList.get(mClazzSelect).mStatus;
                initViews();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cancels every pending request and the loading dialog; the request fields are not cleared
        // here.
        super.onPause();
        if (mGetClazzRequest != null) {
            mGetClazzRequest.cancel();
        }
        if (mGetClassInfoRequest != null) {
            mGetClassInfoRequest.cancel();
        }
        if (mDeleteDataRequest != null) {
            mDeleteDataRequest.cancel();
        }

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
    }

    private void findViews() {
        mHeadView = (HeadView) findViewById(R.id.head_view);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        // 标题栏
        mHeadView = findView(R.id.head_view);
        mActionDeleteMenu = findView(R.id.manage_delete);
        // tab
        mSlidingTabView = (SlidingTabView) findViewById(R.id.sliding_tab_view);

        mActionDeleteMenu.setOnClickListener(this);
        mHeadView.setLeftViewClickListener(this);
        mHeadView.setRightViewClickListener(this);
        mViewPager.setOnPageChangeListener(this);
        mSlidingTabView.setOnTabItemClickListener(this);
        mFragmentList = Lists.newArrayList();
        // The adapter reads mFragmentList each time it is asked, so initViews can clear and refill
        // the list and then call notifyDataSetChanged.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }
        };
        mViewPager.setAdapter(mAdapter);

    }

    /**
     * Builds the header, the tab labels and the two fragments from mRole, mClassStatus and the
     * selected class.
     */
    private void initViews() {
        // Head View
        if (mRole == 3) {
            if (mClassStatus == 1) {
                mHeadView.setRightText("");
            }
            mHeadView.setTitleViewClickListener(this);
            mHeadView.setTitle(mClazzList.get(mClazzSelect).mName, R.drawable.ic_arrow_down_white);
        } else {
            mHeadView.setTitle(mClazzList.get(mClazzSelect).mName);
        }

        if (mRole == 2) {
            List<String> list = Lists.newArrayList();
            list.add(getString(R.string.home_classmate));
            list.add(getString(R.string.login_teacher));
            mSlidingTabView.setTextList(list);
        } else {
            List<String> list = Lists.newArrayList();
            list.add(getString(R.string.login_student));
            list.add(getString(R.string.login_teacher));
            mSlidingTabView.setTextList(list);
        }

        mFragmentList.clear();

        // Order and types here are relied on by the casts in getClassDetaiInfo: students at index
        // 0, teachers at 1, detail types only for role 3.
        if (mRole == 3) {
            mFragmentList.add(StudentListDetailFragment.newInstance());
            mFragmentList.add(TeacherListDetailFragment.newInstance());
        } else {
            mFragmentList.add(StudentListPreviewFragment.newInstance());
            mFragmentList.add(TeacherListPreviewFragment.newInstance());
        }

        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mCurPosition, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Forwards the swipe offset so the tab indicator follows the page; onTabItemClick drives
        // the opposite direction.
        mSlidingTabView.onViewPagerChanged(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabItemClick(int position, View view) {
        mViewPager.setCurrentItem(position, true);
    }

    @Override
    public void onLeftViewClick(TextView view) {
        super.onActivityBackPressed();
    }

    @Override
    public void onRightViewClick(TextView view) {
        // Share text is school name plus class name from its sixth character on, e.g. "ABCDEFG"
        // gives "FG"; a name shorter than five characters throws, which leaves classInfo empty.
        String classInfo = "";
        try {
            classInfo = mUser.mSchool.mName + mClazzList.get(mClazzSelect).mName.substring(5);
        } catch (StringIndexOutOfBoundsException e) {
        }
        ShareModel shareModel = UMShareHelper.getShareModel(getActivityContext(),
                mClazzList.get(mClazzSelect).mClassNumber, classInfo, mUser.mNickName);
        // Nothing is shared when the helper returns no model.
        if (shareModel != null) {
            UMShareHelper.share(shareModel);
        }
    }

    @Override
    public void onTitleViewClick(TextView view) {
        if (mClazzList != null) {
            // The popup gets the current selection and reports back through onClassListPopuShow
            // and onClassListPopuDismiss.
            SelectClazzPopupWindow.newInsatnce(getActivityContext(), mHeadView)
                    .setClassList(mClazzList, mClazzSelect).addListener(ClassManageActivity.this).show();
        }
    }

    @Override
    public void getClassDetaiInfo() {
        // Cancels the earlier request so only the latest selection's response reaches the
        // fragments; the server is queried by mClassNumber, not mId.
        if (mGetClassInfoRequest != null) {
            mGetClassInfoRequest.cancel();
        }
        String id = mClazzList.get(mClazzSelect).mClassNumber;
        Requests.add(mGetClassInfoRequest = Requests.getInstance().getClassInfoDetail(
                id, new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure both fragments get null, and then the base error handler runs
                        // with LoginActivity as its target.
                        if (mRole == 3) {
                            ((StudentListDetailFragment) mFragmentList.get(TAB_STUDENT_LIST)).initData(null);
                            ((TeacherListDetailFragment) mFragmentList.get(1)).initData(null);
                        } else {
                            ((StudentListPreviewFragment) mFragmentList.get(TAB_STUDENT_LIST)).initData(null);
                            ((TeacherListPreviewFragment) mFragmentList.get(1)).initData(null);
                        }
                        mGetClassInfoRequest.cancel();
                        mGetClassInfoRequest = null;
                        ClassManageActivity.this.onNetWorkError(error, getActivityContext(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 count as success (2 also toasts its message); any other
                        // code toasts a non-empty msg and reuses the error path, so the fragments
                        // are cleared.
                        if (code != 2 && code != 1) {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        } else {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            List<Student> stuList = Lists.newArrayList();
                            List<Teacher> teachList = Lists.newArrayList();
                            JSONArray students = response.optJSONArray("students");
                            JSONArray teachers = response.optJSONArray("teachers");
                            // A missing "students" array makes length() throw before teachers are
                            // read, so the teacher list stays empty; the exception is only
                            // printed.
                            try {
                                for (int i = 0; i < students.length(); i++) {
                                    Student stu = new Student(students.optJSONObject(i));
                                    stuList.add(stu);
                                }
                                for (int i = 0; i < teachers.length(); i++) {
                                    Teacher tach = new Teacher(teachers.optJSONObject(i));
                                    teachList.add(tach);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (saveClazzInfo) {
                                // Stage and grade are kept from the local entry, because the
                                // response fields used here do not carry them; the stored class is
                                // marked as read.
                                Clazz clazz = new Clazz(response.optString("id"), response.optString("name"),
                                        response.optString("number"), response.optString("bossId"),
                                        response.optString("schoolId"), mClazzList.get(mClazzSelect).mStage,
                                        mClazzList.get(mClazzSelect).mGrade,
                                        response.optInt("studentSize"));
                                clazz.setTeacherList(teachList);
                                clazz.setIsChangesRead(true);
                                DataController.getInstance((Application) getApplicationContext())
                                        .insertSingleClazzInfo(mUser, clazz);
                            }
                            if (mRole == 3) {
                                ((StudentListDetailFragment) mFragmentList.get(TAB_STUDENT_LIST)).initData(stuList);
                                ((TeacherListDetailFragment) mFragmentList.get(1)).initData(teachList);
                            } else {
                                ((StudentListPreviewFragment) mFragmentList.get(TAB_STUDENT_LIST)).initData(stuList);
                                ((TeacherListPreviewFragment) mFragmentList.get(1)).initData(teachList);
                            }

                            // Checked in the response, so it sees the status already updated by
                            // onClassListPopuDismiss.
                            if (ClassManageActivity.this.isBoss() && getClassStatus() == 1) {
                                mActionDeleteMenu.setVisibility(View.VISIBLE);
                            } else {
                                mActionDeleteMenu.setVisibility(View.GONE);
                            }

                            // Sends the user id as text and the selected class's mId.
                            pickUpBonusPoint(mUser.mId + "", 0, null, mClazzList.get(mClazzSelect).mId);
                        }
                    }
                }
        ));
    }

    private void getClazzList(long classID) {
        // Cancels the earlier request and replaces the loading dialog before a new fetch.
        if (mGetClazzRequest != null) {
            mGetClazzRequest.cancel();
        }
        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.data_on_loading), null, null);
        mCloudPushDialog.show();
        String id = String.valueOf(mUser.mId);
        Requests.add(mGetClazzRequest = Requests.getInstance().getUserClasses(
                mRole, id, new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error path also closes the loading dialog, so a failed fetch leaves
                        // no spinner.
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        mGetClazzRequest.cancel();
                        mGetClazzRequest = null;
                        ClassManageActivity.this.onNetWorkError(error, getActivityContext(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code != 2 && code != 1) {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        } else {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.cancel();
                            }
                            List<Clazz> clazzList = Lists.newArrayList();
                            // Role 3 reads a "classes" array; other roles read a single "class"
                            // object; parse failures are swallowed, which leaves the list empty.
                            if (mRole == 3) {
                                JSONArray classes = response.optJSONArray("classes");
                                try {
                                    for (int i = 0; i < classes.length(); i++) {
                                        Clazz clazz = new Clazz(classes.optJSONObject(i));
                                        clazzList.add(clazz);
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                JSONObject jsonObject = response.optJSONObject("class");
                                try {
                                    Clazz clazz = new Clazz(jsonObject);
                                    clazzList.add(clazz);
                                } catch (Exception e) {
                                }
                            }
                            // An empty result keeps the old list and shows a failure toast;
                            // initViews is not called.
                            if (clazzList.size() != 0) {
                                Utils.sortClazz(clazzList);
                                mClazzList.clear();
                                mClazzSelect = 0;
                                // The class whose trimmed mId equals classID is selected and the
                                // teacher tab opens; with several matches the last wins, and with
                                // none the first sorted class and the student tab are used.
                                // Example: classID 0 selects index 0 unless some class has id "0".
                                for (int i = 0; i < clazzList.size(); i++) {
                                    Clazz clazz = clazzList.get(i);
                                    if (String.valueOf(classID).trim().equals(clazz.mId.trim())) {
                                        mClazzSelect = i;
                                        mCurPosition = TAB_STUDENT_LIST + 1;
                                    }
                                    // Stage text is removed after the id comparison and only
                                    // affects the name.
                                    clazz.removeStageInClassName();
                                }
                                mClazzList.addAll(clazzList);

                                mClassStatus = mClazzList.get(mClazzSelect).mStatus;

                                initViews();
                            } else {
                                CloudToast.create(getActivityContext(),
                                        getString(R.string.get_clazz_list_failed), 3500).show();
                            }
                        }
                    }
                }
        ));
    }

    @Override
    public boolean hasStudents() {
        // Reads the student count of the local list entry, which detail loads do not update.
        return mClazzList != null && mClazzSelect < mClazzList.size() && mClazzSelect >= 0 &&
                mClazzList.get(mClazzSelect).mStudentSize > 0;
    }

    @Override
    public boolean isBoss() {
        // Compares the user id as text with the class's mBoss; only the upper bound of the index
        // is checked.
        return mClazzSelect < mClazzList.size() && String.valueOf(mUser.mId).equals(mClazzList.get(mClazzSelect).mBoss);
    }

    @Override
    public void onInvitaton() {
        // Invitation uses the same share flow as the header's right view.
        onRightViewClick(null);
    }

    @Override
    public Clazz getSelectClazz() {
        // No bounds check: throws while the list is still empty, e.g. before getClazzList returns.
        return mClazzList.get(mClazzSelect);
    }

    @Override
    public User getCurrentUser() {
        return mUser;
    }

    @Override
    public void setUnCheckTeacher(int count) {
        // Any nonzero count, including a negative one, shows the teacher tab tip.
        if (count != 0) {
            mSlidingTabView.setTeacherTips(true);
        } else {
            mSlidingTabView.setTeacherTips(false);
        }
    }

    @Override
    public int getClassStatus() {
        return mClassStatus;
    }

    @Override
    public void onRefresh() {
        // Pull to refresh reloads the member lists of the selected class.
        getClassDetaiInfo();
    }

    @Override
    public void onClassListPopuShow() {
        // Flips the title arrow up while the picker is open.
        if (mClazzList != null && mClazzSelect < mClazzList.size() && mClazzSelect >= 0) {
            mHeadView.setTitle(mClazzList.get(mClazzSelect).mName, R.drawable.ic_arrow_up_white);
        }
    }

    @Override
    public void onClassListPopuDismiss(int position) {
        // Out-of-range positions are ignored; picking the class that is already selected updates
        // the header without reloading.
        if (mClazzList != null && position < mClazzList.size() && position >= 0) {
            if (mClazzSelect != position) {
                mClazzSelect = position;
                getClassDetaiInfo();
            }
            // Updated after the reload starts, but before its response can arrive on this thread,
            // so the delete check in the response uses the new status.
            mClassStatus = mClazzList.get(mClazzSelect).mStatus;
            if (mClassStatus == 1) {
                mHeadView.setRightText("");
            }
            mHeadView.setTitle(mClazzList.get(mClazzSelect).mName, R.drawable.ic_arrow_down_white);
        }
    }

    private void onDeleteData() {
        // Dismisses an earlier password dialog so only one is open.
        if (mCloudResetPwdDialog != null) {
            mCloudResetPwdDialog.dismiss();
        }

        String title = getString(R.string.confirm_to_delete_data);
        mCloudResetPwdDialog = new CloudResetPwdDialog(getActivityContext(),
                CloudDialog.ButtonStyle.OK_CANCEL, title, new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
                String password = mCloudResetPwdDialog.getPwd();
                // A null or empty password shows a hint and sends no request.
                if (password != null && !password.equals("")) {
                    deleteDate(password);
                } else {
                    CloudToast.create(getActivityContext(), getString(R.string.class_manger_tip_nopwd), 2000).show();
                }
            }

            @Override
            public void negativeClicked() {

            }
        });
        mCloudResetPwdDialog.show();
    }

    private void deleteDate(String pwd) {
        // Same pattern as the other requests: cancel the old one, then show a loading dialog owned
        // by this call.
        if (mDeleteDataRequest != null) {
            mDeleteDataRequest.cancel();
        }

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE,
                null, getString(R.string.on_deleting), null, null);
        mCloudPushDialog.show();

        // Sends the user id as text, the selected class's mId and the password.
        Requests.add(mDeleteDataRequest = Requests.getInstance().alwaysDeleteClassData("" + getCurrentUser().mId,
                getSelectClazz().mId, pwd, new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        mDeleteDataRequest.cancel();
                        mDeleteDataRequest = null;
                        ClassManageActivity.this.onNetWorkError(error, getActivityContext(), LoginActivity.class);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code != 2 && code != 1) {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            onErrorResponse(null);
                        } else {
                            // On success shows the server message for code 2, closes the loading
                            // dialog, confirms the deletion and leaves the screen.
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.cancel();
                            }

                            CloudToast.create(getActivityContext(),
                                    getString(R.string.delete_class_success), 2000).show();
                            onActivityBackPressed();
                        }
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Only the delete action is routed here; other views are ignored.
        if (v == mActionDeleteMenu) {
            onDeleteData();
        }
    }
}
