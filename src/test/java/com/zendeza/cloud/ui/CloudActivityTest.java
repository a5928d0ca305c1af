/*
 * Checks how CloudActivity handles Back and how it reacts to an HTTP 403. Back is first offered to
 * the shown fragment, which may keep it or pass it on to the activity, and a fragment hidden under
 * a back-stack entry is shown again when that entry pops. A 403 with a known user renews the token
 * from the test server without leaving the screen; with no user, it starts the sign-in screen it
 * was given.
 */
package com.zendeza.cloud.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.ycl.volley.NetworkResponse;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.stubserver.CloudServer;
import com.zendeza.common.BaseFragment;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApplication.class)
public class CloudActivityTest {

    /**
     * Carries only status 403, with an empty body and no headers; both 403 tests share it.
     */
    private static final VolleyError FORBIDDEN =
            new VolleyError(new NetworkResponse(403, new byte[0], Collections.<String, String>emptyMap()));

    /** Takes Back itself, or, once told to leave, goes back from the activity. */
    public static class ShownFragment extends BaseFragment {
        /**
         * mAsked counts how often the activity offered Back, and mLeave makes the next offer pass
         * Back on to the activity.
         */
        int mAsked;
        boolean mLeave;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }

        @Override
        public boolean onFragmentBackPressed() {
            mAsked++;
            if (mLeave) {
                onActivityBackPressed();
            }
            // Returning true tells the activity that Back was handled, even when the fragment has
            // already passed it on.
            return true;
        }
    }

    /** Stands for LoginActivity, the screen the app's callers pass. */
    public static class SignInScreen extends Activity {
    }

    @Test
    public void backIsOfferedToTheShownFragmentFirst() {
        CloudActivity activity = Robolectric.setupActivity(CloudActivity.class);
        ShownFragment fragment = new ShownFragment();
        activity.getSupportFragmentTransaction().add(android.R.id.content, fragment).commitNow();

        activity.onBackPressed();
        assertEquals(1, fragment.mAsked);
        // The fragment kept Back, so the activity stays open.
        assertFalse(activity.isFinishing());

        // The fragment leaves through the activity: it is not asked again, the activity finishes
        fragment.mLeave = true;
        activity.onBackPressed();
        // Going on through onActivityBackPressed must not offer Back to the fragment a second
        // time, or the call would loop; the count stays at 2 and the activity finishes.
        assertEquals(2, fragment.mAsked);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOverAHiddenFragmentShowsItAgain() {
        CloudActivity activity = Robolectric.setupActivity(CloudActivity.class);
        ShownFragment first = new ShownFragment();
        activity.getSupportFragmentTransaction().add(android.R.id.content, first).commitNow();

        // hide keeps the first fragment added but hidden, and the second goes on the back stack,
        // so Back pops it instead of finishing.
        activity.hide(first);
        activity.getSupportFragmentTransaction().add(android.R.id.content, new BaseFragment())
                .addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(first.isHidden());

        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(first.isHidden());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forbiddenRenewsTheUsersToken() throws Exception {
        CloudServer server = CloudServer.start();
        try {
            CloudActivity activity = Robolectric.setupActivity(CloudActivity.class);
            // Only the id and the user name are set, and the renewal must reach 30001 through this
            // user, since that is the id stored afterwards.
            activity.mUser = new User(new JSONObject().put("id", 30001).put("userName", "teacher01"));
            CloudApplication app = (CloudApplication) CloudApplication.getInstance();

            // true means the activity handled the 403 itself.
            assertTrue(activity.onNetWorkError(FORBIDDEN, activity, SignInScreen.class));
            long end = System.currentTimeMillis() + 5000;
            // The renewal answers later, so the looper is pumped until a token is stored or five
            // seconds have passed.
            while (TextUtils.isEmpty(app.getAuthToken()) && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals("30001", app.getAuthUserId());
            // No activity was started, so the user stays on this screen.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void forbiddenWithNoUserToRenewSendsToSignIn() {
        // mUser is left unset, so there is no user to renew a token for.
        CloudActivity activity = Robolectric.setupActivity(CloudActivity.class);

        assertTrue(activity.onNetWorkError(FORBIDDEN, activity, SignInScreen.class));

        // The started intent names the class that was passed in, not a fixed sign-in screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInScreen.class.getName(), next.getComponent().getClassName());
        // LoginActivity.ARGS_FROM_LOGIN: straight to its sign-in form
        assertTrue(next.getBooleanExtra("args_from_login", false));
        assertTrue(activity.isFinishing());
    }
}
