/*
 * Hosts the main tabbed screen and acts as the callback target for many fragments, keeping the
 * current User in step with the users content provider. MainPagerAdapter builds a role-dependent
 * set of pages and tabs. A ContentObserver on the users URI starts LoadUserInfoTask on each
 * change, and a successful load reruns onResume, which refreshes the pages and restores the tab
 * index saved in preferences. Side screens are pushed over the pager as fragments added to
 * R.id.tab_pager and put on the back stack. Switching user runs switchUser, then onLoginSuccess,
 * then SaveUserTask, which rewrites the stored user row and restarts this activity with the new
 * user, while executeExit deletes the row and opens the login screen. Each Request or task field
 * is cancelled before a new one of the same kind is started.
 */
package com.zendeza.cloud.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Children;
import com.zendeza.cloud.model.Subject;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.fragment.LearningFragment;
import com.zendeza.cloud.ui.fragment.ProfileFragment;
import com.zendeza.cloud.ui.fragment.StudentWrongNoteFragment;
import com.zendeza.cloud.ui.prepare.AssignPrepareActivity;
import com.zendeza.cloud.ui.prepare.PrepareListFragment;
import com.zendeza.cloud.util.CloudToastManager;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CheckedTabView;
import com.zendeza.cloud.view.CloudDialog;
import com.zendeza.cloud.view.CloudResetPwdDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.cloud.view.HomeworkPreviewViewPager;
import com.zendeza.common.content.TrackAsyncTask;
import com.zendeza.common.log.LogTag;
import com.zendeza.common.util.Lists;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends CloudActivity implements TabViewPager.TabListener, ClassFragment.Callback, View.OnClickListener, ChildrenFragment.Callback,
        HomeworkStudentReportFragment.Callback, HomeworkTeacherReportFragment.Callback, HomeFragment.Callback,
        StudentWrongNoteFragment.Callback, ChildrenSpaceFragment.Callback, EvaluationFragment.Callback,
        LearningFragment.Callback, TeaMySpaceFragment.Callback, PrepareListFragment.Callback, ProfileFragment.Callback,
        ModifyPwdFragment.Callback
{
    /**
     * Log tag, also used as the back stack entry name for every fragment pushed over the pager.
     */
    public static final String TAG = LogTag.makeLogTag("MainActivity");

    /**
     * Page and tab count for roles 2 and 3, and also the fallback that getCount and getTabCount
     * return for any role they do not list.
     */
    public static final int TAB_COUNT_TEA_OR_STU = 4;
    /**
     * Page and tab count for role 5 only.
     */
    public static final int TAB_COUNT_PAR = 3;
    /**
     * Not a page count: for role 3 it is the tab bar's weight sum and the divisor for each tab's
     * width, so four tabs each take a fifth of the width and one fifth is left empty after tab 1.
     */
    public static final int TAB_COUNT_STU = 5;
    /**
     * Role that getRole returns when there is no user or the user's role is 0; being 3, a missing
     * user gets the four-page layout and the visible float view.
     */
    public static final int DEFAULT_ROLE = 3;

    /**
     * Preferences key for the last selected pager index; onTabSelected writes it, onCreate and a
     * successful exit reset it to the home index, and onResume reads it back.
     */
    public static final String EXTRA_ARGS_SWAP_POSITION = "extra-args-swap-position";
    /**
     * Intent extra that carries the Parcelable User into this activity, into AssignmentsActivity
     * and into the restarted MainActivity after a user switch.
     */
    public static final String EXTRA_ARGS_USER = "extra-args-user";
    public static final String EXTRA_ARGS_STUDENT_ID = "extra-args-student-id";
    public static final String CURRENTITEM = "currentItem";
    public static final String COLLECTION_COUNT = "collectionCount";
    public static final String ISREADONLY = "isReadOnly";
    public static final String ISCOLLECTION = "isCollection";

    /**
     * Index of the first page; the default and reset value for the saved tab position.
     */
    public static final int EXTRA_ARGS_HOME_POSITION = 0;
    public static final int EXTRA_ARGS_CLASS_POSITION = 1;
    public static final int EXTRA_ARGS_REPORT_POSITION = 2;
    /**
     * Evaluates to 2, one past the class position.
     */
    public static final int EXTRA_ARGS_STUDENT_CLASS_POSITION = EXTRA_ARGS_CLASS_POSITION+1;
    /**
     * Index 3, which is the last page for roles 2 and 3 in getItem.
     */
    public static final int EXTRA_ARGS_PROFILE_POSITION = 3;

    public static final int STU_EXTRA_ARGS_SELFSTUDY_POSITION = 2;
    public static final int STU_EXTRA_ARGS_REPORT_POSITION = 3;
    public static final int STU_EXTRA_ARGS_PROFILE_POSITION = 4;

    public static final String KEY_FIRST_INPUT_ARITHMETIC = "first_input_arithmetic";

    /**
     * Milliseconds used both as the toast duration and as the window in which a second back press
     * exits; several other toasts reuse it as their duration.
     */
    public static final int EXIT_DELAY_MILLIS = 2000;

    /**
     * Public so that fragments can reach the pager; onResume and onTabSelected read and set its
     * current item.
     */
    public TabViewPager mTabViewPager;
    private MainPagerAdapter mTabViewAdapter;
    /**
     * Set by fragments through setHomeworkCount and read back through getHomeWorkCount; the
     * activity itself only stores it.
     */
    public int homeWorkCount = 0;

    /**
     * When false, onBackPressed skips the two-press confirmation and exits on the first press;
     * fragments change it through setEnableDoubleBackExit.
     */
    private boolean enableDoubleBackExit = true;
    /**
     * loader current user info
     */
    private LoadUserInfoTask mLoadUserInfoTask;
    /**
     * Registered in onCreate, then unregistered and cleared in onDestroy.
     */
    private UserContentObserver mUserContentObserver;
    private SaveUserTask mSaveUserTask;
    private UpdateUserTask mUpdateUserTask;
    private ExitTask mExitTask;
    /**
     * check in info.
     */
    private Request mCheckInRequest;

    /**
     * True only during the EXIT_DELAY_MILLIS window after a first back press; a second press
     * inside the window lets the activity finish.
     */
    private boolean mExitConfirm;
    private String mReportSubjectId;
    /**
     * Child id stored and returned for fragments through setSelectChildID and getSelectChildID;
     * nothing else here reads it.
     */
    private String mSelectedChildID;
    private String mReportTerm;
    /**
     * Children string copied from the user in setUser and updateUser, or set directly by
     * setChildren; updateUserInfo puts it into the rebuilt User.
     */
    private String mChildren;
    private CloudResetPwdDialog mCloudPwdDialog;
    /**
     * Mobile number cached from the user; getMobile re-reads it from mUser on each call, and
     * updateUserInfo puts it into the rebuilt User.
     */
    private String mMobile;
    @Override
    public void setHomeworkCount(int homeworkCount) {
        this.homeWorkCount = homeworkCount;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_activity_main);

        // The observer watches the users URI and its descendants. Calling onChange right away
        // starts the first load without waiting for a change. Both calls share one try block, so
        // if registration throws, the first load is skipped as well and the error is swallowed.
        mUserContentObserver = new UserContentObserver();
        try
        {
            getActivityContext().getContentResolver().registerContentObserver(CloudContact.Users.CONTENT_URI, true, mUserContentObserver);
            mUserContentObserver.onChange(true);
        }
        catch (Exception ignore)
        {

        }

        // The user comes from the launching intent and is null when the extra is absent;
        // refreshUser runs right after, before any role-based setup reads getRole.
        mUser = getIntent().getParcelableExtra(EXTRA_ARGS_USER);
        refreshUser();

        TabHostView tabHostView = findView(R.id.tabs);

        // With a weight sum of 5 and only four tabs added, the margin set in getTabView leaves one
        // empty fifth between tabs 1 and 2 for role 3.
        if (getRole() == 3)
        {
            tabHostView.setWeightSum(TAB_COUNT_STU);
        }

        View floatView = findView(R.id.float_view);
        // The float view is visible and clickable only for role 3; onClick then opens assignments
        // or shows the no-class dialog.
        if (getRole() == 3)
        {
            floatView.setVisibility(View.VISIBLE);
            floatView.setOnClickListener(this);
        }
        else
        {
            floatView.setVisibility(View.GONE);
        }

        mTabViewPager = findView(R.id.tab_pager);
        mTabViewAdapter = new MainPagerAdapter();
        mTabViewPager.setPagerAdapter(mTabViewAdapter);
        mTabViewPager.setTabListener(this);

        final HomeworkPreviewViewPager pager = findView(R.id.pager);
        // When Utils.permissionCheck with these arguments returns true, swiping is turned off on
        // the R.id.pager view.
        if (Utils.permissionCheck(this, mUser, 1, false))
            pager.setScrollable(false);

        // Resets the saved tab so that a fresh launch opens on the home page; onResume reads this
        // value right after onCreate.
        getPreferences().edit().putInt(EXTRA_ARGS_SWAP_POSITION, EXTRA_ARGS_HOME_POSITION).apply();


        // Runs the parent-password check once with no error tip; when the dialog is not needed,
        // this only records the current role in preferences.
        onCheckUserPwd(null);
        if (mUser != null)
        {
            // Check-in is sent only when a user is present, with its id as a decimal string.
            userCheckIn(mUser.mId + "");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The page count depends on getRole, so notifying first lets the pager rebuild its pages
        // for the current role before the saved index is applied. LoadUserInfoTask and
        // UpdateUserTask also call onResume directly, so this body runs outside the lifecycle too.
        mTabViewAdapter.notifyDataSetChanged();
        // Calls both the listener method and setCurrentItem so that the checked tab and the
        // visible page agree on the saved index.
        int swapPosition = getPreferences().getInt(EXTRA_ARGS_SWAP_POSITION, EXTRA_ARGS_HOME_POSITION);
        mTabViewPager.onPageSelected(swapPosition);

        mTabViewPager.getViewPager().setCurrentItem(swapPosition);

        // 刷新
        refreshUser();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancels any pending password check and user switch when the activity leaves the
        // foreground; the fields keep their references.
        if (mLoginRequest != null)
        {
            mLoginRequest.cancel();
        }
        if (mSwitchUserRequest != null)
        {
            mSwitchUserRequest.cancel();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The observer is unregistered before the load task is cancelled, so no new load can be
        // started by a change after this point.
        if (mUserContentObserver != null)
        {
            getContentResolver().unregisterContentObserver(mUserContentObserver);
            mUserContentObserver = null;
        }

        if (mLoadUserInfoTask != null)
        {
            mLoadUserInfoTask.cancel(true);
            mLoadUserInfoTask = null;
        }

        // The check-in request is cancelled but its field is not cleared.
        if (mCheckInRequest != null)
        {
            mCheckInRequest.cancel();
        }
    }

    @Override
    public boolean onActivityBackPressed()
    {
        // With fragments on the back stack, back is left to the base implementation; with none,
        // the double-press exit logic runs and the event is reported as handled.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0)
        {
            return super.onActivityBackPressed();
        } else
        {
            onBackPressed();
            return true;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The first press, or any press after the window has expired, shows the tip and arms
        // mExitConfirm, and a posted runnable disarms it after EXIT_DELAY_MILLIS. Example: presses
        // at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms only show the tip a second
        // time.
        if (!mExitConfirm && enableDoubleBackExit)
        {
            mExitConfirm = true;
            CloudToast.create(getActivityContext(), getString(R.string.exit_confirm_tips), EXIT_DELAY_MILLIS).show();

            mUiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mExitConfirm = false;
                }
            }, EXIT_DELAY_MILLIS);
        } else
        {
            // 退出时取消掉所有的toast
            CloudToastManager.getInstance().cancelAllCloudToasts();
            // Toasts are cancelled first so that none stay on screen after the activity leaves.
            super.onBackPressed();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Implementation of TabViewPager.TabListener
    // -------------------------------------------------------------------------------------------
    @Override
    public void onTabSelected(TabHostView.TabView tab)
    {
        if (tab != null)
        {
            // The tab view must implement Checkable, or the cast throws. The index saved is the
            // pager's current item, not an index read from the tab itself.
            Checkable checkable = ((Checkable) tab.getView());
            checkable.setChecked(true);
            getPreferences().edit().putInt(EXTRA_ARGS_SWAP_POSITION, mTabViewPager.getViewPager().getCurrentItem()).apply();
        }
    }

    @Override
    public void onTabUnselected(TabHostView.TabView tab)
    {
        if (tab != null)
        {
            Checkable checkable = ((Checkable) tab.getView());
            checkable.setChecked(false);
        }
    }

    @Override
    public void onTabReselected(TabHostView.TabView tab)
    {

    }

    /**
     * Report subject and term are held here so that the report fragments can share a filter
     * through their callbacks; the activity only stores them.
     */
    @Override
    public void setReportSubjectId(String subjectId)
    {
        mReportSubjectId = subjectId;
    }

    @Override
    public String getReportSubjectId()
    {
        return mReportSubjectId;
    }

    @Override
    public void setReportTerm(String term)
    {
        mReportTerm = term;
    }

    @Override
    public String getReportTerm()
    {
        return mReportTerm;
    }

    @Override
    public User getCurrentUser()
    {
        // Falls back to refreshUser when no user is held; the result can still be null if none is
        // found.
        if (mUser == null)
        {
            refreshUser();
        }
        return mUser;
    }

    @Override
    public void showStudentWrongNoteFragment(HomeworkStudentReportFragment homeworkStudentReportFragment)
    {
        // Hides the caller, then reuses the fragment found by its tag or adds a new one with slide
        // animations on top of tab_pager. Only the add path pushes a back stack entry; an existing
        // fragment is shown if hidden and told onFragmentResume.
        hide(homeworkStudentReportFragment);
        FragmentTransaction fragmentTranstion = getSupportFragmentTransaction();
        StudentWrongNoteFragment wrongNoteFragment = (StudentWrongNoteFragment) findFragment("StudentWrongNoteFragment");
        if (wrongNoteFragment == null)
        {
            wrongNoteFragment = StudentWrongNoteFragment.newInstance();
            fragmentTranstion.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.tab_pager, wrongNoteFragment, "StudentWrongNoteFragment").addToBackStack(TAG);
        } else
        {
            if (wrongNoteFragment.isHidden())
            {
                fragmentTranstion.show(wrongNoteFragment);
            }
            wrongNoteFragment.onFragmentResume();
        }
        fragmentTranstion.commit();
    }

    @Override
    public void showClazzFragment(TeaMySpaceFragment fragment) {
        hide(fragment);
        FragmentTransaction fragmentTranstion = getSupportFragmentTransaction();
        // The tag "CreateOrInFragment" is shared with the ProfileFragment overload, so either
        // caller reuses the same ClassFragment instance.
        ClassFragment classFragment = (ClassFragment) findFragment("CreateOrInFragment");
        if (classFragment == null)
        {
            classFragment = ClassFragment.newInstance();
            classFragment.setIsFromMainPage(true);
            fragmentTranstion.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.tab_pager, classFragment, "CreateOrInFragment").addToBackStack(TAG);
        } else
        {
            if (classFragment.isHidden())
            {
                fragmentTranstion.show(classFragment);
            }
            classFragment.onFragmentResume();
        }
        fragmentTranstion.commit();
    }

    /**
     * Same flow as the TeaMySpaceFragment overload; the only difference is which fragment is
     * hidden first.
     */
    @Override
    public void showClazzFragment(ProfileFragment fragment) {
        hide(fragment);
        FragmentTransaction fragmentTranstion = getSupportFragmentTransaction();
        ClassFragment classFragment = (ClassFragment) findFragment("CreateOrInFragment");
        if (classFragment == null)
        {
            classFragment = ClassFragment.newInstance();
            classFragment.setIsFromMainPage(true);
            fragmentTranstion.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.tab_pager, classFragment, "CreateOrInFragment").addToBackStack(TAG);
        } else
        {
            if (classFragment.isHidden())
            {
                fragmentTranstion.show(classFragment);
            }
            classFragment.onFragmentResume();
        }
        fragmentTranstion.commit();
    }

    @Override
    public void executeExit(long uid)
    {
        // A pending exit task is cancelled before a new one starts, so only the latest uid is
        // deleted.
        if (mExitTask != null)
        {
            mExitTask.cancel(true);
        }
        mExitTask = new ExitTask();
        mExitTask.executeParallel(uid);
    }

    /**
     * show all evaluation
     */
    @Override
    public void showEvaluationFragment(TeaMySpaceFragment fragment)
    {
        hide(fragment);
        FragmentTransaction fragmentTranstion = getSupportFragmentTransaction();
        // The tag "EvaluationActivity" is shared with the ProfileFragment overload, so both reuse
        // one EvaluationFragment.
        EvaluationFragment evaluationFragment = (EvaluationFragment) findFragment("EvaluationActivity");
        if (evaluationFragment == null) {
            evaluationFragment = EvaluationFragment.newInstance();
            evaluationFragment.setIsFromMainPage(true);
            fragmentTranstion.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.tab_pager, evaluationFragment, "EvaluationActivity").addToBackStack(TAG);
        }
        else {
            if (evaluationFragment.isHidden())
            {
                fragmentTranstion.show(evaluationFragment);
            }
            evaluationFragment.onFragmentResume();
        }
        fragmentTranstion.commit();
    }

    @Override
    public void setClazz(String clazz) {
        // Writes straight into the held user object, so mUser must be non-null here.
        mUser.mClazz = clazz;
    }

    @Override
    public void setUnCheckClazzSize(int unCheckClazzSize)
    {
        try {
            // Only role 3 shows the badge, on the tab at child index 1: a size of 0 clears it, and
            // any other value, negative included, shows it. Any exception, such as a missing child
            // or one that is not a CheckedTabView, is printed and ignored.
            if (getRole() == 3) {
                CheckedTabView tabView = (CheckedTabView)mTabViewPager.getTabHostView().getChildAt(1);
                if(unCheckClazzSize == 0){
                    tabView.setTips(false);
                }
                else {
                    tabView.setTips(true);
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public String getNickName() {
        return mUser.mNickName;
    }

    @Override
    public int getHomeWorkCount() {
        return homeWorkCount;
    }

    @Override
    public boolean hasClasses (){
        // mClazz is a comma-separated list, and the result is true as soon as one entry differs
        // from "0". Examples: "0,0" gives false, "0,12" gives true, and "," splits into an empty
        // array and gives false.
        if (mUser != null && mUser.mClazz != null && !TextUtils.isEmpty(mUser.mClazz))
        {
            String[] clzArray = mUser.mClazz.split(",");
            if (clzArray.length > 0)
            {
                for (String clz : clzArray)
                {
                    if (!"0".equals(clz))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------------------------
    // Implementation of LoadUserInfoTask
    // -------------------------------------------------------------------------------------------
    class LoadUserInfoTask extends TrackAsyncTask<Void, Void, User>
    {

        @Override
        protected User doInBackground(Void... params)
        {
            // Queries the whole users table with no selection and builds a User from the first row
            // only; returns null when the cursor is null or empty.
            User user = null;
            final Context context = getActivityContext();
            Cursor c = context.getContentResolver().query(CloudContact.Users.CONTENT_URI, null, null, null, null);

            if (c != null)
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    user = new User(c);
                }
                c.close();
            }

            return user;
        }

        @Override
        protected void onSuccess(User user)
        {
            super.onSuccess(user);

            // The loaded user is not stored here; a non-null result only triggers the refresh in
            // onResume, which calls refreshUser.
            if (user != null)
            {
                onResume();
            }
        }
    }

    class UserContentObserver extends ContentObserver
    {
        public UserContentObserver()
        {
            // With a null Handler, onChange is not posted to the main thread but runs on the
            // thread that delivers the notification.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);

            // Each change cancels the pending load and starts a fresh one, so a burst of changes
            // leads to loads whose results, except the last, are dropped.
            if (mLoadUserInfoTask != null)
            {
                mLoadUserInfoTask.cancel(true);
            }
            mLoadUserInfoTask = new LoadUserInfoTask();
            mLoadUserInfoTask.executeParallel();
        }
    }
    /**
     * {@link View.OnClickListener}
     * 有班级时打开布置作业页面, 否则提示没有班级
     *
     * @param v
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.float_view)
        {
            // No user, an empty class string or a class string exactly "0" shows the no-class
            // dialog. Unlike hasClasses, a list such as "0,0" counts as having classes here and
            // opens AssignmentsActivity.
            if(mUser == null || TextUtils.isEmpty(mUser.mClazz) || "0".equals(mUser.mClazz)) {
                showDialog();
            }
            else {
                Intent intent = new Intent(this, AssignmentsActivity.class)
                        .putExtra(EXTRA_ARGS_USER,mUser);
                startActivity(intent);
            }

        }
    }

    private void showDialog(){
        // A single confirm-style button whose listener bodies are empty; the dialog simply closes.
        CloudDialog dialog = new CloudDialog(getActivityContext(),CloudDialog.ButtonStyle.TITLE,getString(R.string.class_no_class_tip),null,getString(R.string.sure),new CloudDialog.OnButtonClickListener() {
            @Override
            public void positiveClicked() {
            }

            @Override
            public void negativeClicked() {
            }
        });
        // Tapping outside cancels the dialog, and the cancel listener dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * @param fromCreate 是否从创建班级入口进入的
     */
    private void createOrJoin(int fromCreate)
    {
        // Passes fromCreate under "extra-args-from" and the user under the same key as
        // EXTRA_ARGS_USER.
        Intent intent = new Intent(getActivityContext(), ClassActivity.class);
        intent.putExtra("extra-args-from", fromCreate);
        intent.putExtra("extra-args-user", mUser);
        startActivity(intent);
    }

    /**
     * Expects two parameters: the old user at index 0 and the new user at index 1. It deletes the
     * old user's row, then updates the new user's row if one exists or inserts it otherwise, and
     * returns the new user paired with whether the write took effect.
     */
    class SaveUserTask extends TrackAsyncTask<User, Void, Pair<User, Boolean>> {

        @Override
        protected Pair<User, Boolean> doInBackground(User... params) {
            User oldUser = params[0];
            User newUser = params[1];


            // Deleting first means that when the old and new ids are equal, the row is already
            // gone and the insert branch runs.
            getActivityContext().getContentResolver().delete(CloudContact.Users.CONTENT_URI, "id=?", new String[]{oldUser.mId + ""});

            boolean hasInserted;
            String where = "id=? ";
            Cursor cursor = getActivityContext().getContentResolver().query(CloudContact.Users.CONTENT_URI, null,
                    where, new String[]{newUser.mId + ""}, null);
            // The cursor is closed on both branches before any write is made.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                hasInserted = getActivityContext().getContentResolver().update(CloudContact.Users.CONTENT_URI,
                        newUser.contentValues(), where, new String[]{newUser.mId + ""}) >= 1;

            } else {

                if (cursor != null) cursor.close();
                Uri uri = getActivityContext().getContentResolver().insert(CloudContact.Users.CONTENT_URI,
                        newUser.contentValues());
                hasInserted = uri != null;

            }


            return new Pair<User, Boolean>(newUser, hasInserted);
        }

        @Override
        protected void onSuccess(Pair<User, Boolean> result) {

            // The progress dialog from switchUser is closed and success is announced even when the
            // database write failed; a failure is only logged.
            if (mCloudPushDialog != null) {
                mCloudPushDialog.cancel();
            }
            CloudToast.create(getActivityContext(), getString(R.string.switch_user_success), 2000).show();

            final User user = result.first;
            final Boolean isInsert = result.second;
            if (!isInsert) {
                Log.d(TAG, "failed insert user into db.");
            }

            saveUserRoleInPre(user);

            // Finishing and starting a new MainActivity with the user in the intent rebuilds the
            // pages and tabs for the new role from scratch.
            MainActivity.this.finish();
            Intent intent = new Intent(getActivityContext(), MainActivity.class)
                    .putExtra(MainActivity.EXTRA_ARGS_USER, user);
            MainActivity.this.startActivity(intent);
        }
    }

    /**
     * Writes the snapshot in mNewUser into the row with its id and returns it only when at least
     * one row changed. Success triggers onResume; mUser itself is not replaced here.
     */
    class UpdateUserTask extends TrackAsyncTask<Void, Void, User> {

        @Override
        protected User doInBackground(Void... params) {
            User user = null;
            if (mNewUser != null) {
                int row = getActivityContext().getContentResolver().update(CloudContact.Users.CONTENT_URI, mNewUser.contentValues(), "id=? ", new String[]{mNewUser.mId + ""});
                if (row > 0) {
                    user = mNewUser;
                }
            }

            return user;
        }

        @Override
        protected void onSuccess(User user) {
            super.onSuccess(user);
            if (user != null) {
                onResume();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the field so that updateUserInfo does not try to cancel a task that has
            // already been cancelled.
            mUpdateUserTask = null;
        }
    }
    /**
     * Update user info with bind children info.
     */
    private User mNewUser;

    private void updateUserInfo() {
        if (mUpdateUserTask != null) {
            mUpdateUserTask.cancel(true);
        }

        // The snapshot read by UpdateUserTask copies every field from mUser except mobile and
        // children, which come from mMobile and mChildren. mUser must be non-null, and the
        // argument order must match the User constructor.
        mNewUser = new User(
                mUser.mId, mUser.mRole, mUser.mProvince, mUser.mCity, mUser.mDistrict,
                mUser.mAreaCode, mUser.mSchool, mUser.mClazz, mUser.mAvatar, mUser.mGender,
                mMobile,
                mUser.mUserName, mUser.mNickName, mChildren, mUser.mSubject,mUser.mStage,
                mUser.mNickNameUpdTime, mUser.mKeypadId);

        mUpdateUserTask = new UpdateUserTask();
        mUpdateUserTask.executeParallel();
    }

    @Override
    public void showPrepareActivity(PrepareListFragment prepareListFragment) {
        // Starts the prepare screen with no extras; the calling fragment is not hidden.
        Intent intent = new Intent(this, AssignPrepareActivity.class);
        startActivity(intent);
    }

    @Override
    public void setUser(User user)
    {
        mUser = user;
        // Children and mobile are cleared or copied together with the user, so a null user is
        // accepted here, unlike in updateUser.
        mChildren = mUser != null ? mUser.mChildren : null;
        mMobile = mUser != null ? mUser.mMobile : null;
    }

    @Override
    public String getMobile()
    {
        // Re-reads the mobile from mUser on each call, so the cached field follows the current
        // user.
        mMobile = mUser != null ? mUser.mMobile : null;
        return mMobile;
    }

    @Override
    public long getUserID() {
        // mUser must be non-null here.
        return mUser.mId;
    }

    @Override
    public void setSubjectName(String subjectname) {
        // subjectName is written only here; no shown code reads it.
        subjectName = subjectname;
    }

    @Override
    public String getSelectChildID()
    {
        return mSelectedChildID;
    }

    @Override
    public void setSelectChildID(String childID)
    {
        mSelectedChildID = childID;
    }

    /**
     * 限制返回键
     */
    @Override
    public void setEnableDoubleBackExit(boolean enable) {
        this.enableDoubleBackExit = enable;
    }

    /**
     * These sign-in callbacks are empty in this activity, and isRegisterNewUser always reports
     * false.
     */
    @Override
    public boolean isRegisterNewUser() {
        return false;
    }

    @Override
    public void startSigInRequest(LoginActivity.SignInListener signInListener) {
    }

    @Override
    public void cancelSignInRequest() {

    }

    @Override
    public void setChildren(String children)
    {
        // users表数据更新后会再次走到 onResume里面,刷新视图.
        mChildren = children;
        updateUserInfo();
    }

    @Override
    public void signInSuccess(ChildrenFragment childrenFragment) {

    }

    @Override
    public void updateUser(User user)
    {

        // The user must be non-null; its children and mobile are cached, then persisted through
        // updateUserInfo, and the change then reaches onResume.
        mUser = user;
        mChildren = mUser.mChildren;
        mMobile = mUser.mMobile;

        updateUserInfo();
    }

    @Override
    public void showChildrenFragment(ChildrenSpaceFragment user)
    {
        // Unlike the other pushed screens, ChildrenFragment is added without custom animations and
        // is created with the home position as its argument.
        hide(user);
        FragmentTransaction fragmentTranstion = getSupportFragmentTransaction();
        ChildrenFragment childrenFragment = (ChildrenFragment) findFragment("ChildrenFragment");
        if (childrenFragment == null)
        {
            childrenFragment = ChildrenFragment.newInstance(EXTRA_ARGS_HOME_POSITION);
            fragmentTranstion.add(R.id.tab_pager, childrenFragment, "ChildrenFragment").addToBackStack(TAG);
        } else
        {
            if (childrenFragment.isHidden())
            {
                fragmentTranstion.show(childrenFragment);
            }
            childrenFragment.onFragmentResume();
        }
        fragmentTranstion.commit();
    }

    @Override
    public void showChildrenFragment(ProfileFragment user)
    {
        hide(user);
        FragmentTransaction fragmentTranstion = getSupportFragmentTransaction();
        ChildrenFragment childrenFragment = (ChildrenFragment) findFragment("ChildrenFragment");
        if (childrenFragment == null)
        {
            childrenFragment = ChildrenFragment.newInstance(EXTRA_ARGS_HOME_POSITION);
            fragmentTranstion.add(R.id.tab_pager, childrenFragment, "ChildrenFragment").addToBackStack(TAG);
        } else
        {
            if (childrenFragment.isHidden())
            {
                fragmentTranstion.show(childrenFragment);
            }
            childrenFragment.onFragmentResume();
        }
        fragmentTranstion.commit();
    }

    @Override
    public int getRole() {
        // A role of 0 is treated like no user and falls back to DEFAULT_ROLE.
        return mUser != null && mUser.mRole != 0 ? mUser.mRole : DEFAULT_ROLE;
    }

    public void requestCheckParentPwd(final String account, final String password)
    {
        if (mLoginRequest != null)
        {
            mLoginRequest.cancel();
        }

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }

        // A message-style dialog stays up while the request runs; both response paths cancel it.
        String title = getString(R.string.on_checking_parent_pwd);
        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, title, null, null);
        mCloudPushDialog.show();

        // The password is encrypted with Utils.encryptPwd before it is sent, and the request is
        // queued at the end of this method.
        mLoginRequest = Requests.getInstance().loginRequest(account, Utils.encryptPwd(password),
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        String msg = getString(R.string.network_error);
                        CloudToast.create(getActivityContext(), msg, EXIT_DELAY_MILLIS).show();
                        mLoginRequest = null;
                        // On a network error the password dialog is opened again with the network
                        // message as its tip, so the user cannot get past it without a successful
                        // check.
                        onCheckUserPwd(msg);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }

                        int code = response.optInt("code");
                        // Codes 1 and 2 both count as success. Saving the current role makes the
                        // dialog condition false from then on. Example: with mUser role 5, the
                        // saved role becomes 5, and onCheckUserPwd no longer matches saved role 2.
                        if (code == 1 || code == 2) {
                            CloudToast.create(getActivityContext(), getString(R.string.check_parent_pwd_success), EXIT_DELAY_MILLIS).show();

                            // Login success, check pwd success.
                            saveUserRoleInPre(mUser);
                        }
                        else {
                            String tips = getString(R.string.error_account_and_password);
                            // A non-empty server message replaces the default wrong-password text,
                            // both in the toast and in the reopened dialog.
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg))
                                tips = msg;

                            CloudToast.create(getActivityContext(), tips, 3500).show();
                            if (mCloudPushDialog != null) {
                                mCloudPushDialog.cancel();
                            }
                            onCheckUserPwd(tips);
                        }

                    }
                });
        Requests.add(mLoginRequest);
    }

    private Request mSwitchUserRequest;

    /**
     * 切换用户, 成功后保存用户并重新打开主页面
     */
    public void switchUser(final String fromUid, final String encryptNewPwd, final String toUid, final String encryptToPwd)
    {
        // Only one switch request is pending at a time; a new call cancels the old one and
        // replaces its progress dialog.
        if (mSwitchUserRequest != null)
        {
            mSwitchUserRequest.cancel();
        }

        if (mCloudPushDialog != null) {
            mCloudPushDialog.cancel();
        }

        mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, getString(R.string.on_switching_user), null, null);
        mCloudPushDialog.show();

        mSwitchUserRequest = Requests.getInstance().switchUserRequest(fromUid, encryptNewPwd, toUid, encryptToPwd,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCloudPushDialog != null) {
                            mCloudPushDialog.cancel();
                        }
                        CloudToast.create(getActivityContext(), getString(R.string.switch_user_failed_network_error), EXIT_DELAY_MILLIS).show();

                        mSwitchUserRequest = null;
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        // Codes 1 and 2 both count as success, and code 2 also shows the server's
                        // message.
                        if (code == 1 || code == 2) {
                            if (code == 2) {
                                String msg = response.optString("msg");
                                CloudToast.create(getActivityContext(), msg, EXIT_DELAY_MILLIS).show();
                            }

                            // A non-empty new password records in preferences that the parent
                            // account has a password.
                            if (!TextUtils.isEmpty(encryptNewPwd))
                                getPreferences().edit().putBoolean("args-parent-has-password", true).apply();

                            User user = new User(response.optJSONObject("user"));
                            user.mSubject = response.optString("subject");
                            // For role 3 the "classes" array is joined with commas into mClazz.
                            // Example: ["5","7"] becomes "5,7", and an empty array leaves the
                            // builder empty and sets mClazz to "".
                            if (user.mRole == 3) {
                                JSONArray arr = response.optJSONArray("classes");
                                if (arr!= null) {
                                    try {
                                        if (!arr.toString().equals("")) {
                                            StringBuilder sb = new StringBuilder();
                                            for (int i = 0; i < arr.length(); i++) {
                                                if (i == arr.length() - 1) {
                                                    sb.append(arr.optString(i));
                                                } else {
                                                    sb.append(arr.optString(i)).append(",");
                                                }
                                            }
                                            user.mClazz = sb.toString();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }

                            try {
                                // A fromUid that is not numeric leaves mFromUid unchanged and only
                                // prints the exception.
                                user.mFromUid = Long.valueOf(fromUid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            MainActivity.this.onLoginSuccess(user);
                        }
                        else {
                            String msg = response.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                            // Failure reuses the error path: it closes the dialog, shows the
                            // network-error toast after any server message, and clears the request
                            // field.
                            onErrorResponse(null);
                        }

                    }
                });
        Requests.add(mSwitchUserRequest);
    }

    private void onLoginSuccess(User user)
    {
        // A pending save is cancelled, then the current user is passed as the old row to delete
        // and the switched-to user as the new row to write.
        if (mSaveUserTask != null)
        {
            mSaveUserTask.cancel(true);
            mSaveUserTask = null;
        }
        mSaveUserTask = new SaveUserTask();
        mSaveUserTask.executeParallel(mUser, user);
    }

    private CloudDialog mCloudPushDialog;

    private void onCheckUserPwd(String wrongTips) {
        // Shown only when the current role is 5 and the role saved from the last session is 2.
        // Since the default is 5, a first run with no saved role never shows it. Example: a
        // session saved with role 2 that relaunches with a role-5 user gets the dialog.
        if (mUser.mRole == 5 && getUserRoleInPre() == 2) {
            if (mCloudPwdDialog != null) {
                mCloudPwdDialog.dismiss();
            }

            String title = getActivityContext().getString(R.string.dialog_title_check_parent_pwd);
            String exit = getActivityContext().getString(R.string.dialog_exit);
            // Confirm sends the typed password together with mUser's user name, and the exit
            // button finishes the activity.
            mCloudPwdDialog = new CloudResetPwdDialog(getActivityContext(), CloudDialog.ButtonStyle.OK_CANCEL, title, new CloudDialog.OnButtonClickListener() {
                @Override
                public void positiveClicked() {
                    String inputPwd = mCloudPwdDialog.getPwd();
                    requestCheckParentPwd(mUser.mUserName, inputPwd);
                }

                @Override
                public void negativeClicked() {
                    MainActivity.this.finish();
                }
            }).setMessage(wrongTips).setNegativeString(exit);
            // Back and outside taps cannot close the dialog, so only confirm or exit leave it.
            mCloudPwdDialog.setCancelable(false);
            mCloudPwdDialog.setCanceledOnTouchOutside(false);
            mCloudPwdDialog.show();
        } else {
            // Records the current role so that the next launch compares against it.
            saveUserRoleInPre(mUser);
        }
    }

    private void saveUserRoleInPre(User user) {
        getPreferences().edit().putInt("args-last-user-role", user.mRole).apply();
    }

    private int getUserRoleInPre() {
        // Defaults to 5 when no role has been saved.
        return getPreferences().getInt("args-last-user-role", 5);
    }

    /**
     * 用户签到.
     */
    public void userCheckIn(String uid) {
        if (mCheckInRequest != null) {
            mCheckInRequest.cancel();
        }
        // The server's "toast" text is shown for codes 1 and 2; any other code, like a network
        // error, cancels the request and clears the field silently.
        mCheckInRequest = Requests.getInstance().userCheckIn(uid,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mCheckInRequest != null) {
                            mCheckInRequest.cancel();
                            mCheckInRequest = null;
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 2 || code == 1) {
                            String msg = response.optString("toast");
                            // The context is checked because the response can arrive after the
                            // activity is gone.
                            if (!TextUtils.isEmpty(msg) && getActivityContext() != null) {
                                CloudToast.create(getActivityContext(), msg, 3500).show();
                            }
                        } else {
                            onErrorResponse(null);
                        }
                    }
                });
        Requests.add(mCheckInRequest);
    }


    @Override
    public void switchToChild(String fromUID, String newPwd, String childUserName, String childPwd) {
        // newPwd 是从孩子切换到家长时候需要的家长密码 childPwd 是要切换到的孩子的密码.
        switchUser(TextUtils.isEmpty(fromUID) ? (mUser.mId + "") : fromUID, newPwd, childUserName, childPwd);
    }

    @Override
    public void showChildProfileFragment(ProfileFragment user, Children.Children_ child) {
    }

    @Override
    public void showCenterSetFragment(ProfileFragment user) {
    }

    @Override
    public void showEvaluationFragment(ProfileFragment profileFragment) {
        // The profile fragment is hidden through hide() and again inside this transaction before
        // the evaluation screen is reused or added.
        hide(profileFragment);

        FragmentTransaction fragmentTranstion = getSupportFragmentTransaction();
        fragmentTranstion.hide(profileFragment);
        EvaluationFragment evaluationFragment = (EvaluationFragment) findFragment("EvaluationActivity");
        if(evaluationFragment == null) {
            evaluationFragment = EvaluationFragment.newInstance();
            evaluationFragment.setIsFromMainPage(true);
            fragmentTranstion.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.tab_pager, evaluationFragment, "EvaluationActivity").addToBackStack(TAG);
        } else {
            if (evaluationFragment.isHidden()) {
                fragmentTranstion.show(evaluationFragment);
            }
            evaluationFragment.onFragmentResume();
        }
        fragmentTranstion.commit();
    }

    @Override
    public void showCenterUserSafeFragment(ProfileFragment profileFragment) {
        hide(profileFragment);

        FragmentTransaction fragmentTransaction = getSupportFragmentTransaction();
        fragmentTransaction.hide(profileFragment);
        ModifyPwdFragment modifyPwdFragment = (ModifyPwdFragment) findFragment("ModifyPwdFragment");
        if(modifyPwdFragment == null) {
            modifyPwdFragment = ModifyPwdFragment.newInstance();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.tab_pager, modifyPwdFragment, "ModifyPwdFragment").addToBackStack(TAG);
        } else {
            if (modifyPwdFragment.isHidden()) {
                fragmentTransaction.show(modifyPwdFragment);
            }
            modifyPwdFragment.onFragmentResume();
        }
        fragmentTransaction.commit();
    }

    @Override
    public void showSystemNewsFragment(ProfileFragment profileFragment) {
    }

    @Override
    public void showAboutFragment(ProfileFragment profileFragment) {
        hide(profileFragment);

        FragmentTransaction fragmentTransaction = getSupportFragmentTransaction();
        AboutFragment aboutFragment = (AboutFragment) findFragment("AboutFragment");
        if(aboutFragment == null) {
            aboutFragment = AboutFragment.newInstance();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right)
                    .add(R.id.tab_pager, aboutFragment, "AboutFragment").addToBackStack(TAG);
        } else {
            if (aboutFragment.isHidden()) {
                fragmentTransaction.show(aboutFragment);
            }
            aboutFragment.onFragmentResume();
        }
        fragmentTransaction.commit();
    }

    @Override
    public void setAvatarBitmap(Bitmap avatartBitmap) {
        // The bitmap is only held here so that fragments can share it through getAvatarBitmap.
        mAvatarBitmap = avatartBitmap;
    }

    private Bitmap mAvatarBitmap;

    @Override
    public Bitmap getAvatarBitmap() {
        return mAvatarBitmap;
    }

    class ExitTask extends TrackAsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... params) {
            final long id = params[0];
            // Deletes the row whose id matches, through the users URI with "0" appended; the
            // result is true only when at least one row was removed.
            int row = getContentResolver().delete(
                    Uri.withAppendedPath(CloudContact.Users.CONTENT_URI, "0"), "id=?",
                    new String[] {String.valueOf(id)});
            return row > 0;
        }

        @Override
        protected void onSuccess(Boolean result) {
            super.onSuccess(result);

            // On success the user is cleared, the saved tab is reset to home, and the login screen
            // opens with the "args_from_exit" flag before this activity finishes. When nothing was
            // deleted, the activity stays as it is.
            if (result) {
                MainActivity.this.setUser(null);

                getPreferences().edit().putInt(EXTRA_ARGS_SWAP_POSITION, EXTRA_ARGS_HOME_POSITION).apply();
                Intent intent = new Intent(getActivityContext(), LoginActivity.class)
                        .putExtra("args_from_exit", true);
                startActivity(intent);
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the field so that the next executeExit call does not cancel a task that has
            // already been cancelled.
            mExitTask = null;
        }
    }

    /**
     * The adapter reads getRole on every call, so page list, count and tab layouts follow whatever
     * user is held when the pager asks for them.
     */
    public class MainPagerAdapter extends TabViewPager.TabViewPagerAdapter
    {
        public MainPagerAdapter()
        {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position)
        {
            CloudFragment fragment;
            // Role 2 gets home, student report, class and profile. Role 3 gets home, prepare list,
            // teacher report and profile. Role 5 gets home, student report and profile. Any other
            // role gets a HomeFragment at every position. Each call creates a new fragment
            // instance.
            switch (getRole())
            {
                case 2:
                    fragment = position == 0 ? HomeFragment.newInstance() : position == 1 ? HomeworkStudentReportFragment.newInstance() :
                            position == 2 ? ClassFragment.newInstance() : ProfileFragment.newInstance();
                    break;
                case 3:
                    fragment = position == 0 ? HomeFragment.newInstance() : position == 1 ? PrepareListFragment.newInstance()
                             : position == 2 ? HomeworkTeacherReportFragment.newInstance() : ProfileFragment.newInstance();
                    break;
                case 5:
                    fragment = position == 0 ? HomeFragment.newInstance() : position == 1 ? HomeworkStudentReportFragment.newInstance() :
                            ProfileFragment.newInstance();
                    break;
                default:
                    fragment = HomeFragment.newInstance();
            }
            return fragment;
        }

        @Override
        public Object getTabItem(int position)
        {
            return null;
        }

        /**
         * 通过角色得到对应的TAB个数
         *
         * @return
         */
        @Override
        public int getTabCount()
        {
            // Must agree with getCount: 4 for roles 2, 3 and any unlisted role, and 3 for role 5.
            int tabCount = TAB_COUNT_TEA_OR_STU;
            switch (getRole())
            {
                case 3:
                    tabCount = TAB_COUNT_TEA_OR_STU;
                    break;
                case 5:
                    tabCount = TAB_COUNT_PAR;
                    break;
                case 2:
                    tabCount = TAB_COUNT_TEA_OR_STU;
                    break;
            }
            return tabCount;
        }

        /**
         * 通过角色得到对应的页面个数,同getTabCount
         *
         * @return
         */
        @Override
        public int getCount()
        {
            // Same values as getTabCount, so the pages and tabs stay one-to-one.
            int count = TAB_COUNT_TEA_OR_STU;
            switch (getRole())
            {
                case 3:
                    count = TAB_COUNT_TEA_OR_STU;
                    break;
                case 2:
                    count = TAB_COUNT_TEA_OR_STU;
                    break;
                case 5:
                    count = TAB_COUNT_PAR;
                    break;
            }
            return count;
        }

        @Override
        public TabHostView.TabView getTabView(TabHostView tabHostView, int position)
        {
            // A position outside 0 to 3 leaves layoutID at 0 before inflation.
            int layoutID = 0;
            switch (position)
            {
                case 0:
                    layoutID = R.layout.view_tab_home;
                    break;
                case 1:
                    // Position 1 is the prepare tab for role 3, the report tab for roles 2 and 5,
                    // and the profile tab for any other role.
                    layoutID = getRole() == 3 ? R.layout.view_tab_prepare :
                            getRole() == 2 || getRole() == 5 ? R.layout.view_tab_report : R.layout.view_tab_profile;
                    break;
                case 2:
                    layoutID = getRole() == 3 ? R.layout.view_tab_report : getRole() == 2 ? R.layout.view_tab_class
                            : R.layout.view_tab_children_space;
                    break;
                case 3:
                    // Both branches pick the profile layout, so position 3 is always profile.
                    layoutID = getRole() == 3 ? R.layout.view_tab_profile : R.layout.view_tab_profile;
                    break;
            }

            CheckedTabView tabView = (CheckedTabView) LayoutInflater.from(getActivityContext()).inflate(layoutID, tabHostView, false);
            // Example: on a 1080-pixel-wide display, each tab is 216 wide, and tab 1 gets a right
            // margin of 216, so four tabs and the gap fill 5 × 216 = 1080.
            if (getRole() == 3)
            {
                // 老师TAB特殊,中间挖空. 所以宽度单独设置
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                int width = Utils.getDisplayWidth(MainActivity.this) / TAB_COUNT_STU;
                params.width = width;
                if (position == 1)
                {
                    params.setMargins(0, 0, width, 0);
                }
                tabView.setLayoutParams(params);
            }
            // 家长 学生
            if ((getRole() == 2 || getRole() == 5) && position == 1)
            {
                // For roles 2 and 5, tab 1's label is replaced by the homework report string.
                tabView.getTextView().setText(R.string.tab_homework_report);
                tabView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On ACTION_DOWN the permissionCheck result is returned, and true consumes
                        // the touch so the tab never receives the press. Every other action falls
                        // through to normal handling.
                        int action = event.getAction();
                        if (action == MotionEvent.ACTION_DOWN) {
                            return Utils.permissionCheck(MainActivity.this, mUser, 1, true);
                        }
                        return false;
                    }
                });
            }
            // The tab's index is set to its pager position.
            tabView.setIndex(position);
            return tabView;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles exist only for positions 0 to 2 and are upper-cased with the default locale;
            // position 3 returns null.
            Locale l = Locale.getDefault();
            String pageTitle = null;
            switch (position)
            {
                case 0:
                    pageTitle =  getString(R.string.title_section1).toUpperCase(l);
                    break;
                case 1:
                    pageTitle =  getString(R.string.title_section2).toUpperCase(l);
                    break;
                case 2:
                    pageTitle =  getString(R.string.title_section3).toUpperCase(l);
                    break;
            }
            return pageTitle;
        }
    }

// -------------------------------------------------------------------------
// Private members definition
// -------------------------------------------------------------------------

    private String subjectName;
    private List<Subject> mSubjectList = Lists.newArrayList();


    /**
     * Used by requestCheckParentPwd, cancelled in onPause, and cleared only on a network error.
     */
    private Request mLoginRequest;



}
