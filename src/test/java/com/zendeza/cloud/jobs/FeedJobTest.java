/*
 * Drives the home feed for the student, teacher and parent accounts through a Host. It checks
 * which homework rows each role sees, how the subject and child filters narrow them, and which
 * screen and intent extra a tapped row opens. Each test builds its own Host in the constructor and
 * closes it in tearDown. The static open helper is shared with HomeworkJobsTest, which reaches its
 * homework screens through the same feed tap.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The home feed of each role from the stand-in's homeworks, its filters, and where an
 * item opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FeedJobTest {
    private final Host app;

    public FeedJobTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Taps the feed row that shows the text, as a tap on the list does. */
    static void open(Host app, String text) {
        // Only rows the list has laid out as children are searched, so the row must be on screen.
        // The config's 2000dp height leaves room for more rows.
        ExpandableListView list = app.view(R.id.home_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                // Child index i counts from the first visible row, so the adapter position is
                // getFirstVisiblePosition() plus i. For example, the third child (i = 2) with row
                // 4 first visible is position 6.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
                app.run(500);
                return;
            }
        }
        // The failure message carries the current screen, so a missing row shows where the test
        // stood.
        throw new AssertionError("No row " + text + " on " + app.screen());
    }

    /** Opens the feed's filter in the head and picks the option. */
    private void filter(String head, String option) {
        // Tapping the head text opens the option list. After a pick the head shows the chosen
        // option, which is why the student test's reset call taps the subject it picked rather
        // than the original head.
        app.click(head);
        RadioGroup options = app.view(R.id.radioGroup);
        for (int i = 0; i < options.getChildCount(); i++) {
            // Every radio button whose text equals the option is clicked. With no match nothing is
            // clicked and no error is raised, so a wrong option only shows up in later assertions.
            if (option.contentEquals(((RadioButton) options.getChildAt(i)).getText())) {
                options.getChildAt(i).performClick();
            }
        }
        app.run(1500);
    }

    @Test
    public void studentSeesTheClassHomeworkFiltersBySubjectAndOpensAnExercise() {
        app.logIn("student01", "study123");
        app.run(1500);
        assertTrue(app.shows("有理数 课后练习"));
        assertTrue(app.shows("期中模拟卷"));
        assertTrue(app.shows("阅读课本第12至15页，写下三个不懂的问题。"));
        assertTrue(app.shows("待批改"));

        // Narrowing to one subject must keep the reading task and drop the exercise row.
        filter("学科", "语文");
        assertTrue(app.shows("阅读课本第12至15页，写下三个不懂的问题。"));
        assertFalse(app.shows("有理数 课后练习"));

        filter("语文", "全部");
        open(app, "有理数 课后练习");
        app.runUntil("HomeworkActivity");
        // The extra joins exercise 700001 and student01's id 20001 with a hyphen. The same 20001
        // is the assignment key the handed-in test sets for student01.
        assertEquals("700001-20001", app.top().getIntent().getStringExtra("assignmentID"));
    }

    @Test
    public void teacherSeesOnlyTheirOwnHomeworkWithItsClassAndOpensTheReport() {
        app.logIn("teacher01", "teach123");
        app.run(1500);
        assertTrue(app.shows("有理数 课后练习"));
        assertTrue(app.shows("期中模拟卷"));
        // A teacher's feed leaves out the reading task that the student sees.
        assertFalse(app.shows("阅读课本第12至15页，写下三个不懂的问题。"));
        assertTrue(app.shows("初一(1)班"));
        // The teacher's rows also carry the class name and a count, here 1/2.
        assertTrue(app.shows("1/2"));

        open(app, "有理数 课后练习");
        app.runUntil("HomeReportActivity");
        assertEquals("700001", app.top().getIntent().getStringExtra("exerciseID"));
    }

    @Test
    public void parentSeesTheChildsHomeworkUnderTheChildsName() {
        app.logIn("parent001", "parent123");
        app.run(1500);
        assertTrue(app.shows("有理数 课后练习"));
        // The child filter is picked by the child's name, and the name then shows in the feed.
        filter("孩子", "李明");
        assertTrue(app.shows("李明"));
        assertTrue(app.shows("期中模拟卷"));
    }

    @Test
    public void aHandedInPaperWaitsForCorrectionAndOpensTheCorrectionScreen() throws Exception {
        // Before logging in, the server's homework 700003 gets an assignment for student 20001
        // with status 3 and empty answers. The feed then shows the paper as waiting, and a tap on
        // it opens the correction screen instead of the answer screen.
        app.server.homework("700003").put("assignments", new JSONObject()
                .put("20001", new JSONObject().put("status", 3).put("answers", new JSONObject())));
        app.logIn("student01", "study123");
        app.run(1500);
        assertTrue(app.shows("待批改"));
        open(app, "期中模拟卷");
        app.runUntil("PaperCorrectionActivity");
        assertEquals("700003", app.top().getIntent().getStringExtra("exerciseID"));
    }
}
