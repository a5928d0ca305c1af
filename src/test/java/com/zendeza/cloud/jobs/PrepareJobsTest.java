/*
 * Drives lesson preparation for a teacher and a student through Host and the test server, starting
 * from the login. The teacher's tests browse the Prepare tab's months, open a lesson's in-class
 * report and its exercise report, and build and publish a new lesson. That last one ends by
 * checking what the server recorded. The student's test reads one exercise result and a question's
 * page. The h2000dp qualifier gives a 2000dp-tall screen, so lists lay out more rows as child
 * views for the lookups by index and text.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.MainActivity;
import com.zendeza.cloud.ui.TabViewPager;
import com.zendeza.cloud.ui.prepare.PrepareListFragment;
import com.zendeza.cloud.ui.prepare.model.PrepareFilter;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Lesson preparation, each from the login through the app's screens
 * and the server stand-in: the prepared lessons, preparing and publishing one, a lesson's in-class
 * report, its exercise's report for the teacher, and a student's result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PrepareJobsTest {
    private final Host app;

    public PrepareJobsTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Logs the teacher in and opens the Prepare tab. */
    private void openPrepareTab() {
        app.logIn("teacher01", "teach123");
        ((TabViewPager) app.view(R.id.tab_pager)).getViewPager().setCurrentItem(1);
        app.run(1500);
    }

    /** The Prepare tab's list of lessons. */
    private View lessons() {
        // Taps are limited to PrepareListFragment's view, because the home tab also lists lessons
        // by name. Tapping there opens a different report, as in
        // teacherReadsALessonExercisesReport.
        for (Fragment fragment : ((MainActivity) app.top()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PrepareListFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No Prepare tab");
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** The page that the question screen's web view loaded, as the stand-in serves it. */
    private String shownPage() throws Exception {
        // Robolectric's WebView renders nothing, so the test fetches the URL the web view loaded
        // and reads the served HTML as UTF-8. readAllBytes needs Java 9 or later.
        String url = app.pageUrl((WebView) app.view(R.id.content_content));
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void teacherBrowsesPreparedLessonsByMonth() {
        openPrepareTab();
        // The list groups lessons under month headers, with the newer month shown along with the
        // lesson's subject label.
        assertTrue(app.shows("2026年01月") && app.shows("有理数的加法") && app.shows("初中数学"));
        assertTrue(app.shows("2025年12月") && app.shows("数轴与相反数"));
    }

    @Test
    public void teacherReadsALessonsInClassReport() throws Exception {
        openPrepareTab();
        // Opening the lesson from the Prepare tab leads to the in-class report, whose grid holds
        // one cell per question: three here.
        app.tap(lessons(), "有理数的加法");
        app.runUntil("PrepareReportActivity[PrepareArrangementFragment]");
        assertEquals(3, ((GridView) app.view(R.id.teacherreport_analysislist)).getCount());
        app.tap(app.view(R.id.teacherreport_analysislist), "2");
        app.runUntil("PrepareReportActivity[PrepareReportSingleQuestionFragment]");
        String page = shownPage();
        // The page text is the assertion's message, so a failure prints what was actually served.
        assertTrue(page, page.contains("第2题") && page.contains("正确答案：B") && page.contains("C：1人") && page.contains("未答：1人"));
    }

    @Test
    public void teacherReadsALessonExercisesReport() throws Exception {
        app.logIn("teacher01", "teach123");
        // The same lesson tapped on the home screen opens the teacher's exercise report instead,
        // showing one of two students done.
        app.tap("有理数的加法");
        app.runUntil("PrepareReportActivity[PrepareTeacherReportFragment]");
        assertEquals("1/2", text(R.id.tv_general_home_completion));
        assertTrue(app.shows("答错1人"));
        app.tap("完成情况");
        app.runUntil("PrepareReportActivity[PrepareTeacherCompletionFragment]");
        assertTrue(app.shows("2分5秒") && app.shows("未完成"));
        // Tapping a student who has not finished only shows a toast and opens nothing. Tapping one
        // who finished opens that student's result.
        app.tap("陈静");
        assertEquals("该学生未完成", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        app.tap("李明");
        app.runUntil("PrepareReportActivity[PrepareReportSingleAssignFragment]");
        // That student scored 2 out of 3 questions.
        assertEquals("2", text(R.id.correct_score));
        assertEquals("共3题", text(R.id.question_num));
    }

    @Test
    public void studentSeesALessonExercisesResult() throws Exception {
        app.logIn("student01", "study123");
        app.tap("有理数的加法");
        app.runUntil("PrepareReportActivity[PrepareReportSingleAssignFragment]");
        assertEquals("有理数的加法", text(R.id.exercise_name));
        assertEquals("2", text(R.id.correct_score));
        // The student's own result screen opens question 2 from its answer grid, and the page
        // shows the wrong choice next to the right one.
        app.tap(app.view(R.id.grid_choice), "2");
        app.runUntil("PrepareReportActivity[PrepareReportSingleQuestionFragment]");
        String page = shownPage();
        assertTrue(page, page.contains("李明的答案：C（错误）") && page.contains("正确答案：B"));
    }

    @Test
    public void teacherPreparesAndPublishesALesson() throws Exception {
        openPrepareTab();
        app.click("新建备课");
        app.runUntil("AssignPrepareActivity[PrepareFragment]");
        app.tap("初中数学");
        app.click("下一步");
        app.runUntil("AssignPrepareActivity[AssignPrepareFragment]");
        assertTrue(app.shows("人教版 七年级上册"));
        // Clicking the chapter row's container expands it, so the section row below appears. That
        // row's view_ques then opens the section's questions.
        tap(inRow(R.id.content_content, "第一章 有理数", R.id.container));
        tap(inRow(R.id.content_content, "1.1 正数和负数", R.id.view_ques));
        app.runUntil("AssignPrepareActivity[AssignmentsSinglePreviewFragment]");
        app.run(1000);
        // Selecting the first question's check box raises the count to 已选1道题. bottom_title then
        // goes on to the preview of the selection.
        tap(((ViewGroup) app.view(R.id.single_list_view)).getChildAt(0).findViewById(R.id.select_check_relative));
        assertTrue(app.shows("已选1道题"));
        tap(app.view(R.id.bottom_title));
        app.runUntil("AssignPrepareActivity[AssignmentsPreviewFragment]");
        tap(app.view(R.id.positive));
        app.runUntil("AssignPrepareActivity[PreparePublishFragment]");
        assertEquals("正数和负数", text(R.id.name));
        tap(app.view(R.id.publish));
        // Publishing asks for confirmation in a dialog, and only after it is confirmed does the
        // app go back to the home screen.
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("MainActivity[HomeFragment");
        app.run(1000);
        assertTrue(app.shows("正数和负数"));
        ((TabViewPager) app.view(R.id.tab_pager)).getViewPager().setCurrentItem(1);
        app.run(1500);
        ExpandableListView list = lessons().findViewById(R.id.home_listview);
        // The first child of the first group is expected to be the lesson just published.
        PrepareFilter.PrepareFilter_ lesson = (PrepareFilter.PrepareFilter_) list.getExpandableListAdapter().getChild(0, 0);
        assertEquals("正数和负数", lesson.name);
        // app.server.homework gives what the server stored for the lesson's id. The test checks
        // its type, its single class, its one question and the section code of 1.1.
        JSONObject published = app.server.homework(lesson.id);
        assertEquals(103, published.getInt("type"));
        assertEquals("[\"100701\"]", published.getJSONArray("classes").toString());
        assertEquals("[{\"id\":\"5001\"}]", published.getJSONArray("questions").toString());
        assertEquals("c11", published.getString("sectionCode"));
    }

    /** The textbook chooser starts closed; choosing another volume there shows its chapters. */
    @Test
    public void teacherChangesTheLessonsTextbookVolume() {
        openPrepareTab();
        app.click("新建备课");
        app.runUntil("AssignPrepareActivity[PrepareFragment]");
        app.tap("初中数学");
        app.click("下一步");
        app.runUntil("AssignPrepareActivity[AssignPrepareFragment]");
        // The textbook chooser starts closed, so the other volume's name is not shown yet.
        assertTrue(!app.shows("七年级下册"));
        tap(app.view(R.id.textbook));
        app.tap(app.view(R.id.list_grade_info), "七年级下册");
        app.run(1000);
        assertEquals("人教版 七年级下册", text(R.id.grade));
        assertTrue(app.shows("第五章 相交线与平行线") && !app.shows("第一章 有理数"));
    }

    /**
     * Every tap is followed by a 1000 ms run, so the next lookup sees the screen that the click
     * leads to.
     */
    private void tap(View view) {
        view.performClick();
        app.run(1000);
    }

    /** The view of the id in the list's row that shows the text. */
    private View inRow(int list, String text, int id) {
        // Searches each row's subtree for the text and returns the view with the id in the first
        // row that has it; findViewById may return null. Only rows laid out as children are
        // searched, and the error names the current screen.
        ViewGroup rows = app.view(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            rows.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return rows.getChildAt(i).findViewById(id);
            }
        }
        throw new AssertionError("No row " + text + " on " + app.screen());
    }
}
