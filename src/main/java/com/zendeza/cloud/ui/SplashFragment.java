/*
 * Shows the splash screen and decides where the app goes next. After a fixed delay the view
 * animator either flips to an optional channel image and waits again, or goes straight to the home
 * step. That step either signs an SDK host in over the network or reads the stored user on a
 * background task. Network sign-in chains requests (find user then login by uid, or add/update
 * user), then fetches a token and hands the user to the host through Callback. Every in-flight
 * request and the task sit in fields so a repeat cancels the earlier one and onDestroy can cancel
 * them; failures show a toast and finish the activity a second later.
 */
package com.zendeza.cloud.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ViewAnimator;

import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.util.Utils;
import com.zendeza.cloud.view.CloudToast;
import com.zendeza.common.content.TrackAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashFragment extends CloudFragment {

    public static final String TAG = "SplashFragment";

    /**
     * Delay before leaving the first splash page, whether the next step is the channel image or
     * the home step.
     */
    public static final int SPLASH_APP_DISPLAY_TIME_MILLIS = 1500;

    /**
     * Extra time the channel image stays up; with both delays the home step starts about 1500 +
     * 500 = 2000 ms after the view is created.
     */
    public static final int SPLASH_THIRD_DISPLAY_TIME_MILLIS = 500;

    /**
     * Floor enforced inside LoadUserInfoTask, counted from onAttach, so a fast local lookup still
     * keeps the splash visible for two seconds.
     */
    public static final long SPLASH_MINIMUM_SHOWN_TIME_MS = 2000;

    private ViewAnimator mSplashView;
    private Callback mCallback;
    /**
     * Set in onAttach and read on the background thread by LoadUserInfoTask's wait loop.
     */
    private long mSplashShowStartTimeMs;

    /**
     * Cleared by the task itself on success or cancel, and cancelled in onDestroy.
     */
    private LoadUserInfoTask mLoadUserInfoTask;

    /**
     * Each request field is held so a new call of the same kind cancels the one still running;
     * error listeners set their own field back to null.
     */
    private Request mGetTokenRequest;

    private Request mLoginRequest;

    private Request mFindUserRequest;

    private Request mAddOrUpdateUserRequest;

    private Request mRefreshTokenRequest;

    /**
     * True only when a splash_channel_img drawable exists in the package; decides which runnable
     * the first delay posts.
     */
    private boolean mHasThirdSplash;

    private ProgressBar mProgressBar;

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast so every later mCallback call can assume a host that implements Callback.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity contains this SplashFragment should"
                    + " implement its Callback");
        }
        mCallback = (Callback) activity;
        // Start of the minimum display window that LoadUserInfoTask waits out.
        mSplashShowStartTimeMs = System.currentTimeMillis();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSplashView = findView(R.id.splash);
        mProgressBar = findView(R.id.pb_loading);
        // Display channel splash if there have one
        int channelIconId = getResources().getIdentifier("splash_channel_icon",
                "drawable", getActivityContext().getPackageName());
        // getIdentifier returns 0 when no such drawable is bundled, so the stub stays uninflated
        // and no channel icon is shown.
        if (channelIconId > 0) {
            ViewStub viewStub = findView(R.id.vs_splash_channel);
            viewStub.inflate();
            ImageView imageView = findView(R.id.splash_channel);
            imageView.setImageResource(channelIconId);
        }

        // A second optional drawable; when present it is inflated into the animator and becomes
        // the page mStartThirdRunnable flips to.
        int thirdImgId = getResources().getIdentifier("splash_channel_img",
                "drawable", getActivityContext().getPackageName());

        if (thirdImgId > 0) {
            mHasThirdSplash = true;
            ViewStub viewStub = findView(R.id.vs_splash_third);
            viewStub.inflate();
            ImageView imageView = findView(R.id.splash_third);
            imageView.setImageResource(thirdImgId);
        }

        // Both runnables are posted on mSplashView so onDestroyView can remove whichever is still
        // pending.
        if (mHasThirdSplash) {
            mSplashView.postDelayed(mStartThirdRunnable, SPLASH_APP_DISPLAY_TIME_MILLIS);
        } else {
            mSplashView.postDelayed(mStartHomeRunnable, SPLASH_APP_DISPLAY_TIME_MILLIS);
        }
    }


    /**
     * Home step. SDK hosts skip local storage: with an empty city id only the virtual id is looked
     * up, otherwise the user is added or updated with role and city. Other hosts load the stored
     * user off the main thread.
     */
    private final Runnable mStartHomeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCallback.isSdk()) {
                if (TextUtils.isEmpty(mCallback.getSdkCityId())) loginWithVirtualId(mCallback.getSdkUserId());
                else loginWithVirtualIdRoleCityId(mCallback.getSdkUserId(), mCallback.getSdkRole(), mCallback.getSdkCityId());
                return;
            }
            mLoadUserInfoTask = new LoadUserInfoTask();
            mLoadUserInfoTask.executeParallel();
            // Drops any still-queued copy of this runnable so the home step is not started a
            // second time.
            mSplashView.removeCallbacks(mStartHomeRunnable);
        }
    };

    private final Runnable mStartThirdRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves the animator from the app splash to the channel image, then schedules the home
            // step after the shorter delay.
            mSplashView.showNext();
            mSplashView.removeCallbacks(mStartThirdRunnable);
            mSplashView.postDelayed(mStartHomeRunnable, SPLASH_THIRD_DISPLAY_TIME_MILLIS);
        }
    };

    /**
     * Login with account id
     *
     * @param virtualUserId
     */
    private void loginWithVirtualId(String virtualUserId) {
        // Cancels an earlier lookup so only the latest response drives the flow.
        if (mFindUserRequest != null) {
            mFindUserRequest.cancel();
        }
        Requests.add(mFindUserRequest = Requests.getInstance().findUserByVirtualId(virtualUserId,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CloudToast.create(getActivityContext(),
                                getString(R.string.network_error),
                                2000).show();
                        mFindUserRequest = null;

                        mProgressBar.setVisibility(View.GONE);
                        delayFinishActivity();
                    }

                    @Override
                    public void onResponse(JSONObject result) {
                        // Only code 1 continues, with uid naming the account passed to login; any
                        // other code, including a missing one, which optInt reads as 0, shows the
                        // server's msg and closes the activity.
                        int r = result.optInt("code");
                        if (r == 1) {
                            String uid = result.optString("uid");
                            login(uid);
                        } else {
                            CloudToast.create(getActivityContext(),
                                    result.optString("msg"), 2000).show();
                            delayFinishActivity();
                        }
                    }
                }
        ));
    }

    /**
     * Adds or updates the user by virtual id, role and city id, then requests a token.
     */
    private void loginWithVirtualIdRoleCityId(String virtualId, final String role, final String cityId) {
        // Cancels an earlier add/update so only the latest response drives the flow.
        if (mAddOrUpdateUserRequest != null) {
            mAddOrUpdateUserRequest.cancel();
        }
        Requests.add(mAddOrUpdateUserRequest = Requests.getInstance().addOrUpdateOpUser(
                virtualId,
                role,
                cityId,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CloudToast.create(getActivityContext(),
                                getString(R.string.network_error),
                                2000).show();
                        mAddOrUpdateUserRequest = null;
                        mProgressBar.setVisibility(View.GONE);
                        delayFinishActivity();
                    }

                    @Override
                    public void onResponse(JSONObject result) {
                        final JSONObject userJson;
                        String password;

                        final int r = result.optInt("code");
                        // Codes 1 and 2 both continue, and 2 also shows the server's msg. Code 0
                        // shows msg and closes; any other code shows a non-empty msg for 3.5 s and
                        // then runs the error path with a null error, which adds the network-error
                        // toast.
                        if (r == 1 || r == 2) {
                            if (r == 2) {
                                String msg = result.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            // The user is built from the nested user object, while subject comes
                            // from the top level of the response.
                            userJson = result.optJSONObject("user");
                            User user = new User(userJson);
                            user.mSubject = result.optString("subject");

                            // For role 3 the classes array is joined with commas and no trailing
                            // separator, e.g. ["a","b","c"] becomes "a,b,c"; an empty array gives
                            // an empty string.
                            if (user.mRole == 3) {
                                JSONArray array = result.optJSONArray("classes");
                                try {
                                    if (array != null && !(array.toString()).equals("")) {


                                        StringBuilder sb = new StringBuilder();

                                        for (int j = 0; j < array.length(); j++) {
                                            if (j == array.length() - 1) {
                                                sb.append(array.optString(j));
                                            } else {
                                                sb.append(array.optString(j)).append(",");
                                            }
                                        }
                                        user.mClazz = sb.toString();
                                    }
                                } catch (Exception e) {
                                }
                            }

                            // The password from this response is what requestToken trims and sends
                            // with the user's mUserName.
                            password = result.optString("password");

                            requestToken(user, password);
                        } else if (r == 0) {
                            String msg = result.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                            delayFinishActivity();
                        } else {
                            String msg = result.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg,
                                        3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }
                }
        ));
    }


    /**
     * Exchanges the account's user name and password for a token. On success the credentials go to
     * the host, Utils.setTokenInfo stores the token response, and the host receives the user
     * through loginSuccess; if storing or loginSuccess throws, the error path runs with a null
     * error.
     */
    private void requestToken(final User user, String password) {
        if (mGetTokenRequest != null) {
            mGetTokenRequest.cancel();
        }

        // Read once before the request so the success listener reports the same user name that was
        // sent.
        final String account = user.mUserName;

        Requests.add(mGetTokenRequest = Requests.getInstance().getAuthTokenRequest(
                account,
                password.trim(),
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mGetTokenRequest = null;
                        mProgressBar.setVisibility(View.GONE);
                        // Skipped once the fragment is detached, since getString needs an attached
                        // fragment; in that case the activity is not finished from here.
                        if (getActivity() != null) {
                            String errorMessage = getString(R.string.network_error);
                            // Prefers the server's error_description over the generic network
                            // message whenever it is non-empty.
                            JSONObject errorObject = Utils.parseAuthVolleyError(error);
                            String errorDesp = errorObject.optString("error_description");
                            if (!TextUtils.isEmpty(errorDesp)) {
                                errorMessage = errorDesp;
                            }
                            CloudToast.create(getActivityContext(),
                                    errorMessage, 2000).show();
                            delayFinishActivity();
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {

                        // Credentials reach the host before the token is stored, so they are set
                        // even when setTokenInfo then throws.
                        mCallback.setXPlatformUserName(account);
                        mCallback.setXPlatformPassWord(password);
                        try {
                            Utils.setTokenInfo(response);
                            // The save listener passed here does nothing; what happens next is up
                            // to the host's loginSuccess.
                            mCallback.loginSuccess(user,
                                    new LoginActivity.SaveUserListener() {
                                        @Override
                                        public void onSuccess(User user) {
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            onErrorResponse(null);
                        }
                    }
                }
        ));
    }

    /**
     * Shows a dialog to choose the data level of the user
     */
    private void showLevelChooseDialog(final User user) {
        LayoutInflater inflater = LayoutInflater.from(getActivityContext());
        RadioGroup dlgContent = (RadioGroup) inflater.inflate(R.layout.level_choose_dialog, (ViewGroup) findView(R.id.container));

        dlgContent.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to mStatus: level_default gives 0, level_1 gives 1,
                // level_2 gives 2, and any other id gives 3. With no button checked, mStatus keeps
                // the value parsed into the user.
                if (checkedId == R.id.level_default) {
                    user.mStatus = 0;
                } else if (checkedId == R.id.level_1) {
                    user.mStatus = 1;
                } else if (checkedId == R.id.level_2) {
                    user.mStatus = 2;
                } else {
                    user.mStatus = 3;
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Please choose level");
        builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // loginSuccess runs only from the positive button; because the dialog is not
                // cancelable, the user must confirm a choice to continue.
                mCallback.loginSuccess(user, new LoginActivity.SaveUserListener() {
                    @Override
                    public void onSuccess(User user) {
                    }
                });
            }
        });
        builder.setCancelable(false);

        builder.setView(dlgContent);

        builder.show();
    }

    private void delayFinishActivity() {
        // Finishes the host one second later, after the toast shown just before has appeared; the
        // null check covers a fragment detached in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }, 1000);
    }

    /**
     * Logs in by the uid that loginWithVirtualId found and parses the reply the same way as
     * loginWithVirtualIdRoleCityId before requesting a token. Here a transport error shows the
     * account-and-password message instead of the network message, and the progress bar is hidden
     * before the token request starts.
     */
    private void login(String uid) {
        if (mLoginRequest != null) {
            mLoginRequest.cancel();
        }
        Requests.add(mLoginRequest = Requests.getInstance().loginRequestByUserId(uid,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CloudToast.create(getActivityContext(),
                                getString(R.string.error_account_and_password),
                                2000).show();
                        mLoginRequest = null;
                        mProgressBar.setVisibility(View.GONE);
                        delayFinishActivity();
                    }

                    @Override
                    public void onResponse(JSONObject result) {
                        final JSONObject userJson;

                        final int r = result.optInt("code");
                        // Same code handling as the add/update path: 1 and 2 continue, with 2 also
                        // showing msg; 0 shows msg and closes; anything else falls into the error
                        // path.
                        if (r == 1 || r == 2) {
                            if (r == 2) {
                                String msg = result.optString("msg");
                                CloudToast.create(getActivityContext(), msg, 2000).show();
                            }
                            userJson = result.optJSONObject("user");
                            User user = new User(userJson);
                            user.mSubject = result.optString("subject");

                            // Role 3 users get their classes joined with commas into mClazz, e.g.
                            // ["x","y"] becomes "x,y".
                            if (user.mRole == 3) {
                                JSONArray array = result.optJSONArray("classes");
                                try {
                                    if (array != null && !(array.toString()).equals("")) {


                                        StringBuilder sb = new StringBuilder();

                                        for (int j = 0; j < array.length(); j++) {
                                            if (j == array.length() - 1) {
                                                sb.append(array.optString(j));
                                            } else {
                                                sb.append(array.optString(j)).append(",");
                                            }
                                        }
                                        user.mClazz = sb.toString();
                                    }
                                } catch (Exception e) {
                                }
                            }

                            mProgressBar.setVisibility(View.GONE);
                            requestToken(user, result.optString("password"));
                        } else if (r == 0) {
                            String msg = result.optString("msg");
                            CloudToast.create(getActivityContext(), msg, 2000).show();
                            delayFinishActivity();
                        } else {
                            String msg = result.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                CloudToast.create(getActivityContext(), msg,
                                        3500).show();
                            }
                            onErrorResponse(null);
                        }
                    }
                }
        ));
    }


    @Override
    public void onDestroyView() {
        // Removes both pending runnables so neither fires after the view is gone.
        mSplashView.removeCallbacks(mStartThirdRunnable);
        mSplashView.removeCallbacks(mStartHomeRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels each request still held and cancels the load task with interruption, clearing
        // its field.
        if (mLoginRequest != null) {
            mLoginRequest.cancel();
        }
        if (mFindUserRequest != null) {
            mFindUserRequest.cancel();
        }
        if (mAddOrUpdateUserRequest != null) {
            mAddOrUpdateUserRequest.cancel();
        }
        if (mRefreshTokenRequest != null) {
            mRefreshTokenRequest.cancel();
        }
        if (mLoadUserInfoTask != null) {
            mLoadUserInfoTask.cancel(true);
            mLoadUserInfoTask = null;
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Delegates back to onActivityBackPressed and reports the event as handled, so the splash
        // never just pops.
        onActivityBackPressed();
        return true;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    /**
     * Contract the host activity must implement; onAttach rejects any activity that doesn't.
     */
    public interface Callback {
        boolean isSdk();

        void loadSuccess(SplashFragment fragment, User user);

        void showGuiderFragment(SplashFragment fragment);

        void showLoginFragment(SplashFragment fragment);

        void setXPlatformUserName(String userName);

        void setXPlatformPassWord(String passWord);

        String getSdkRole();

        String getSdkUserId();

        String getSdkCityId();

        void loginSuccess(User user, LoginActivity.SaveUserListener listener);
    }


    /**
     * Reads the first row of the users provider on a background thread as the stored user, then
     * routes from it on the main thread.
     */
    class LoadUserInfoTask extends TrackAsyncTask<Void, Void, User> {
        @Override
        protected User doInBackground(Void... params) {
            Cursor cursor = null;
            User user = null;

            if (getActivityContext() != null) {

                cursor = getActivityContext().getContentResolver().query(CloudContact.Users.CONTENT_URI, null, null, null, null);
                if (cursor != null) {
                    // An empty table or a failed moveToFirst leaves the user null, which onSuccess
                    // treats as "nobody signed in".
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        user = new User(cursor);
                    }
                    cursor.close();
                }

                // Make sure the splash display for a certain time
                while ((System.currentTimeMillis() - mSplashShowStartTimeMs)
                        < SPLASH_MINIMUM_SHOWN_TIME_MS) {
                    // Yields until the minimum time since onAttach has passed; e.g. if the query
                    // ends 1700 ms after attach it spins about 300 ms more. There is no wait when
                    // the context is already gone.
                    Thread.yield();
                }
            }
            return user;
        }

        @Override
        protected void onSuccess(User result) {
            mLoadUserInfoTask = null;
            // With no stored user, the first_login flag in the private preferences picks the login
            // screen; when the flag is unset it reads false and the guider is shown.
            if (result == null) {
                SharedPreferences sharedPreferences = null;
                if (getActivityContext() != null) {
                    sharedPreferences = getActivityContext().getSharedPreferences(
                            "com.zendeza.cloud", Activity.MODE_PRIVATE);
                    boolean firstLogin = sharedPreferences.getBoolean("first_login", false);
                    if (firstLogin) {
                        mCallback.showLoginFragment(SplashFragment.this);
                    } else {
                        mCallback.showGuiderFragment(SplashFragment.this);
                    }
                }
            } else {
                // A stored user still has its token expiry checked before the host is told loading
                // succeeded.
                checkAccessToken(result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mLoadUserInfoTask = null;
        }
    }

    /**
     * Refreshes only when the stored expiry is positive and already past, e.g. expiry 5000 with
     * the clock at 6000. An expiry of zero or less, or one in the future, passes the user straight
     * to the host.
     */
    private void checkAccessToken(User user) {
        long expiredTime = ((CloudApplication) CloudApplication.getInstance()).getExpiresIn();
        if (expiredTime > 0 && expiredTime < System.currentTimeMillis()) {
            RequestRevokeToken(user);
        } else {
            mCallback.loadSuccess(this, user);
        }
    }

    /**
     * Requests a token refresh through refreshTokenRequest. Success and failure both end in
     * loadSuccess with the same user, so the host always proceeds; a failure first goes to
     * dealWithAuthError, and a setTokenInfo exception is only printed.
     */
    private void RequestRevokeToken(User user) {
        if (mRefreshTokenRequest != null) {
            mRefreshTokenRequest.cancel();
        }
        final User userLocal = user;
        Requests.add(mRefreshTokenRequest = Requests.getInstance().refreshTokenRequest(
                new Response.ResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Utils.setTokenInfo(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mCallback.loadSuccess(SplashFragment.this, userLocal);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRefreshTokenRequest = null;
                        dealWithAuthError(error);
                        mCallback.loadSuccess(SplashFragment.this, userLocal);
                    }
                }));
    }

}
