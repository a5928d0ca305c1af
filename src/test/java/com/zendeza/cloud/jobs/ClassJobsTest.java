/*
 * Drives the class screens end to end under Robolectric. Each test logs a fixture account in
 * through Host, then walks the screens by tapping views, list rows, dialog buttons and popup menu
 * items. It then checks both what the screens show and the records that app.server holds. The
 * helpers are layered: viewOf finds a view inside a named fragment of the top activity, texts and
 * rows flatten list rows into text, row and tapRow find and tap a row by the text it shows, and
 * classMenu and confirmPassword drive the long-press menu and the password dialog. JUnit makes a
 * new instance for each test, so every test gets its own Host, which tearDown closes.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.stubserver.CloudServer;
import com.zendeza.cloud.ui.MainActivity;
import com.zendeza.cloud.ui.TabViewPager;
import com.zendeza.cloud.view.ContentView;

import androidx.test.platform.app.InstrumentationRegistry;

import antistatic.spinnerwheel.WheelVerticalView;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each from the login through the app's screens and the server stand-in:
 * binding a child, creating and joining classes, seeing and managing a class's members,
 * transferring, promoting, stopping and quitting a class.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassJobsTest {
    private final Host app;

    public ClassJobsTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so a failed assertion still closes
        // the Host.
        app.close();
    }

    private void tab(int index) {
        ((TabViewPager) app.view(R.id.tab_pager)).getViewPager().setCurrentItem(index);
        // The page switch is only requested through setCurrentItem; the run after it lets the
        // caller see the page after the switch.
        app.run(1500);
    }

    /** A teacher opens the class list: Profile → my classes. */
    private void openClasses() {
        tab(3);
        app.view(R.id.tv_myclasses_layout).performClick();
        app.run(1500);
        // The screen text is the assertion message, so a failure reports which screen the app is
        // really on.
        assertTrue(app.screen(), app.screen().contains("ClassFragment"));
    }

    /** A teacher opens joining a class from the class list and turns the grade wheel to the given row. */
    private void chooseGradeToJoin(int grade) {
        openClasses();
        app.view(R.id.rl_join).performClick();
        // Joining starts from the same grade wheel as creating. The caller still has to confirm
        // the row the wheel was turned to.
        app.runUntil("ClassActivity[GradeChooseFragment]");
        ((WheelVerticalView) app.view(R.id.grade)).setCurrentItem(grade);
    }

    /** The view of the given id in the shown fragment of the given class. */
    @SuppressWarnings("unchecked")
    private <T extends View> T viewOf(String fragment, int id) {
        // Only the fragments of the top activity are searched. They are matched by simple class
        // name, and the first match that has a view wins.
        for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            // The support fragment manager's list can hold null entries, and a fragment with no
            // view has nothing to search, so both are passed over.
            if (f != null && f.getClass().getSimpleName().equals(fragment) && f.getView() != null) {
                return (T) f.getView().findViewById(id);
            }
        }
        // This fails as an assertion and puts the current screen in the message, so a missing
        // fragment is reported the same way as a failed check.
        throw new AssertionError("No " + fragment + " on " + app.screen());
    }

    /** What the rows of the fragment's list show, each drawn as the list draws it. */
    private String rows(String fragment, int listId) {
        // The unchecked cast in viewOf means a non-AdapterView id would fail here with a
        // ClassCastException.
        AdapterView<?> list = viewOf(fragment, listId);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built anew with getView and no recycled view. Rows scrolled off screen
            // are therefore included, and each row ends in a newline, so n rows give n newlines.
            rows.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return rows.toString();
    }

    /** The row of the fragment's list that shows the text, scrolled into view. */
    private View row(String fragment, int listId, String text) {
        AdapterView<?> list = viewOf(fragment, listId);
        // The limit -1 keeps the empty string after the last newline, so rows[i] lines up with
        // adapter position i for every i below getCount().
        String[] rows = rows(fragment, listId).split("\n", -1);
        for (int i = 0; i < list.getCount(); i++) {
            // The match is by substring, so the first row whose flattened text contains the given
            // text is the one taken.
            if (rows[i].contains(text)) {
                ((AbsListView) list).setSelection(i);
                app.run(200);
                // This maps the adapter position to a child index. For example, position 12 with
                // first visible position 9 gives child 3.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("No row " + text + " on " + app.screen());
    }

    /** Taps (or long-presses) the row that shows the text in the list of the fragment. */
    private void tapRow(String fragment, int listId, String text, boolean longPress) {
        AdapterView<?> list = viewOf(fragment, listId);
        View row = row(fragment, listId, text);
        // getPositionForView turns the found child back into the adapter position that the click
        // calls need.
        int position = list.getPositionForView(row);
        if (longPress) {
            // The long-press listener is called directly, so the list must have one set. It
            // receives the row and its position just as a real long press would.
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        } else if (!list.performItemClick(row, position, 0)) {
            row.performClick();
        }
        app.run(1000);
    }

    private void tapRow(String fragment, int listId, String text) {
        tapRow(fragment, listId, text, false);
    }

    /** Types the password into the password dialog shown and confirms. */
    private void confirmPassword(String password) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_pwd)).setText(password);
        // The password field is read from the latest dialog, so this must run while the password
        // dialog is the newest dialog. The confirm button is then found by its label.
        app.clickInDialog(app.top().getString(R.string.sure));
        app.run(1000);
    }

    /** A teacher's class menu: long-presses the class and taps the menu item. */
    private void classMenu(String clazz, int item) {
        // The long press on the class row is expected to open a popup menu. Robolectric's record
        // of the latest popup window then yields that menu.
        tapRow("ClassFragment", R.id.list_view, clazz, true);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // The item is found by id in the popup's content and clicked as a view, not through a menu
        // callback.
        menu.getContentView().findViewById(item).performClick();
        app.run(1000);
    }

    private static String texts(View view) {
        // The walk is depth first. A TextView adds its text followed by a '|', and any other view
        // adds nothing itself. A row holding TextViews showing A and B gives "A|B|", which is why
        // the checks look for text such as name|account.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup never
        // enters the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** What the class list (ClassFragment) shows. */
    private String classes() {
        return rows("ClassFragment", R.id.list_view);
    }

    private String members(String classId, String key) throws JSONException {
        // The server value is turned into JSON text, so the tests compare against text such as
        // "[20001]" or search it for an exact object.
        return app.server.classOf(classId).get(key).toString();
    }

    @Test
    public void parentBindsAChild() throws JSONException {
        app.logIn("parent001", "parent123");
        tab(2);
        app.view(R.id.iv_bind_new).performClick();
        app.run(1000);
        ((EditText) app.view(R.id.child_id)).setText("student02");
        // After the id is typed, the test waits; the child's name must then be on screen before
        // binding.
        app.run(1500);
        assertTrue(app.shows("陈静"));
        app.view(R.id.button).performClick();
        app.run(1500);
        app.clickInDialog(app.top().getString(R.string.sure));
        // The ids are compared as JSON text, so both their order and their number form matter.
        assertEquals("[20001,20002]", app.server.user("parent001").getJSONArray("children").toString());
    }

    /** teacher01 creates 3班 of the grade offered first, up to the dialog that tells it was created. */
    private void createClass3() {
        app.logIn("teacher01", "teach123");
        openClasses();
        app.view(R.id.rl_create).performClick();
        app.runUntil("ClassActivity[GradeChooseFragment]");
        // Confirming without turning the wheel takes the row the wheel starts on.
        app.click(app.top().getString(R.string.sure));
        app.runUntil("ClassActivity[CreateFragment]");
        tapRow("CreateFragment", R.id.grid_view_class, "3班");
        app.click(app.top().getString(R.string.sure));
        // The helper stops with the dialog that reports the creation still open, so each caller
        // decides how to close it.
        app.run(1500);
    }

    @Test
    public void teacherCreatesAClass() throws JSONException {
        createClass3();
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("MainActivity[HomeFragment");
        // The new class is looked up under the id the test expects the server to give it.
        JSONObject created = app.server.classOf("100108001");
        assertEquals("八年级3班", created.getString("name"));
        assertEquals("30001", created.getString("boss"));
        // The class list is opened again, so the check reads a list loaded after the creation.
        openClasses();
        assertTrue(classes().contains("八年级3班"));
    }

    @Test
    public void teacherJoinsAClassAndWaitsForTheHeadTeacher() throws JSONException {
        app.logIn("teacher02", "teach456");
        chooseGradeToJoin(2);
        app.click(app.top().getString(R.string.sure));
        app.runUntil("ClassActivity[JoinFragment]");
        app.run(1000);
        tapRow("JoinFragment", R.id.list_view, "九年级1班");
        app.click(app.top().getString(R.string.sure));
        app.run(1500);
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("MainActivity[HomeFragment");
        // The entry is matched as exact JSON text with isPass 0, so any change in key order or
        // value form fails the check.
        assertTrue(members("100109001", "teachers").contains("{\"teacherId\":30002,\"subject\":\"4\",\"isPass\":0}"));
        openClasses();
        assertTrue(classes().contains("九年级1班"));
    }

    /** teacher02 leaves the app and comes back while the classes to join still load; they show once they come. */
    @Test
    public void theClassesToJoinLoadingWhileTheAppIsLeftShowOnReturn() throws Exception {
        app.logIn("teacher02", "teach456");
        chooseGradeToJoin(2);
        // the stand-in answers the class list once the user is back
        Method handler = CloudServer.class.getDeclaredMethod("handler", String.class);
        // handler is private in CloudServer, so reflection is needed to keep its normal answer for
        // the list path.
        handler.setAccessible(true);
        CloudServer.Handler list = (CloudServer.Handler) handler.invoke(app.server, "/api/class/list");
        CountDownLatch back = new CountDownLatch(1);
        // The route replaces the list path with one that holds the call until the latch opens or
        // 10 seconds pass, then answers as before. await's result is not checked.
        app.server.route("/api/class/list", call -> {
            back.await(10, TimeUnit.SECONDS);
            return list.handle(call);
        });
        // The route must be in place before this tap, because confirming the grade is what asks
        // for the list.
        app.click(app.top().getString(R.string.sure));
        app.runUntil("ClassActivity[JoinFragment]");
        Instrumentation leave = InstrumentationRegistry.getInstrumentation();
        // The top activity is paused and resumed while its list request is held, as when the user
        // leaves the app and comes back.
        leave.callActivityOnPause(app.top());
        leave.callActivityOnResume(app.top());
        // The latch is released only after the resume, so the answer arrives on a screen that has
        // already been resumed.
        back.countDown();
        app.run(1000);
        // The content view must have switched from loading to shown content. Tapping the row then
        // also fails if the class did not arrive.
        assertTrue(((ContentView) viewOf("JoinFragment", R.id.content)).isContentShown());
        tapRow("JoinFragment", R.id.list_view, "九年级1班");
    }

    @Test
    public void studentJoinsAClassByItsNumber() throws JSONException {
        app.logIn("student03", "study789");
        tab(2);
        app.click(app.top().getString(R.string.class_join_class));
        app.runUntil("ClassActivity[StudentJoinFragment]");
        ((EditText) app.view(R.id.class_id)).setText("100109001");
        // After the number is typed, the class is looked up, and its school and class name must
        // show before confirming.
        app.run(1000);
        assertTrue(app.shows("实验中学  九年级1班"));
        app.click(app.top().getString(R.string.sure));
        app.run(1000);
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("MainActivity[HomeFragment");
        // The class starts with no students, as the wrong-number test also shows, so this join
        // leaves exactly one id.
        assertEquals("[20003]", members("100109001", "students"));
        tab(2);
        assertTrue(classes().contains("九年级1班"));
    }

    @Test
    public void studentSeesClassmatesAndTeachers() {
        app.logIn("student01", "study123");
        tab(2);
        // A student reaches the class list on page 2 and taps the class itself; there is no
        // profile step or long press.
        tapRow("ClassFragment", R.id.list_view, "初一(1)班");
        app.runUntil("ClassManageActivity[");
        app.run(1000);
        // Student rows flatten to name|account, and teacher rows to name|subject.
        assertTrue(rows("StudentListPreviewFragment", R.id.list_view).contains("陈静|student02"));
        String teachers = rows("TeacherListPreviewFragment", R.id.list_view);
        assertTrue(teachers, teachers.contains("王芳|数学") && teachers.contains("赵强|语文"));
    }

    @Test
    public void headTeacherManagesTheMembers() throws JSONException {
        app.logIn("teacher01", "teach123");
        openClasses();
        tapRow("ClassFragment", R.id.list_view, "初一(1)班");
        app.runUntil("ClassManageActivity[");
        app.run(1000);
        app.view(R.id.ab_right_view).performClick();
        // The action-bar button starts a chooser, and the share intent it wraps travels in
        // EXTRA_INTENT.
        Intent invite = shadowOf(app.top()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // matches requires the whole text to fit, so the invitation must end with the class
        // number.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).matches("王芳邀请你加入实验中学.*，班级号：100701"));
        // The long press selects the student and brings up the bottom management bar, whose reset
        // and delete views are clicked next.
        tapRow("StudentListDetailFragment", R.id.list_view, "陈静", true);
        viewOf("StudentListDetailFragment", R.id.ll_bottom_manage_reset).performClick();
        app.clickInDialog(app.top().getString(R.string.sure));
        app.run(1000);
        // After the reset, the server holds 123456 as the student's password.
        assertEquals("123456", app.server.user("student02").getString("password"));
        tapRow("StudentListDetailFragment", R.id.list_view, "陈静", true);
        viewOf("StudentListDetailFragment", R.id.ll_bottom_manage_delete).performClick();
        app.clickInDialog(app.top().getString(R.string.sure));
        app.run(1000);
        assertEquals("[20001]", members("100701", "students"));
        // The list on screen drops the deleted student along with the server record.
        assertFalse(rows("StudentListDetailFragment", R.id.list_view).contains("陈静"));
    }

    @Test
    public void teacherTransfersAClass() throws JSONException {
        app.logIn("teacher01", "teach123");
        openClasses();
        classMenu("初一(1)班", R.id.tv_transfer_class);
        app.runUntil("ClassManageTeacherActivity[ClassTranferTeacherFragmet]");
        app.run(1000);
        // The new head teacher is picked by name in the list of ClassTranferTeacherFragmet.
        tapRow("ClassTranferTeacherFragmet", R.id.country_lvcountry, "孙丽");
        confirmPassword("teach123");
        app.run(3000);
        // Transfer hands the boss role to 30003 and removes 30001 from the teachers. The class
        // list no longer shows the class to teacher01.
        assertEquals("30003", app.server.classOf("100701").getString("boss"));
        assertFalse(members("100701", "teachers").contains("30001"));
        assertFalse(classes().contains("初一(1)班"));
    }

    @Test
    public void headTeacherSetsTheSchoolSystemAndStopsAClass() throws JSONException {
        app.logIn("teacher03", "teach789");
        openClasses();
        classMenu("九年级1班", R.id.tv_promote_class);
        // The button label is the promote string formatted with the target grade, so it must be
        // built the same way for the click to find it.
        app.clickInDialog(app.top().getString(R.string.class_manger_promote_dialog_promote, "高一"));
        confirmPassword("teach789");
        assertEquals(2, app.server.classOf("100109001").getInt("type"));
        // The menu is opened again on the same class; stopping it needs the password a second
        // time.
        classMenu("九年级1班", R.id.tv_stop_class);
        confirmPassword("teach789");
        assertEquals(1, app.server.classOf("100109001").getInt("status"));
    }

    // ---- the rules the jobs rest on

    private String toast() {
        // The latest toast is expected to use a TextView as its view. If no toast was shown,
        // getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private String dialogText() {
        // The whole dialog window is flattened, so a check can find any text in it, title and
        // buttons included.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void aWrongOrShortClassNumberJoinsNoClass() throws JSONException {
        app.logIn("student03", "study789");
        tab(2);
        app.click(app.top().getString(R.string.class_join_class));
        app.runUntil("ClassActivity[StudentJoinFragment]");
        ((EditText) app.view(R.id.class_id)).setText("12");
        // Two digits fail the check in the app before any lookup, as the validation toast shows.
        app.click(app.top().getString(R.string.sure));
        assertEquals(app.top().getString(R.string.input_validate_class_id), toast());
        ((EditText) app.view(R.id.class_id)).setText("100109999");
        // A well-formed number that matches no class is reported after typing. Confirming then
        // gives the same message and keeps the join screen.
        app.run(1000);
        assertEquals("班级不存在", toast());
        app.click(app.top().getString(R.string.sure));
        assertEquals("班级不存在", toast());
        assertEquals("ClassActivity[StudentJoinFragment]", app.screen());
        // Nothing was joined: the class that does exist keeps its empty student list.
        assertEquals("[]", members("100109001", "students"));
    }

    @Test
    public void aClassNameThatExistsIsOfferedToJoinTheOthersAreCreated() throws JSONException {
        app.logIn("teacher02", "teach456");
        openClasses();
        app.view(R.id.rl_create).performClick();
        app.runUntil("ClassActivity[GradeChooseFragment]");
        ((WheelVerticalView) app.view(R.id.grade)).setCurrentItem(2);
        app.click(app.top().getString(R.string.sure));
        app.runUntil("ClassActivity[CreateFragment]");
        // Two cells are picked. One of them names a class that already exists in this grade, and
        // the other does not.
        tapRow("CreateFragment", R.id.grid_view_class, "1班");
        tapRow("CreateFragment", R.id.grid_view_class, "2班");
        app.click(app.top().getString(R.string.sure));
        // When a picked name exists, confirming leads to a pre-check screen instead of finishing.
        // By then the other class has already been created.
        app.runUntil("ClassActivity[ClassPreCheckFragment]");
        assertEquals("九年级2班", app.server.classOf("100109002").getString("name"));
        assertTrue(app.shows("九年级2班"));
        // Picking the existing class here joins it with the same pending teacher entry as a plain
        // join.
        tapRow("ClassPreCheckFragment", R.id.exits_classes, "九年级1班");
        app.click(app.top().getString(R.string.sure));
        app.run(1500);
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("MainActivity[HomeFragment");
        assertTrue(members("100109001", "teachers").contains("{\"teacherId\":30002,\"subject\":\"4\",\"isPass\":0}"));
    }

    @Test
    public void aClassTakesOneTeacherOfEachSubject() throws JSONException {
        app.logIn("teacher03", "teach789");
        chooseGradeToJoin(0);
        app.click(app.top().getString(R.string.sure));
        app.runUntil("ClassActivity[JoinFragment]");
        app.run(1000);
        tapRow("JoinFragment", R.id.list_view, "初一(1)班");
        // A class that already has a teacher of the same subject only shows this toast, and the
        // join list stays open for the next tap.
        assertEquals(app.top().getString(R.string.class_same_subject_exist, "数学"), toast());
        tapRow("JoinFragment", R.id.list_view, "初一(2)班");
        app.click(app.top().getString(R.string.sure));
        app.run(1500);
        assertTrue(members("100702", "teachers").contains("30003"));
        // Only the second class gains teacher03.
        assertFalse(members("100701", "teachers").contains("30003"));
    }

    @Test
    public void theHeadTeacherHandsOnTheRoleBeforeQuitting() throws JSONException {
        app.logIn("teacher01", "teach123");
        openClasses();
        classMenu("初一(1)班", R.id.tv_quit_class);
        // A head teacher who tries to quit is first shown the tip to hand the role on, not the
        // password dialog.
        assertTrue(dialogText().contains(app.top().getString(R.string.tips_class_change_boss)));
        app.clickInDialog(app.top().getString(R.string.go_to_set_boss));
        app.runUntil("ClassManageActivity[");
        app.run(1000);
        // The chosen teacher's row is passed through its check button, and that is confirmed in a
        // dialog, before the teacher can be made head.
        row("TeacherListDetailFragment", R.id.list_view, "赵强").findViewById(R.id.tv_check_pass).performClick();
        app.clickInDialog(app.top().getString(R.string.sure));
        app.run(1000);
        tapRow("TeacherListDetailFragment", R.id.list_view, "赵强", true);
        viewOf("TeacherListDetailFragment", R.id.ll_bottom_manage_set).performClick();
        confirmPassword("teach123");
        // The boss is already 30002 on the server before the app leaves the manage screen.
        assertEquals("30002", app.server.classOf("100701").getString("boss"));
        app.runUntil("MainActivity[");
        app.run(1500);
        // Now that teacher01 is no longer head teacher, quitting goes straight to the password
        // dialog.
        classMenu("初一(1)班", R.id.tv_quit_class);
        confirmPassword("teach123");
        assertFalse(members("100701", "teachers").contains("30001"));
        assertFalse(classes().contains("初一(1)班"));
    }

    @Test
    public void aWrongPasswordChangesNoClass() throws JSONException {
        app.logIn("teacher03", "teach789");
        openClasses();
        classMenu("九年级1班", R.id.tv_stop_class);
        confirmPassword("teach000");
        // The server's message for the wrong password shows as a toast, and the class status stays
        // 0.
        assertEquals("密码错误", toast());
        assertEquals(0, app.server.classOf("100109001").getInt("status"));
    }

    @Test
    public void tappingTheRowAboveTheClassesOpensNoClass() {
        app.logIn("student01", "study123");
        tab(2);
        AdapterView<?> list = viewOf("ClassFragment", R.id.list_view);
        // The click goes straight to child 0 at position 0, the row above the first class, and not
        // through tapRow's text match.
        list.performItemClick(list.getChildAt(0), 0, 0);
        app.run(500);
        assertTrue(app.screen(), app.screen().startsWith("MainActivity["));
    }

    /** The class ids of the stored user. */
    private String storedClasses() {
        // The first user row of the app's content provider is read; with no rows the result is
        // null. try-with-resources closes the cursor.
        try (Cursor c = app.host.getContentResolver().query(CloudContact.Users.CONTENT_URI, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(CloudContact.Users.CLASS)) : null;
        }
    }

    @Test
    public void aCreateCutShortByLeavingTheAppGoesOnAndAJoinedClassIsStoredAfterTheOthers() throws JSONException {
        app.logIn("teacher02", "teach456");
        // The ids stored at login are kept, so the final check can require the joined id to be
        // added after them.
        String classes = storedClasses();
        openClasses();
        app.view(R.id.rl_create).performClick();
        app.runUntil("ClassActivity[GradeChooseFragment]");
        ((WheelVerticalView) app.view(R.id.grade)).setCurrentItem(2);
        app.click(app.top().getString(R.string.sure));
        app.runUntil("ClassActivity[CreateFragment]");
        tapRow("CreateFragment", R.id.grid_view_class, "1班");
        tapRow("CreateFragment", R.id.grid_view_class, "2班");
        // The confirm view is clicked directly, and the pause and resume follow at once, before
        // the create answer has been handled.
        app.view(R.id.confirm).performClick();
        // the user leaves the app and comes back before the answer
        Instrumentation leave = InstrumentationRegistry.getInstrumentation();
        leave.callActivityOnPause(app.top());
        leave.callActivityOnResume(app.top());
        app.runUntil("ClassActivity[ClassPreCheckFragment]");
        tapRow("ClassPreCheckFragment", R.id.exits_classes, "九年级1班");
        app.click(app.top().getString(R.string.sure));
        app.run(1500);
        // The joined class id is appended after the ids already stored, separated by a comma.
        assertEquals(classes + ",100109001", storedClasses());
    }

    /** Back on the dialog that tells the class was created opens the main screen once. */
    @Test
    public void backOnTheCreatedDialogOpensTheMainScreenOnce() {
        createClass3();
        Activity classes = app.top();
        // Back is sent to the dialog itself, not to the activity under it.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(classes).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the start it returns, so the null from the second call
        // shows that only one start was made.
        assertNull(shadowOf(classes).getNextStartedActivity());
    }
}
