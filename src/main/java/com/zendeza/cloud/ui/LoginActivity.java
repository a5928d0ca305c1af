/*
 * Hosts the whole sign-in flow in one container: a splash or login screen first, then a role
 * dialog and the registration or binding screens, each of which calls back into this activity.
 * Those callbacks collect the account fields here, and startSigInRequest sends them in two chained
 * requests, first sign-in and then token. SaveUserTask stores the resulting user as the single row
 * in the users content provider and fills mUser, which the later signInSuccess callbacks read.
 * onSuccess then opens MainActivity, or a homework or message screen when SDK extras carry a
 * message id. checkUser is a separate static, blocking account lookup.
 */
package com.zendeza.cloud.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Children;
import com.zendeza.cloud.model.School;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.NetUtils;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudListDialog;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.common.content.TrackAsyncTask;
import com.zendeza.common.util.Maps;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录、注册Activity
 */
public class LoginActivity extends CloudActivity implements FragmentManager.OnBackStackChangedListener,
                                                            SplashFragment.Callback, LoginFragment.Callback,
                                                            SignInFragment.Callback, SignInStudentFragment.Callback,
                                                            BindingFragment.Callback, ChildrenFragment.Callback,
                                                            StudentFragment.Callback, GuiderFragment.Callback {

    /**
     * Log tag for the database messages written by SaveUserTask.
     */
    public static final String TAG = "LoginActivity";

    /**
     * Boolean intent extras; if either is true, onCreate skips the splash, does not read the SDK
     * extras and shows LoginFragment straight away.
     */
    public static final String ARGS_FROM_EXIT = "args_from_exit";
    public static final String ARGS_FROM_LOGIN = "args_from_login";

    /**
     * Called by SaveUserTask once the user has been stored, even when the database write failed;
     * the user passed in has already been merged with the fields gathered here.
     */
    public interface SaveUserListener {
        void onSuccess(User user);
    }

    /**
     * onFailed is reached from the error path of either chained sign-in request. A listener of
     * this type also keeps SaveUserTask from opening the next screen itself.
     */
    public interface SignInListener extends SaveUserListener {
        void onFailed();
    }

    //保存注册时所需信息的对象
    private SaveUserTask mSaveUserTask;
    private String mNickName;//用户昵称
    /**
     * The single children lookup started by gotoMessage; a new call cancels the previous one
     * first.
     */
    private Request mChildrenRequest;
    /**
     * Holds whichever of the two chained sign-in requests is in flight, first sign-in and then
     * token. It is cleared on error and after the token is saved, so cancelSignInRequest only
     * cancels a live request.
     */
    private Request mSignInRequest;
    //用户身份  3：学生  5：家长
    private int mRole = 0;
    /**
     * Set by setSchool; SaveUserTask copies only its name onto the user it saves.
     */
    private School mSchool;
    /**
     * Passed unchanged to the sign-in request and copied onto the saved user when non-empty.
     */
    private String mChildren;
    /**
     * Only read in this class: a non-null value is sent as a one-element JSON array and overrides
     * the user's subject on save.
     */
    private String mSubject;
    private String mPassword;
    /**
     * The three XPlatform fields are normalised by their setters, and their getters turn null into
     * "", so callers never receive null.
     */
    private String mXPlatformUserName;
    private String mXPlatformUserMobile;
    private String mXPlatformPassWord;
    private String mUserName;
    /**
     * mClazz is a class name and mClazzId a class id; both the request and the save prefer the id
     * whenever it is non-empty.
     */
    private String mClazz;
    private String mClazzId;
    private String mMobile;
    /**
     * Filled only by SaveUserTask.onSuccess. The signInSuccess callbacks and getUserID read it, so
     * they depend on a save having finished first.
     */
    private User mUser;
    /**
     * "0" is sent as the school id when no school has been bound; setSchoolId ignores empty
     * values, so this can never become blank.
     */
    private String mSchoolId = "0";
    /**
     * true means a new account is being registered, false means an existing account is being
     * bound. authSuccess keeps the entered password only when this is true.
     */
    private boolean isRegisterNewUser = true;

    // SDK 调用 LoginActivity 的参数
    private boolean mIsSdk;
    private String mSdkRole;
    private String mSdkUserId;
    private String mSdkCityId;
    /**
     * A non-empty value makes onSuccess open a message-specific screen instead of MainActivity.
     */
    private String mSdkMsgId;
    /**
     * Read by onSuccess: 0 opens HomeworkActivity, 1 goes through the children lookup, 2 opens
     * PaperHomeworkActivity, and any other value starts nothing.
     */
    private int mSdkMsgType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);

        // This preference flag is consumed once: it is reset to false, then the activity finishes.
        // finish() does not return from onCreate, so the fragment setup below still runs.
        SharedPreferences sp = getSharedPreferences("com.zendeza.cloud", Context.MODE_PRIVATE);
        if (sp.getBoolean("from_notification", false)) {
            sp.edit().putBoolean("from_notification", false).apply();
            finish();
        }

        final boolean fromExit = getIntent().getBooleanExtra(ARGS_FROM_EXIT, false);
        final boolean fromLogin = getIntent().getBooleanExtra(ARGS_FROM_LOGIN, false);

        // On this path the SDK fields keep their defaults (mIsSdk false, message id null), so
        // onSuccess always goes to MainActivity.
        if (fromExit || fromLogin) {
            final LoginFragment lf = LoginFragment.newInstance();
            // The first fragment is committed without a back-stack entry, so pressing back on it
            // leaves the activity.
            getSupportFragmentTransaction().replace(R.id.container, lf, "LoginFragment").commit();
        } else {
            // 读取从 SDK 传过来的参数
            Intent intent = getIntent();
            mIsSdk = intent.getBooleanExtra("isSDK", false);
            mSdkUserId = intent.getStringExtra("userId");
            mSdkRole = intent.getStringExtra("role");
            mSdkCityId = intent.getStringExtra("cityId");
            mSdkMsgId = intent.getStringExtra("msgId");
            mSdkMsgType = intent.getIntExtra("msgType", 0);
            final SplashFragment sf = SplashFragment.newInstance();
            getSupportFragmentTransaction().replace(R.id.container, sf, "SplashFragment").commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * The screens below hide the current fragment before adding the next one on the back stack.
     * After a pop, the fragment found in the container may still be hidden, so it is shown again
     * and told it has resumed.
     */
    @Override
    public void onBackStackChanged() {
        final CloudFragment f = (CloudFragment) findFragment(R.id.container);
        if (f != null && f.isHidden()) {
            getSupportFragmentTransaction().show(f).commit();
            f.onFragmentResume();
        }
    }

    /**
     * Cancels any earlier save so that only the latest user is written and only its listener is
     * called.
     */
    @Override
    public void loginSuccess(User user, SaveUserListener listener) {
        if (mSaveUserTask != null) {
            mSaveUserTask.cancel(true);
            mSaveUserTask = null;
        }
        mSaveUserTask = new SaveUserTask(listener);
        mSaveUserTask.executeParallel(user);
    }

    /**
     * The splash screen already has a user, so no save runs and navigation follows at once.
     */
    @Override
    public void loadSuccess(SplashFragment splashFragment, User user) {
        onSuccess(user);
    }

    @Override
    public boolean isSdk() {
        return mIsSdk;
    }

    @Override
    public String getSdkUserId() {
        return mSdkUserId;
    }

    @Override
    public String getSdkCityId() {
        return mSdkCityId;
    }

    @Override
    public String getSdkRole() {
        return mSdkRole;
    }

    /**
     * Uses the user from the last completed save, not one passed in by the fragment.
     */
    @Override
    public void signInSuccess(ChildrenFragment childrenFragment) {
        onSuccess(mUser);
    }

    @Override
    public void setEnableDoubleBackExit(boolean enableDoubleBackExit) {
    }

    @Override
    public void signInSuccess(StudentFragment studentFragment) {
        onSuccess(mUser);
    }

    @Override
    public void showLoginFragment(SplashFragment splashFragment) {
        // If no LoginFragment exists, replace swaps out the splash. Otherwise the splash is
        // removed and the existing login screen is shown again and resumed.
        final FragmentTransaction ft = getSupportFragmentTransaction();
        LoginFragment lf = (LoginFragment) findFragment("LoginFragment");
        if (lf == null) {
            lf = LoginFragment.newInstance();
            ft.replace(R.id.container, lf, "LoginFragment");
        } else {
            ft.remove(splashFragment);
            if (lf.isHidden()) ft.show(lf);
            lf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showLoginFragment(GuiderFragment guiderFragment) {
        // Same steps as the splash variant, but it removes the guide screen.
        final FragmentTransaction ft = getSupportFragmentTransaction();
        LoginFragment lf = (LoginFragment) findFragment("LoginFragment");
        if (lf == null) {
            lf = LoginFragment.newInstance();
            ft.replace(R.id.container, lf, "LoginFragment");
        } else {
            ft.remove(guiderFragment);
            if (lf.isHidden()) ft.show(lf);
            lf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showGuiderFragment(SplashFragment splashFragment) {
        final FragmentTransaction ft = getSupportFragmentTransaction();
        GuiderFragment guiderFragment = (GuiderFragment) findFragment("GuiderFragment");
        if (guiderFragment == null) {
            guiderFragment = GuiderFragment.newInstance();
            ft.replace(R.id.container, guiderFragment, "GuiderFragment");
        } else {
            ft.remove(guiderFragment);
            if (guiderFragment.isHidden()) ft.show(guiderFragment);
            guiderFragment.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showRoleFragment(LoginFragment loginFragment) {
        // The list order gives position 0 for student and 1 for parent, so tapping the second row
        // stores role 5. The login screen is hidden rather than removed, and SignInFragment goes
        // on the back stack, so back pops it and onBackStackChanged shows the login again.
        new CloudListDialog.Builder(getActivityContext())
                .setList(Arrays.asList(getString(R.string.role_student), getString(R.string.role_parent)))
                .setOnItemClickListener(new CloudListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        setUserRole(position == 0 ? 3 : 5);
                        hide(loginFragment);
                        getSupportFragmentTransaction().add(R.id.container, SignInFragment.newInstance(), "SignInFragment")
                                .addToBackStack("LoginActivity").commit();
                    }
                }).show();
    }

    /**
     * Same save path as the one-argument loginSuccess; the login fragment itself is not used.
     */
    @Override
    public void loginSuccess(LoginFragment loginFragment, User user, SaveUserListener listener) {
        if (mSaveUserTask != null) {
            mSaveUserTask.cancel(true);
            mSaveUserTask = null;
        }
        mSaveUserTask = new SaveUserTask(listener);
        mSaveUserTask.executeParallel(user);
    }

    @Override
    public void onForgotPassword(LoginFragment loginFragment) {
        // The login screen is hidden and the password screen sits on the back stack, so back
        // returns to the login. An existing PasswordFragment is only re-shown.
        hide(loginFragment);

        final FragmentTransaction ft = getSupportFragmentTransaction();
        PasswordFragment pf = (PasswordFragment) findFragment("PasswordFragment");
        if (pf == null) {
            pf = PasswordFragment.newInstance();
            ft.add(R.id.container, pf, "PasswordFragment").addToBackStack("LoginActivity");
        } else {
            if (pf.isHidden()) ft.show(pf);
            pf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void authSuccess(SignInFragment signInFragment, String mobile, String password) {
        // The mobile is always kept. The password is kept only when registering, because binding
        // keeps whatever setPassword stored. With a role other than 3 or 5, for example still 0,
        // nothing opens.
        mMobile = mobile;
        if (isRegisterNewUser) {
            mPassword = password;
        }
        if (mRole == 3) {
            showPersonalFragment(signInFragment);
        } else if (mRole == 5){
            showChildrenFragment(signInFragment);
        }
    }

    /**
     * Student path: the sign-in screen is hidden under SignInStudentFragment on the back stack.
     */
    public void showPersonalFragment(final SignInFragment signInFragment) {
        hide(signInFragment);
        getSupportFragmentTransaction().add(R.id.container, SignInStudentFragment.newInstance(), "SignInStudentFragment")
                .addToBackStack("LoginActivity").commit();
    }

    /**
     * 进入家长配置子女信息界面
     * @param signInFragment
     */
    public void showChildrenFragment(final SignInFragment signInFragment) {
        // Synchronously pops the top back-stack entry (the SignInFragment the role dialog added)
        // before building the new transaction; the explicit remove below drops the fragment if it
        // is still attached.
        getSupportFragmentManager().popBackStackImmediate();

        final FragmentTransaction ft = getSupportFragmentTransaction();
        ft.remove(signInFragment);

        ChildrenFragment cf = (ChildrenFragment) findFragment("ChildrenFragment");

        if (cf == null) {
            // An existing ChildrenFragment is reused, so the argument applies only when one is
            // first created.
            cf = ChildrenFragment.newInstance(1);
            ft.add(R.id.container, cf, "ChildrenFragment").addToBackStack("LoginActivity");
        } else {
            if (cf.isHidden()) ft.show(cf);
            cf.onFragmentResume();
        }
        ft.commit();
    }

    /**
     * 进入学校绑定界面
     * @param signInStudentFragment
     */
    @Override
    public void showBindingFragment(SignInStudentFragment signInStudentFragment) {
        // Hidden, not removed, so a back press returns to the student details screen.
        hide(signInStudentFragment);

        final FragmentTransaction ft = getSupportFragmentTransaction();
        BindingFragment bf = (BindingFragment) findFragment("BindingFragment");

        if (bf == null) {
            bf = BindingFragment.newInstance();
            ft.add(R.id.container, bf, "BindingFragment").addToBackStack("LoginActivity");
        } else {
            if (bf.isHidden()) ft.show(bf);
            bf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void setSchoolId(String schoolId) {
        // Empty input is ignored, so the last non-empty id, or the default "0", is kept.
        if (!TextUtils.isEmpty(schoolId)) {
            mSchoolId = schoolId;
        }
    }

    @Override
    public void showStudentFragment(BindingFragment bindingFragment) {
        // replace takes every fragment, hidden ones included, out of the container, and this
        // transaction adds no back-stack entry.
        final FragmentTransaction ft = getSupportFragmentTransaction();
        StudentFragment sf = (StudentFragment) findFragment("StudentFragment");
        if (sf == null) {
            sf = StudentFragment.newInstance();
            ft.replace(R.id.container, sf, "StudentFragment");
        } else {
            if (sf.isHidden()) ft.show(sf);
            sf.onFragmentResume();
        }
        ft.commit();
    }

    @Override
    public void showStudentFragment(SignInStudentFragment signInStudentFragment) {
        final FragmentTransaction ft = getSupportFragmentTransaction();
        StudentFragment sf = (StudentFragment) findFragment("StudentFragment");
        if (sf == null) {
            sf = StudentFragment.newInstance();
            // Same replace as the binding variant, with enter, exit, pop-enter and pop-exit
            // animations.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.slide_out_right).
                    replace(R.id.container, sf, "StudentFragment");
        } else {
            if (sf.isHidden()) ft.show(sf);
            sf.onFragmentResume();
        }
        ft.commit();
    }

    /**
     * Example: with a message id set and mSdkMsgType 2, PaperHomeworkActivity opens with the id as
     * "exerciseID" and this activity finishes. Type 1 does not finish here; gotoMessage finishes
     * once its response arrives.
     */
    private void onSuccess(final User user) {
        if (mSdkMsgId != null && !"".equals(mSdkMsgId)) {
            Intent intent = new Intent();
            intent.putExtra("exerciseID", mSdkMsgId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (mSdkMsgType == 0){
                intent.setClass(getActivityContext(), HomeworkActivity.class);
                getActivityContext().startActivity(intent);
                finish();
            } else if (mSdkMsgType == 1) {
                // 获取子女ID 然后获取消息的作业
                gotoMessage(user.mId);
            } else if (mSdkMsgType == 2) {
                intent.setClass(getActivityContext(), PaperHomeworkActivity.class);
                getActivityContext().startActivity(intent);
                finish();
            }
        } else {
            // With no message id the user is passed on to MainActivity as an extra.
            final Intent intent = new Intent(getActivityContext(), MainActivity.class)
                    .putExtra("extra-args-user", user);
            startActivity(intent);
            finish();

        }
    }

    private void gotoMessage(long id){
        if (mChildrenRequest != null) {
            mChildrenRequest.cancel();
        }
        final long currentTimes = System.currentTimeMillis();
        // The signature covers the parent id, the timestamp and the key. The same timestamp is
        // passed to the request, so what the server receives matches what was signed.
        final Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                .put("parentID", Utils.emptyConverter(String.valueOf(id)))
                .put("ts", Utils.emptyConverter(String.valueOf(currentTimes)))
                .put("key", "YOUR_APP_KEY")
                .build();
        final String sign = Utils.sign(maps);
        Requests.add(mChildrenRequest = Requests.getInstance().getChildrenRequest(String.valueOf(id), sign, currentTimes,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the request is only dropped; no screen starts and the activity
                        // stays open.
                        mChildrenRequest.cancel();
                        mChildrenRequest = null;
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        final int code = response.optInt("code");
                        final Intent intent = new Intent();
                        // Codes 1 and 2 carry a children list, and the first child's id becomes
                        // "userID". With any other code, or no children, the message screen still
                        // opens without that extra.
                        if (code == 2 || code == 1) {
                            final Children children = Utils.jsonToolGetObject(response.toString(), Children.class);
                            if (children.children.size() > 0) {
                                intent.putExtra("userID", children.children.get(0).id);
                            }
                        }
                        intent.setClass(getActivityContext(), MessageHomeworkActivity.class);
                        intent.putExtra("exerciseID", mSdkMsgId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityContext().startActivity(intent);
                        finish();
                    }
        }));
    }

    @Override
    public void cancelSignInRequest() {
        // Stops both a pending save and the sign-in or token request currently in flight.
        if (mSaveUserTask != null) {
            mSaveUserTask.cancel(true);
            mSaveUserTask = null;
        }
        final JSONArray subjects = new JSONArray();
        if (mSubject != null) {
            subjects.put(mSubject);
        }
        if (mSignInRequest != null) {
            mSignInRequest.cancel();
            mSignInRequest = null;
        }
    }

    /**
     * Registers a new account, or binds the one that logged in with code 3, with what the sign-in
     * screens gathered; then gets its token and saves it. The listener goes on (StudentFragment or
     * MainActivity through signInSuccess).
     */
    @Override
    public void startSigInRequest(SignInListener signInListener) {
        if (mSaveUserTask != null) {
            mSaveUserTask.cancel(true);
            mSaveUserTask = null;
        }
        // For example, a set subject gives a one-element JSON array as text, and null gives "[]".
        final JSONArray subjects = new JSONArray();
        if (mSubject != null) {
            subjects.put(mSubject);
        }
        // Also cancels a request left from an earlier attempt, so two sign-in chains never run at
        // once.
        cancelSignInRequest();
        Requests.add(mSignInRequest = Requests.getInstance().signInRequest(isRegisterNewUser, mUserName, getRole(),
                mMobile, mPassword, mNickName, TextUtils.isEmpty(mClazzId) ? mClazz : mClazzId, mSchoolId, mChildren,
                subjects.toString(), new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSignInRequest = null;
                        signInListener.onFailed();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        // Only codes 1 and 2 count as success. Any other code shows the server's
                        // message for 3.5 seconds and then goes through the error path with a null
                        // error, which ends in onFailed.
                        if (response.optInt("code") != 1 && response.optInt("code") != 2) {
                            CloudToast.create(getActivityContext(), response.optString("msg"), 3500).show();
                            onErrorResponse(null);
                            return;
                        }
                        // The user comes from the nested "user" object, while the subject is read
                        // from the top level of the response.
                        final User user = new User(response.optJSONObject("user"));
                        user.mSubject = response.optString("subject");
                        // The token is requested with the user name the server returned and the
                        // password stored here.
                        Requests.add(mSignInRequest = Requests.getInstance().getAuthTokenRequest(user.mUserName, mPassword,
                                new Response.ResponseListener<JSONObject>() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        mSignInRequest = null;
                                        signInListener.onFailed();
                                    }

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            Utils.setTokenInfo(response);
                                        } catch (JSONException e) {
                                            // A token response that cannot be stored is treated as
                                            // a failed request.
                                            onErrorResponse(null);
                                            return;
                                        }
                                        // Cleared before the save starts, so a later
                                        // cancelSignInRequest does not cancel a finished request.
                                        mSignInRequest = null;
                                        loginSuccess(user, signInListener);
                                    }
                                }));
                    }
                }));
    }

    /**
     * authSuccess acts only on 3 (student) or 5 (parent), the two values the role dialog sets.
     */
    public void setUserRole(int role) {
        mRole = role;
    }

    /** The role as the rest of the app numbers it: student 2, parent 5. */
    @Override
    public int getRole() {
        return mRole == 3 ? 2 : mRole;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public String getNickName() {
        // Falls back to a string resource when no nickname has been set.
        return TextUtils.isEmpty(mNickName)? getString(R.string.nick_name) : mNickName;
    }

    @Override
    public String getClazz() {
        return mClazz;
    }

    @Override
    public String getUserName() {
        return mUserName;
    }

    @Override
    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    @Override
    public void setPassword(String pwd) {
        mPassword = pwd;
    }

    public void setSchool(School school) {
        mSchool = school;
    }

    @Override
    public void setClazz(String clazz) {
        mClazz = clazz;
    }

    @Override
    public void setClazzId(String clazzId) {
        mClazzId = clazzId;
    }

    @Override
    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    @Override
    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * Requires a completed save; before one, mUser is null and this call throws.
     */
    @Override
    public long getUserID() {
        return mUser.mId;
    }

    @Override
    public void setChildren(String children) {
        mChildren = children;
    }

    @Override
    public boolean isRegisterNewUser() {
        return isRegisterNewUser;
    }

    @Override
    public String getMobile() {
        return mMobile;
    }

    @Override
    public void setXPlatformUserName(String xUserName) {
        // The literal strings "null" and "(null)" are treated the same as empty input.
        if (TextUtils.isEmpty(xUserName) || "(null)".equals(xUserName) || "null".equals(xUserName)) {
            mXPlatformUserName = "";
        } else {
            mXPlatformUserName = xUserName;
        }
    }

    @Override
    public void setXPlatformUserMobile(String xUserMobile) {
        // Any value that Utils.isMobile rejects, including empty input, is stored as "".
        if (!Utils.isMobile(xUserMobile)) {
            mXPlatformUserMobile = "";
        } else {
            mXPlatformUserMobile = xUserMobile;
        }
    }

    @Override
    public void setXPlatformPassWord(String xPassWord) {
        mXPlatformPassWord = xPassWord;
    }

    @Override
    public String getXPlatformUserName() {
        return TextUtils.isEmpty(mXPlatformUserName) ? "" : mXPlatformUserName;
    }

    @Override
    public String getXPlatformUserMobile() {
        return TextUtils.isEmpty(mXPlatformUserMobile) ? "" : mXPlatformUserMobile;
    }

    @Override
    public String getXPlatformPassWord() {
        return TextUtils.isEmpty(mXPlatformPassWord) ? "" : mXPlatformPassWord;
    }

    @Override
    public void signInSuccess(BindingFragment bindingFragment) {
        // As with the other signInSuccess callbacks, navigation uses the user stored by the last
        // save.
        onSuccess(mUser);
    }

    @Override
    public void setIsRegisterNewUser(boolean resisteNewUser) {
        isRegisterNewUser = resisteNewUser;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pending toasts are dismissed on back, and the key is then handled as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CloudToast.cancelAllCloudToasts();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Takes one User and returns it paired with whether the database insert produced a URI.
     */
    class SaveUserTask extends TrackAsyncTask<User, Void, Pair<User, Boolean>> {

        final SaveUserListener mSaveUserListener;

        SaveUserTask(SaveUserListener saveUserListener) {
            mSaveUserListener = saveUserListener;
        }

        @Override
        protected Pair<User, Boolean> doInBackground(User... params) {
            // Only the first argument is used.
            final User user = params[0];
            Uri uri;
            boolean dbOp = false;
            // Fields gathered during sign-in override the server's values when non-empty. Because
            // mClazzId is applied last, a set class id replaces a class name in user.mClazz.
            if (mSchool != null && !TextUtils.isEmpty(mSchool.mName))
                user.mSchool.mName = mSchool.mName;
            if (!TextUtils.isEmpty(mSubject))
                user.mSubject = mSubject;
            if (!TextUtils.isEmpty(mChildren))
                user.mChildren = mChildren;
            if (!TextUtils.isEmpty(mClazz))
                user.mClazz = mClazz;
            if (!TextUtils.isEmpty(mClazzId))
                user.mClazz = mClazzId;

            // 只保留一个用户：先清空已有记录再插入
            final Cursor c = getContentResolver().query(CloudContact.Users.CONTENT_URI, null, null, null, null);
            // Counts the stored rows, deletes them all, and inserts only if the delete reports the
            // same count. For example, 2 rows with 2 deleted inserts the user; 2 rows with 1
            // deleted leaves uri null, so dbOp stays false.
            if (c != null && c.getCount() > 0) {
                final int rows = c.getCount();
                c.close();
                final int count = getContentResolver().delete(CloudContact.Users.CONTENT_URI, null, null);
                if (count == rows) {
                    uri = getContentResolver().insert(CloudContact.Users.CONTENT_URI, user.contentValues());
                } else {
                    Log.d(TAG, "failed delete user from db.");
                    uri = null;
                }
            } else {
                // With no cursor or no rows, nothing needs deleting and the user is inserted
                // straight away.
                if (c != null) c.close();
                uri = getContentResolver().insert(CloudContact.Users.CONTENT_URI, user.contentValues());
            }
            if (uri != null) dbOp = true;

            return new Pair<User, Boolean>(user, dbOp);
        }

        @Override
        protected void onSuccess(Pair<User, Boolean> result) {
            final User user = result.first;
            final Boolean db = result.second;
            // A failed write is only logged; mUser is still set and the listener still runs.
            if (!db) {
                Log.d(TAG, "failed insert user into db.");
            }

            mUser = user;
            if (mSaveUserListener != null) {
                mSaveUserListener.onSuccess(user);
            }
            // Runs after the listener, so the caller's callback is made before this activity
            // starts the next screen and finishes. A sign-in's listener goes on itself (a new
            // student sees the account on StudentFragment first).
            if (!(mSaveUserListener instanceof SignInListener)) {
                LoginActivity.this.onSuccess(user);
            }
        }
    }

    /**
     * Blocks the calling thread for up to about 5 seconds while a new thread fetches the signed
     * lookup URL. Returns true only when the reply has code 1; a timeout, unparsable JSON or any
     * other code gives false.
     */
    public static boolean checkUser(String userId) {
        final Map<String, String> maps = Maps.<String, String>hashMapBuilder()
                .put("name", Utils.emptyConverter(userId))
                .put("key", "YOUR_APP_KEY")
                .build();
        final String sign = Utils.sign(maps);
        final String url =  Requests.mServer+"/op/user/find?name="+ userId +"&key=YOUR_APP_KEY&sign="+sign;
        // One-element arrays let the anonymous Runnable write results that this method reads
        // afterwards.
        final boolean[] finished = {false};
        final boolean[] result = {false};
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonStr = NetUtils.getJsonStrFromGetUrl(url);
                JSONObject rejson;
                try {
                    rejson = new JSONObject(jsonStr);
                    int code = rejson.optInt("code");
                    if (code == 1) {
                        result[0] = true;
                    } else {
                        result[0] = false;
                    }
                    finished[0] = true;
                } catch (JSONException e) {
                    // finished stays false on a parse error, so the caller waits out the full
                    // timeout.
                    e.printStackTrace();
                }
            }
        });
        t.start();

        // 最多等待 5 秒
        int waitingTime = 0;
        int timeOutMils = 5 * 1000;
        try {
            // Checks every 500 ms, at most 10 times over 5000 ms. An interrupt ends the wait
            // early, and whatever result holds at that point is returned.
            while (!finished[0] && waitingTime < timeOutMils) {
                Thread.sleep(500);
                waitingTime += 500;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }
}
