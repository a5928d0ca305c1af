/*
 * Acts as the common activity base: it holds the signed-in user, hides fragments under new screens
 * and shows them again as the back stack shrinks, sends back presses to the visible fragment
 * first, and recovers from HTTP 403 errors. On a 403, onNetWorkError chains requestPwd into
 * requestToken, and a failure at either step ends in signInAgain, which opens the given sign-in
 * class and finishes this activity. Each of the three request fields holds the latest request of
 * its kind, so a new request cancels the old one, and onDestroy cancels any still held. Entries
 * recorded by hide are later consumed by the back stack listener registered in onCreate.
 */
package com.zendeza.cloud.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.android.ycl.volley.toolbox.HttpHeaderParser;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.common.ActivityContext;
import com.zendeza.common.BaseApplication;
import com.zendeza.common.BaseFragment;
import com.zendeza.common.content.UiHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the app's activities: the signed-in user, fragment helpers, back handling and the
 * network-error path (the activity-side twin of {@link CloudFragment}).
 */
public class CloudActivity extends FragmentActivity implements ActivityContext {

    /**
     * The signed-in user: subclasses take it from the "extra-args-user" extra, and
     * {@link #refreshUser()} reloads it from the users table.
     */
    public User mUser;
    protected final UiHandler mUiHandler = new UiHandler();

    /**
     * Latest request of each kind, or null. A replaced request is cancelled first, and all three
     * are cancelled in onDestroy.
     */
    private Request mGetTokenRequest;
    private Request mGetOriginPwdRequest;
    private Request mQueryBonusPointRequest;

    /**
     * Fragments put away by {@link #hide(Fragment)}, each with the back stack depth it was hidden
     * at; popping back to that depth shows it again.
     */
    private final List<Pair<Fragment, Integer>> mHiddenFragments = new ArrayList<>();
    /**
     * True only while the shown fragment's onFragmentBackPressed runs, so a nested onBackPressed
     * from inside it goes straight to the default handling instead of asking the fragment again.
     */
    private boolean mDispatchingBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every back stack change, from a push or a pop, rechecks which hidden fragments should be
        // shown again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showFragmentsHiddenAbove(getSupportFragmentManager().getBackStackEntryCount());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels whatever requests are still held, since their listeners show toasts and start
        // activities from this activity.
        cancel(mGetOriginPwdRequest);
        cancel(mGetTokenRequest);
        cancel(mQueryBonusPointRequest);
    }

    private static void cancel(Request request) {
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public Context getActivityContext() {
        return this;
    }

    /**
     * The app's preferences, the same file as the fragments' {@code getPreferences()}.
     */
    public SharedPreferences getPreferences() {
        return BaseApplication.getInstance().getPreferences();
    }

    /**
     * Reloads {@link #mUser} from the users table: the row of the same id, or the stored (current)
     * user when there is no user yet. Without a matching row the user is left as it is.
     */
    public void refreshUser() {
        // With no user yet, the query has no selection and the first row returned is taken. With a
        // user, only the row with a matching id is selected.
        final String selection = mUser != null ? CloudContact.Users.ID + "=?" : null;
        final String[] args = mUser != null ? new String[]{String.valueOf(mUser.mId)} : null;
        final Cursor c = getContentResolver().query(CloudContact.Users.CONTENT_URI, null, selection, args, null);
        if (c != null) {
            try {
                // An empty cursor leaves mUser unchanged, so a null user stays null.
                if (c.moveToFirst()) {
                    mUser = new User(c);
                }
            } finally {
                // Closed in finally so the cursor is released even if the User constructor throws.
                c.close();
            }
        }
    }

    public FragmentTransaction getSupportFragmentTransaction() {
        // Each call begins a new transaction, and the caller has to commit it.
        return getSupportFragmentManager().beginTransaction();
    }

    @SuppressWarnings("unchecked")
    public <T extends Fragment> T findFragment(int id) {
        // Because of the unchecked cast, a wrong T fails with ClassCastException at the caller's
        // assignment, not here. A missing fragment gives null.
        return (T) getSupportFragmentManager().findFragmentById(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fragment> T findFragment(String tag) {
        return (T) getSupportFragmentManager().findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    /**
     * Hides a fragment that the next screen is put over, keeping its state. Back to the current
     * back stack depth shows it again and calls its onFragmentResume.
     */
    public void hide(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // Read before the hide is committed, so a fragment that is already hidden does not get a
        // second onFragmentPause.
        final boolean wasShown = !fragment.isHidden();
        getSupportFragmentTransaction().hide(fragment).commit();
        // Records the back stack depth as it is now, before the caller adds the next screen. For
        // example, a fragment hidden at depth 2 stays hidden when a push raises the depth to 3,
        // and is shown when a pop brings it back to 2.
        mHiddenFragments.add(Pair.create(fragment, getSupportFragmentManager().getBackStackEntryCount()));
        if (wasShown && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onFragmentPause();
        }
    }

    private void showFragmentsHiddenAbove(int backStackCount) {
        // Walks from the end so that removing by index doesn't shift entries not yet visited.
        for (int i = mHiddenFragments.size() - 1; i >= 0; i--) {
            final Pair<Fragment, Integer> hidden = mHiddenFragments.get(i);
            // Entries hidden at a depth below the current count stay. An entry recorded at depth 2
            // is kept while the count is 3 and released once the count falls to 2 or below.
            if (hidden.second < backStackCount) {
                continue;
            }
            // The entry is dropped even if the fragment is no longer added or was shown in the
            // meantime. Such a fragment gets no show and no onFragmentResume.
            mHiddenFragments.remove(i);
            final Fragment fragment = hidden.first;
            if (fragment.isAdded() && fragment.isHidden()) {
                getSupportFragmentTransaction().show(fragment).commit();
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onFragmentResume();
                }
            }
        }
    }

    /**
     * Back is offered to the shown fragment first (its onFragmentBackPressed); what it leaves goes
     * the usual way: pop the back stack, or leave the activity. A fragment that goes back from the
     * activity while it is asked is not asked again.
     */
    @Override
    public void onBackPressed() {
        // On a nested call the fragment is skipped and the default back runs.
        if (!mDispatchingBack) {
            final BaseFragment fragment = getShownFragment();
            if (fragment != null) {
                mDispatchingBack = true;
                try {
                    // True means the fragment took the whole step. False lets the default back pop
                    // the stack or finish.
                    if (fragment.onFragmentBackPressed()) {
                        return;
                    }
                } finally {
                    // Reset in finally so that an exception from the fragment does not leave later
                    // back presses skipping the fragment.
                    mDispatchingBack = false;
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * The activity's own back step (title bar back): pops the back stack, resuming the screen that
     * this shows again (BaseFragment.popBackStack), or finishes when it is empty.
     *
     * @return always true: the step is taken
     */
    public boolean onActivityBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            BaseFragment.popBackStack(fm);
        } else {
            finish();
        }
        return true;
    }

    /**
     * The topmost shown fragment (the last added that is visible to the user), or null.
     */
    private BaseFragment getShownFragment() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Scans from the newest fragment. Null slots fail the instanceof test and are skipped, as
        // are hidden fragments and fragments whose user-visible hint is false.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            final Fragment f = fragments.get(i);
            if (f instanceof BaseFragment && f.isVisible() && f.getUserVisibleHint()) {
                return (BaseFragment) f;
            }
        }
        return null;
    }

    /**
     * On 403 the current user's token is fetched again; when that can't be done the user is sent
     * to targetClass (the login screen) to sign in again.
     *
     * @return whether the error was handled here
     */
    protected boolean onNetWorkError(final VolleyError error, final Context originContext, final Class<?> targetClass) {
        boolean isErrHandled = false;
        // Errors without a network response are not handled here, and the method returns false.
        if (null != error && null != error.networkResponse) {
            // In debug builds the raw response body, decoded with the charset from its headers, is
            // shown for 3.5 seconds.
            if (Requests.DEBUG_ENABLED) {
                try {
                    String jsonString =
                            new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    CloudToast.create(getActivityContext(), jsonString, 3500).show();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
            // Only a 403 that comes with both a context and a target class is recovered. Every
            // other case returns false so the caller can handle it.
            if (originContext != null && targetClass != null && error.networkResponse.statusCode == 403) {
                // The user is reloaded first when none is held, so the token can still be renewed
                // when mUser was never set.
                if (mUser == null) {
                    refreshUser();
                }
                if (mUser != null) {
                    requestPwd(mUser, originContext, targetClass);
                } else {
                    signInAgain(originContext, targetClass);
                }
                // Reported as handled right away, although the recovery finishes later in the
                // request callbacks.
                isErrHandled = true;
            }
        }
        return isErrHandled;
    }

    private void signInAgain(final Context originContext, final Class<?> targetClass) {
        // Several failing requests can end here, and the isFinishing check starts the sign-in
        // screen only once.
        if (isFinishing()) {
            return;
        }
        // The intent is built from the original context and carries args_from_login set to true.
        // This activity finishes afterwards.
        startActivity(new Intent(originContext, targetClass).putExtra("args_from_login", true));
        finish();
    }

    private void requestPwd(final User user, final Context originContext, final Class<?> targetClass) {
        // Only one password request is kept, and an earlier one is cancelled.
        cancel(mGetOriginPwdRequest);
        Requests.add(mGetOriginPwdRequest = Requests.getInstance().getOriginPwd(user.mId, new Response.ResponseListener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                int code = response.optInt("code");
                // Codes 1 and 2 mean success, and code 2 also shows its msg for 2 seconds. Any
                // other code shows msg when present and then takes the error path.
                if (!(code == 1 || code == 2)) {
                    String msg = response.optString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        CloudToast.create(getActivityContext(), msg, 3500).show();
                    }
                    // Passing null sends a refused reply through the same clear-and-sign-in-again
                    // path as a network failure.
                    onErrorResponse(null);
                    return;
                }
                if (code == 2) {
                    String msg = response.optString("msg");
                    CloudToast.create(getActivityContext(), msg, 2000).show();
                }
                String password = response.optString("password");
                // The password comes from the reply. If the field is absent, optString gives an
                // empty string.
                requestToken(user, password, originContext, targetClass);
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                mGetOriginPwdRequest = null;
                signInAgain(originContext, targetClass);
            }
        }));
    }

    private void requestToken(final User user, final String password, final Context originContext,
                              final Class<?> targetClass) {
        cancel(mGetTokenRequest);
        // The password is trimmed before it is sent with the user name.
        Requests.add(mGetTokenRequest = Requests.getInstance().getAuthTokenRequest(user.mUserName, password.trim(),
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            // Any exception while storing the token info is treated like a failed
                            // request.
                            Utils.setTokenInfo(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onErrorResponse(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        mGetTokenRequest = null;
                        String errorString = getString(R.string.network_error);
                        // The toast shows the server's error_description when it is non-empty,
                        // otherwise the generic network_error string. Either way the user is then
                        // sent to sign in.
                        JSONObject errorObject = Utils.parseAuthVolleyError(error);
                        String errorDescription = errorObject.optString("error_description");
                        if (!TextUtils.isEmpty(errorDescription)) {
                            errorString = errorDescription;
                        }
                        CloudToast.create(getActivityContext(), errorString, 2000).show();
                        signInAgain(originContext, targetClass);
                    }
                }));
    }

    /**
     * Asks the server for the bonus point of an action; the server's toast tells the user what
     * was given.
     */
    public void pickUpBonusPoint(String uid, int orderType, String examId, String courseId) {
        // A new bonus query cancels the previous one.
        cancel(mQueryBonusPointRequest);
        Requests.add(mQueryBonusPointRequest =
                Requests.getInstance().queryBonusPoint(uid, orderType, examId, courseId, new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        mQueryBonusPointRequest = null;
                        int code = response.optInt("code");
                        String toastMsg = response.optString("toast");
                        // A toast appears only for code 1 or 2 with a non-empty toast text while
                        // the activity is not finishing. Failures and other codes stay silent.
                        if ((code == 2 || code == 1) && !TextUtils.isEmpty(toastMsg) && !isFinishing()) {
                            CloudToast.create(getActivityContext(), toastMsg, 3500).show();
                        }
                    }

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        mQueryBonusPointRequest = null;
                    }
                }));
    }
}
