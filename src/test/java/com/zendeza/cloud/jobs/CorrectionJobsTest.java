/*
 * Runs teacher, parent and student journeys from the home feed through the report and correction
 * screens. Each journey checks both what the screens show and what app.server holds afterwards.
 * The private helpers act as a user would: tap finds shown text and clicks its clickable ancestor
 * or list row, and pickDeadlineYear drives the date picker dialog. awaitStatus and answerPicture
 * poll by advancing the app in steps of 100 ms. Some tests write server state directly before
 * logging in. Every test gets its own Host, closed in tearDown, and runs on a screen 2000dp tall.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.PaperCorrectionFragment;
import com.zendeza.cloud.util.DateUtils;
import com.zendeza.cloud.view.handwriting.CommentView;
import com.zendeza.cloud.view.handwriting.HandwritingLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each from the home feed through the report and correction
 * screens and the server stand-in: following, reminding and re-timing a homework, correcting a
 * paper or a pen message, a paper's questions, and a student's corrected paper and report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CorrectionJobsTest {
    private final Host app;

    public CorrectionJobsTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Taps the shown text as a finger would: the nearest clickable view around it, or its row in a list. */
    private void tap(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects views whose text contains the string, ignoring case. The loop
        // then keeps only shown views whose text equals it exactly, so tapping "2" never hits
        // "12".
        app.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (!view.isShown() || !text.contentEquals(((TextView) view).getText())) {
                continue;
            }
            // Walks from the text view up toward the root. A view that sits directly in an
            // AdapterView and has no click listener is clicked as that list's item, at the
            // position the list reports for it. Every other ancestor is tried with performClick
            // until one handles the click.
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    list.performItemClick(v, list.getPositionForView(v), 0);
                } else if (!v.performClick()) {
                    continue;
                }
                // The first handled click ends the search, after one second of app time so the
                // resulting screen or request can settle.
                app.run(1000);
                return;
            }
        }
        // Reached when no matching shown view, or none of its ancestors, reacted. The message
        // names the current screen.
        throw new AssertionError("No \"" + text + "\" on " + app.screen());
    }

    /** Opens the deadline's picker, turns its year and confirms. */
    private void pickDeadlineYear(int year) {
        app.view(R.id.end_time).performClick();
        // The picker is the dialog shown last. Its first NumberPicker, found depth-first, gets the
        // year.
        wheel((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView()).setValue(year);
        app.clickInDialog("确定");
    }

    /** The first wheel of the picker: the year. */
    private static NumberPicker wheel(ViewGroup group) {
        // Depth-first search in child order: a NumberPicker child is returned at once, and a
        // nested group is searched before the next sibling. Returns null when the tree holds no
        // picker.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            NumberPicker found = child instanceof NumberPicker ? (NumberPicker) child
                    : child instanceof ViewGroup ? wheel((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JSONObject assignment(String homework, String student) {
        // Reads the server's record of the homework and returns the student's entry, keyed by
        // student id, from its assignments. If the student has no entry, the result is null. If
        // the record has no assignments at all, the call throws NullPointerException.
        return app.server.homework(homework).optJSONObject("assignments").optJSONObject(student);
    }

    /** Lets the app run until student01's assignment of the homework has the status (at most about 20 s). */
    private JSONObject awaitStatus(String homework, int status) {
        // Re-reads the server on every pass because the app's save may land in a later round.
        // There are at most 200 passes of 100 ms; 20001 is the id used for student01 here.
        for (int i = 0; i < 200 && assignment(homework, "20001").optInt("status") != status; i++) {
            app.run(100);
        }
        // Asserting after the loop makes a timeout fail with both the expected and the actual
        // status.
        assertEquals(status, assignment(homework, "20001").optInt("status"));
        return assignment(homework, "20001");
    }

    /** Lets the app run until the correction screen shows the answer's picture (at most about 20 s). */
    private CommentView answerPicture() {
        CommentView answer = ((HandwritingLayout) app.view(R.id.hand_writting_layout)).getCommentView();
        // Runs the app until the CommentView has a bitmap. If none arrives, it still returns after
        // 200 rounds, and later steps fail instead.
        for (int i = 0; i < 200 && answer.getBitmap() == null; i++) {
            app.run(100);
        }
        return answer;
    }

    /** The page that the screen's web view loads, as the stand-in serves it. */
    private String page() throws Exception {
        WebView web = (WebView) app.top().findViewById(R.id.content_content);
        // The shadow keeps the URL exactly as the app passed it, which can include raw JSON
        // characters. Quotes, braces and brackets are percent-encoded so that the request to the
        // server carries them encoded.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl().replace("\"", "%22").replace("{", "%7B")
                .replace("}", "%7D").replace("[", "%5B").replace("]", "%5D")).openStream()) {
            // The \A delimiter makes Scanner return the whole UTF-8 body as one token. An empty
            // body makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void teacherFollowsAnExerciseRemindsAStudentAndExtendsTheDeadline() throws Exception {
        app.logIn("teacher01", "teach123");
        app.run(1500);
        tap("有理数 课后练习");
        app.runUntil("HomeReportActivity[HomeTeacherReportFragment]");
        app.run(1000);
        // These counts on the report come from the exercise answers held by the server for this
        // homework.
        assertTrue(app.shows("答错1人"));
        assertTrue(app.shows("1/2"));

        tap("完成情况");
        app.runUntil("HomeReportActivity[HomeTeacherCompletionFragment]");
        app.run(1000);
        assertTrue(app.shows("答对1题"));
        // Reminding one student changes that row's button text and also sets reminded on student
        // 20002's assignment on the server.
        tap("催交");
        assertTrue(app.shows("已催交"));
        assertTrue(assignment("700001", "20002").getBoolean("reminded"));

        // Tapping the student's name opens that student's own report, which lists two questions.
        tap("李明");
        app.runUntil("HomeReportActivity[ReportSingleAssignFragment]");
        app.run(1000);
        assertTrue(app.shows("共2题"));
        // Two back presses leave the single-student report and the completion list, returning to
        // the report that holds the deadline.
        app.top().onBackPressed();
        app.top().onBackPressed();
        app.runUntil("HomeReportActivity[HomeTeacherReportFragment]");
        app.run(1000);

        // The picker's confirm is followed by a second dialog. Only after that one is confirmed
        // does the server hold the new due date.
        pickDeadlineYear(2031);
        app.run(1000);
        app.clickInDialog("确定");
        long due = app.server.homework("700001").getLong("dueDate");
        // Date.getYear counts from 1900, hence the addition. The screen must also show the same
        // due time in the app's MDHM format.
        assertEquals(2031, new java.util.Date(due).getYear() + 1900);
        assertTrue(app.shows(DateUtils.getDateStr(due, DateUtils.FORMATOR_MDHM_2)));
    }

    @Test
    public void parentSeesTheReportOfTheChildsDoneExerciseAndOneQuestion() throws Exception {
        app.logIn("parent001", "parent123");
        app.run(1500);
        tap("有理数 课后练习");
        app.runUntil("HomeworkActivity[HomeworkFragment]");
        app.run(1500);
        // The type label is read from the screen and then tapped by its own text, so the test does
        // not depend on its wording.
        tap(((TextView) app.view(R.id.type)).getText().toString());
        app.runUntil("HomeReportActivity[ReportSingleAssignFragment]");
        app.run(1000);
        assertTrue(app.shows("共2题"));
        assertEquals("1", ((TextView) app.view(R.id.correct_score)).getText().toString());

        // Taps the question numbered 2. tap's exact match keeps it off any other text that merely
        // contains a 2.
        tap("2");
        app.runUntil("HomeReportActivity[ReportSingleQuestionFragment]");
        // The question page is fetched again from the URL the WebView loaded. Its text must show
        // option C and the word marking the answer wrong.
        String page = page();
        assertTrue(page, page.contains("C") && page.contains("错误"));
    }

    @Test
    public void teacherCorrectsAPhotographedPaperAnswer() throws Exception {
        app.logIn("teacher01", "teach123");
        app.run(1500);
        tap("期中模拟卷");
        // A teacher opening this paper lands on the preview, which lists the students who handed
        // it in.
        app.runUntil("PaperCorrectionActivity[PaperCorrectionPreviewFragment]");
        app.run(1000);
        tap("李明");
        app.runUntil("PaperCorrectionActivity[PaperCorrectionStyleFragment]");
        app.run(1000);
        tap("开始批改");
        app.runUntil("PaperCorrectionActivity[PaperCorrectionFragment]");
        app.run(1500);
        // the page tells the app the question it shows, as its script does
        WebView web = ((HandwritingLayout) app.view(R.id.hand_writting_layout)).getScrollableWebView();
        ((PaperCorrectionFragment) shadowOf(web).getJavascriptInterface("cloudApp")).getQueCard("{\"qid\":\"6003\",\"sectionCode\":9,\"isNext\":0}");
        answerPicture();
        // Marking the answer wrong opens a score wheel. Item 6 is picked, and the server later
        // records 6 as that answer's score.
        tap("错");
        ((AbstractWheel) ShadowDialog.getLatestDialog().findViewById(R.id.wheel)).setCurrentItem(6);
        app.clickInDialog("确定");
        // Back leaves the correction screen for the style screen, where the whole paper is
        // finished.
        app.top().onBackPressed();
        app.runUntil("PaperCorrectionActivity[PaperCorrectionStyleFragment]");
        app.run(1000);
        tap("完成批改");
        // Waits until the server's copy of the paper reaches status 5. It then checks the total of
        // 11, the question's score of 6 and the uploaded .jpg of the marked answer.
        JSONObject paper = awaitStatus("700003", 5);
        assertEquals("11", paper.getString("score"));
        JSONObject answer = paper.getJSONObject("answers").getJSONObject("6003");
        assertEquals(6, answer.getInt("score"));
        assertTrue(answer.toString(), answer.getString("imgUrl").endsWith(".jpg"));
    }

    @Test
    public void teacherSeesAPapersQuestionAcrossTheClass() throws Exception {
        app.logIn("teacher01", "teach123");
        app.run(1500);
        tap("期中模拟卷");
        app.runUntil("PaperCorrectionActivity[PaperCorrectionPreviewFragment]");
        app.run(1000);
        assertTrue(app.shows("已提交（1）"));
        tap("查看试卷");
        app.runUntil("PaperCorrectionActivity[PaperCorrectionDetailPreviewFragment]");
        app.run(1000);
        tap("2");
        app.runUntil("PaperCorrectionActivity[ReportSingleQuestionFragment]");
        String page = page();
        assertTrue(page, page.contains("1人提交，0人答对") && page.contains("D") && page.contains("0/5分"));
    }

    @Test
    public void teacherCorrectsAPenMessageAnswer() throws Exception {
        app.logIn("teacher02", "teach456");
        app.run(1500);
        tap("用智能笔在答题纸上抄写《静夜思》。");
        app.runUntil("MessageHomeworkActivity[MessageHomeworkFragment]");
        app.run(1500);
        // The message homework screen offers reminding, so at least one student is still shown as
        // not done.
        assertTrue(app.shows("催交"));
        tap("李明");
        app.runUntil("MessageHomeworkActivity[MessageHomeworkCorrectFragment]");
        // The second child of the answer's CommentView gets one stroke from (20,20) to (80,60): a
        // down, a move and an up over 100 ms.
        View doodle = answerPicture().getChildAt(1);
        long t = SystemClock.uptimeMillis();
        doodle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
        doodle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 80, 60, 0));
        tap("提交");
        JSONObject pen = awaitStatus("700004", 5);
        // The marked answer is uploaded as a picture whose URL ends with the answer page's name
        // followed by _correct.jpg.
        assertTrue(pen.toString(), pen.getJSONObject("correctJson").getString("url").endsWith("/files/answer-page_correct.jpg"));
        // back from the message homework, the feed's first screen there, leaves it once
        app.runUntil("MessageHomeworkActivity[MessageHomeworkFragment]");
        app.top().onBackPressed();
        // runUntil is given a prefix without the closing bracket, so any fragment whose name
        // starts with HomeFragment matches.
        app.runUntil("MainActivity[HomeFragment");
    }

    @Test
    public void studentSeesTheScoreOfACorrectedPaper() throws Exception {
        // Writes the server state before login: student01's paper gets status 5 with a total of
        // 13, and question 6003 is marked corrected with 8. The screen can therefore only get the
        // score from the server.
        JSONObject paper = assignment("700003", "20001").put("status", 5).put("score", "13");
        paper.getJSONObject("answers").getJSONObject("6003").put("score", 8).put("corrected", true);
        app.logIn("student01", "study123");
        app.run(1500);
        tap("期中模拟卷");
        // For this paper the student lands on the style screen, which shows the total score.
        app.runUntil("PaperCorrectionActivity[PaperCorrectionStyleFragment]");
        app.run(1500);
        assertTrue(app.shows("得分：13分"));
    }

    @Test
    public void deadlineBeforeTheStartIsRefusedAndRemindingAllSkipsStudentsWhoAreDone() throws Exception {
        app.logIn("teacher01", "teach123");
        app.run(1500);
        tap("有理数 课后练习");
        app.runUntil("HomeReportActivity[HomeTeacherReportFragment]");
        app.run(1000);
        // A year before the homework's start is refused with a toast, and the server's due date
        // keeps its preset value.
        pickDeadlineYear(2025);
        assertEquals("截止时间不能早于开始时间", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(1893456000000L, app.server.homework("700001").getLong("dueDate"));

        tap("完成情况");
        app.runUntil("HomeReportActivity[HomeTeacherCompletionFragment]");
        app.run(1000);
        // Remind-all reminds only students who are not done: 20002 gets reminded, while 20001 gets
        // no reminded key at all. The button disappears once it has been used.
        tap("一键催交");
        assertTrue(app.shows("已催交"));
        assertFalse(app.shows("一键催交"));
        assertTrue(assignment("700001", "20002").getBoolean("reminded"));
        assertFalse(assignment("700001", "20001").has("reminded"));
    }
}
