/*
 * Runs login and account flows through the host's CloudSdk entry and the app's screens. Each test
 * checks the result through the Users content provider, the CloudApplication token and
 * preferences, the latest toast and the current screen name. The logIn helper also confirms that
 * each role's tab set loads without the error text. Each test uses its own Host, closed in
 * tearDown.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.CloudSdk;
import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.request.Requests;
import com.zendeza.cloud.ui.TabViewPager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Each from the host's CloudSdk call through the app's screens and the
 * server stand-in: logging in or resuming, resetting and changing the password, logging out, About.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final Host app;

    public LoginJobsTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private static CloudApplication cloud() {
        // The instance is cast to CloudApplication for its token, expiry and preference getters.
        return (CloudApplication) CloudApplication.getInstance();
    }

    /** Logs in and checks that MainActivity opens each of the role's tabs without an error. */
    private void logIn(String account, String password, String... tabs) {
        app.submitLogin(account, password);
        app.runUntil("MainActivity[HomeFragment");
        ViewPager pager = ((TabViewPager) app.view(R.id.tab_pager)).getViewPager();
        // The tab count must equal the names given, so a role with an extra or missing tab fails
        // here.
        assertEquals(tabs.length, pager.getAdapter().getCount());
        for (int i = 0; i < tabs.length; i++) {
            // Each tab is selected in order and given 1500 ms to load. The helper then checks that
            // the screen name contains the fragment name and that the load-error text is absent.
            pager.setCurrentItem(i);
            app.run(1500);
            assertTrue(app.screen(), app.screen().contains(tabs[i]));
            assertTrue("error shown on " + tabs[i], !app.shows("加载失败，点击重试"));
        }
    }

    private String toast() {
        // The latest toast's view is read as a TextView, so the text checked is what the toast
        // shows.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** The stored user's name and role, or "" when none is stored. */
    private String storedUser() {
        // The try closes the cursor. Only the first row is read, as userName/roleID, for example
        // teacher01/3.
        try (Cursor c = app.host.getContentResolver().query(CloudContact.Users.CONTENT_URI, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("userName")) + "/" + c.getInt(c.getColumnIndex("roleID")) : "";
        }
    }

    @Test
    public void firstRunIntroducesThenTeacherLogsIn() {
        app.openLoginForm();
        logIn("teacher01", "teach123", "HomeFragment", "PrepareListFragment", "HomeworkTeacherReportFragment", "ProfileFragment");
        assertEquals("teacher01/3", storedUser());
        // 30001 is the uid the logout test later calls with.
        assertEquals("30001", cloud().getAuthUserId());
    }

    @Test
    public void storedUserResumesAndAnExpiredTokenIsRefreshedFirst() {
        app.openLoginForm();
        logIn("student01", "study123", "HomeFragment", "HomeworkStudentReportFragment", "ClassFragment", "ProfileFragment");
        String token = cloud().getAuthToken();
        // Leaving and calling startLogin again with an unexpired token must resume straight into
        // MainActivity with the same token.
        app.leave();
        CloudSdk.getInstance().startLogin(app.host);
        app.runUntil("MainActivity[HomeFragment");
        assertEquals(token, cloud().getAuthToken());

        app.leave();
        // Setting expires_in one second in the past forces startLogin to refresh first, giving a
        // new token whose expiry is in the future.
        cloud().getPreferences().edit().putLong("expires_in", System.currentTimeMillis() - 1000).apply();
        CloudSdk.getInstance().startLogin(app.host);
        app.runUntil("MainActivity[HomeFragment");
        assertNotEquals(token, cloud().getAuthToken());
        assertTrue(cloud().getExpiresIn() > System.currentTimeMillis());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        app.openLoginForm();
        // The checks come in order: an empty account is refused first, then an empty password.
        // Only then is a wrong password sent, and that step waits longer for the reply.
        app.submitLogin("", "");
        app.run(500);
        assertEquals(app.top().getString(R.string.empty_account_tips), toast());
        app.submitLogin("teacher01", "");
        app.run(500);
        assertEquals(app.top().getString(R.string.class_manger_tip_nopwd), toast());
        app.submitLogin("teacher01", "wrong123");
        app.run(2000);
        assertEquals(app.top().getString(R.string.error_account_and_password), toast());
        // A refused login leaves the form open and stores no user.
        assertEquals("LoginActivity[LoginFragment]", app.screen());
        assertEquals("", storedUser());
    }

    /** From the login form, parent 13800000005 asks for a code and sends it with a new password. */
    private void sendPasswordReset() {
        app.openLoginForm();
        app.view(R.id.forgot_password).performClick();
        app.runUntil("LoginActivity[PasswordFragment]");
        ((EditText) app.view(R.id.mobile)).setText("13800000005");
        app.view(R.id.code).performClick();
        // The wait lets the code request finish. The next lines read the code the server recorded
        // for this number, so the reset uses the code that was actually sent.
        app.run(1000);
        ((EditText) app.view(R.id.verify)).setText(app.server.sentAuthCode("13800000005"));
        ((EditText) app.view(R.id.password)).setText("parent456");
        // The helper stops after tapping next, and callers run the looper and confirm the dialog
        // themselves.
        app.view(R.id.next).performClick();
    }

    @Test
    public void forgottenPasswordIsResetWithTheTextedCode() {
        sendPasswordReset();
        app.run(1000);
        app.clickInDialog(app.top().getString(R.string.login_now));
        app.runUntil("LoginActivity[LoginFragment]");
        // The new password logs in, and the parent sees three tabs.
        logIn("parent001", "parent456", "HomeFragment", "HomeworkStudentReportFragment", "ProfileFragment");
    }

    /** Opens the Profile tab, the last one, and clicks the item of the given id. */
    private void openFromProfile(int id) {
        ViewPager pager = ((TabViewPager) app.view(R.id.tab_pager)).getViewPager();
        // Profile is the last tab, so the pager's last index is used.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        app.run(500);
        app.view(id).performClick();
        app.run(500);
    }

    @Test
    public void passwordIsChangedFromProfile() {
        app.openLoginForm();
        logIn("student01", "study123", "HomeFragment", "HomeworkStudentReportFragment", "ClassFragment", "ProfileFragment");
        openFromProfile(R.id.tv_usersafe_layout);
        assertTrue(app.screen(), app.screen().contains("ModifyPwdFragment"));
        ((EditText) app.view(R.id.curr_pwd)).setText("study123");
        // a password of 17 is refused, with the lengths the check allows
        ((EditText) app.view(R.id.new_pwd)).setText("study789study7890");
        // The length message appears even though the confirm field is still empty.
        app.view(R.id.confirm).performClick();
        app.run(500);
        assertEquals("密码为6到16位", toast());
        ((EditText) app.view(R.id.new_pwd)).setText("study789");
        ((EditText) app.view(R.id.new_pwd_confirm)).setText("study789");
        app.view(R.id.confirm).performClick();
        app.run(1000);
        // Confirms the success dialog, then logs out from Profile so the old password can be
        // tried.
        app.clickInDialog(app.top().getString(R.string.sure));
        openFromProfile(R.id.exit);
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("LoginActivity[LoginFragment]");
        app.submitLogin("student01", "study123");
        app.run(2000);
        // The old password is now refused.
        assertEquals(app.top().getString(R.string.error_account_and_password), toast());
        logIn("student01", "study789", "HomeFragment", "HomeworkStudentReportFragment", "ClassFragment", "ProfileFragment");
    }

    @Test
    public void logoutClearsTheStoredUserAndToken() throws Exception {
        app.openLoginForm();
        logIn("teacher01", "teach123", "HomeFragment", "PrepareListFragment", "HomeworkTeacherReportFragment", "ProfileFragment");
        // Keeps the header value, token type and token, as it was before logout.
        String token = cloud().getTokenType() + " " + cloud().getAuthToken();
        openFromProfile(R.id.exit);
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("LoginActivity[LoginFragment]");
        assertEquals("", storedUser());
        assertEquals("", cloud().getAuthToken());
        HttpURLConnection call = (HttpURLConnection) new URL(app.server.url() + "/api/user/classes?role=3&uid=30001").openConnection();
        call.setRequestProperty("X-TECHU-AUTH", token);
        // The old header now gets 403, so logout also ended the token on the server, not only on
        // the device.
        assertEquals(403, call.getResponseCode());
    }

    /** A host that calls setIsDebug(true) gets the test server's name in About. */
    @Test
    public void aboutShowsVersionChannelAndServer() {
        // The server value is saved and restored in finally along with the debug flag, so a failed
        // login here leaves neither setting for later tests.
        String server = Requests.mServer;
        CloudSdk.getInstance().setIsDebug(true);
        try {
            app.openLoginForm();
            logIn("parent001", "parent123", "HomeFragment", "HomeworkStudentReportFragment", "ProfileFragment");
            openFromProfile(R.id.tv_about_layout);
        } finally {
            CloudSdk.getInstance().setIsDebug(false);
            Requests.mServer = server;
        }
        assertTrue(app.screen(), app.screen().contains("AboutFragment"));
        assertEquals("2.0.0", ((TextView) app.view(R.id.version_value)).getText().toString());
        // Three taps on the logo show the info toast, built from about_app_info with 20, "sdk" and
        // the about_test text.
        for (int i = 0; i < 3; i++) {
            app.view(R.id.inner_logo).performClick();
        }
        assertEquals(app.top().getString(R.string.about_app_info, 20, "sdk", app.top().getString(R.string.about_test)), toast());
    }

    /** An account typed with spaces around it logs in as that account. */
    @Test
    public void accountTypedWithSpacesAroundLogsIn() {
        app.openLoginForm();
        // logIn passes only if the padded account still reaches MainActivity with student01's four
        // tabs.
        logIn(" student01 ", "study123", "HomeFragment", "HomeworkStudentReportFragment", "ClassFragment", "ProfileFragment");
    }

    /** A new password being saved while the screen pauses and resumes still ends in its success dialog. */
    @Test
    public void passwordSavedWhileTheScreenPausesEndsOnResume() {
        app.openLoginForm();
        logIn("student01", "study123", "HomeFragment", "HomeworkStudentReportFragment", "ClassFragment", "ProfileFragment");
        openFromProfile(R.id.tv_usersafe_layout);
        ((EditText) app.view(R.id.curr_pwd)).setText("study123");
        ((EditText) app.view(R.id.new_pwd)).setText("study789");
        ((EditText) app.view(R.id.new_pwd_confirm)).setText("study789");
        app.view(R.id.confirm).performClick();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause and resume run right after confirm and before the looper runs the request. The
        // reply therefore arrives after the resume and must still raise the success dialog.
        instrumentation.callActivityOnPause(app.top());
        instrumentation.callActivityOnResume(app.top());
        app.run(1000);
        app.clickInDialog(app.top().getString(R.string.sure));
        // Confirming the dialog must leave ModifyPwdFragment.
        assertTrue(app.screen(), !app.screen().contains("ModifyPwdFragment"));
    }

    @Test
    public void aPasswordResetSentJustBeforeTheScreenTurnsOffIsAnswered() {
        sendPasswordReset();
        // The pause comes right after next is tapped, before the reply, which must still raise the
        // login_now dialog after resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.top());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.top());
        app.run(1000);
        app.clickInDialog(app.top().getString(R.string.login_now));
        app.runUntil("LoginActivity[LoginFragment]");
    }
}
