/*
 * Covers account registration from the login form's 注册 through the test server, for a student
 * joining a class and for a parent adding two children. It also checks that a wrong texted code
 * keeps the user on the same form, binds an account that the login answers with code 3, and checks
 * that a class number retyped wrongly does not sign in. The helpers run in order: authMobile, then
 * enterStudent for students, then startFromStudentScreen. Results are checked against both the
 * user row stored through CloudContact.Users and the server's records. ShadowGallery is installed
 * for the picture that the student screen saves.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.provider.CloudContact;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * From the host's CloudSdk call through the login form's 注册 and the server stand-in:
 * registering a student or a parent account, and binding an account that the login answers with
 * code 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvaluationJobsTest.ShadowGallery.class)
public class RegisterJobsTest {
    private final Host app;

    public RegisterJobsTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Chooses the role, then enters the mobile, the code texted to it (or a wrong one) and the password. */
    private void authMobile(int role, String mobile, boolean rightCode, String password) {
        app.run(500);
        // The role is passed as a string resource id, and its text is the button clicked in the
        // role dialog.
        app.clickInDialog(app.top().getString(role));
        app.runUntil("LoginActivity[SignInFragment]");
        ((EditText) app.view(R.id.mobile)).setText(mobile);
        app.view(R.id.code).performClick();
        app.run(1000);
        ((EditText) app.view(R.id.verify)).setText(app.server.sentAuthCode(mobile) + (rightCode ? "" : "1"));
        // A null password leaves the field untouched, which the binding path relies on.
        if (password != null) {
            ((EditText) app.view(R.id.password)).setText(password);
        }
        app.view(R.id.next).performClick();
        app.run(1000);
    }

    /** Types the class number and the name, and the password of a new account. */
    private void enterStudent(String classNumber, String name, String password) {
        app.runUntil("LoginActivity[SignInStudentFragment]");
        ((EditText) app.view(R.id.class_id)).setText(classNumber);
        // The run gives the class-number lookup time to fill the class card before it is checked.
        app.run(1000);
        // the class card names its head teacher
        assertEquals("孙丽", ((TextView) app.view(R.id.class_teacher)).getText().toString());
        ((EditText) app.view(R.id.name)).setText(name);
        if (password != null) {
            ((EditText) app.view(R.id.password)).setText(password);
        }
        app.view(R.id.login).performClick();
        app.run(1000);
    }

    /** The account shown on StudentFragment, which stays until its start button, then MainActivity. */
    private String startFromStudentScreen(String name, String password) {
        app.runUntil("LoginActivity[StudentFragment]");
        app.run(1000);
        // Still on StudentFragment after a second, so this screen does not move on by itself.
        assertEquals("LoginActivity[StudentFragment]", app.screen());
        assertTrue(app.shows(app.top().getString(R.string.login_student_name, name)));
        assertTrue(app.shows(app.top().getString(R.string.login_student_password, password)));
        // The account name is the user_name text with its 账号： prefix removed.
        String account = ((TextView) app.view(R.id.user_name)).getText().toString().replace("账号：", "");
        app.click("开始使用");
        // the screen's picture is being saved to the gallery while the button is off
        for (int i = 0; i < 600 && !app.view(R.id.start).isEnabled(); i++) {
            app.run(100);
        }
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("MainActivity[HomeFragment");
        return account;
    }

    /** The stored user's name and role. */
    private String storedUser() {
        try (Cursor c = app.host.getContentResolver().query(CloudContact.Users.CONTENT_URI, null, null, null, null)) {
            // Reads the first stored user as "userName/roleID", or "" when the table is empty. The
            // cursor closes with the try block.
            return c.moveToFirst() ? c.getString(c.getColumnIndex("userName")) + "/" + c.getInt(c.getColumnIndex("roleID")) : "";
        }
    }

    @Test
    public void studentRegistersIntoAClassAndThenLogsIn() {
        app.openLoginForm();
        app.view(R.id.sign_in).performClick();
        authMobile(R.string.role_student, "13900000001", true, "first123");
        enterStudent("100109001", "小新", "secret12");
        app.runUntil("LoginActivity[BindingFragment]");
        app.click("暂不绑定");
        String account = startFromStudentScreen("小新", "secret12");
        // A registered student is stored with roleID 2, the same as the account name on the
        // student screen.
        assertEquals(account + "/2", storedUser());
        JSONObject user = app.server.user(account);
        // The server's record of the class lists the new user's id among its students.
        assertTrue(app.server.classOf("100109001").optJSONArray("students").toString().contains(user.optString("id")));
        // Logging in again with the new password keeps the same stored user.
        app.switchTo(account, "secret12");
        assertEquals(account + "/2", storedUser());
    }

    @Test
    public void parentRegistersWithTheTextedCodeAndAddsAChild() {
        app.openLoginForm();
        app.view(R.id.sign_in).performClick();
        authMobile(R.string.role_parent, "13900000002", true, "parent99");
        // A parent skips the class step and goes straight to adding children.
        app.runUntil("LoginActivity[LoginFragment,ChildrenFragment]");
        ((EditText) app.view(R.id.child_id)).setText("student01");
        app.run(1000);
        assertTrue(app.shows("李明"));
        // a second child goes in the row that adding gives
        app.tap("添加");
        ListView rows = app.view(R.id.list);
        ((EditText) rows.getChildAt(2).findViewById(R.id.child_id)).setText("student02");
        app.run(1000);
        assertTrue(app.shows("陈静"));
        app.click("绑定");
        app.runUntil("MainActivity[HomeFragment");
        // A parent is stored with roleID 5, so removing "/5" leaves the account name to look up on
        // the server.
        JSONObject parent = app.server.user(storedUser().replace("/5", ""));
        assertEquals("13900000002", parent.optString("mobile"));
        // Both children's ids are bound to the parent, in the order they were added.
        assertEquals("[20001,20002]", parent.optJSONArray("children").toString());
    }

    @Test
    public void aWrongAuthCodeShowsTheAppsMessageAndStays() {
        app.openLoginForm();
        app.view(R.id.sign_in).performClick();
        authMobile(R.string.role_parent, "13900000003", false, "parent99");
        assertEquals(app.top().getString(R.string.send_auth_code_error),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals("LoginActivity[SignInFragment]", app.screen());
    }

    /** A login answered with code 3 binds that account as a student, with the login's password. */
    @Test
    public void anAccountToBindBecomesAStudent() {
        app.openLoginForm();
        // The server answers this login with code 3, which leads into the phone check without a
        // new password.
        app.submitLogin("platform01", "platform123");
        authMobile(R.string.role_student, "13900000004", true, null);
        enterStudent("100109001", "小北", null);
        // The bound account keeps its name, and the student screen shows the login's password.
        assertEquals("platform01", startFromStudentScreen("小北", "platform123"));
        assertEquals("platform01/2", storedUser());
        assertEquals("13900000004", app.server.user("platform01").optString("mobile"));
    }

    @Test
    public void aClassNumberMistypedAfterTheRightOneDoesNotSignIn() {
        app.openLoginForm();
        app.view(R.id.sign_in).performClick();
        authMobile(R.string.role_student, "13900000001", true, "first123");
        app.runUntil("LoginActivity[SignInStudentFragment]");
        ((EditText) app.view(R.id.class_id)).setText("100109001");
        app.run(1000);
        ((EditText) app.view(R.id.class_id)).setText("100109999");
        app.run(1000);
        ((EditText) app.view(R.id.name)).setText("小新");
        ((EditText) app.view(R.id.password)).setText("secret12");
        app.view(R.id.login).performClick();
        app.run(1000);
        assertEquals("LoginActivity[SignInStudentFragment]", app.screen());
    }
}
