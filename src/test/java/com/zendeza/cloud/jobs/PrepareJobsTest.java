package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.MainActivity;
import com.zendeza.cloud.ui.TabViewPager;
import com.zendeza.cloud.ui.prepare.PrepareListFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Jobs 23, 24, 35, 36 and 40 (lesson preparation), each from the login through the app's screens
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
        String url = Shadows.shadowOf((WebView) app.view(R.id.content_content)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void teacherBrowsesPreparedLessonsByMonth() {
        openPrepareTab();
        assertTrue(app.shows("2026年01月") && app.shows("有理数的加法") && app.shows("初中数学"));
        assertTrue(app.shows("2025年12月") && app.shows("正数和负数"));
    }

    @Test
    public void teacherReadsALessonsInClassReport() throws Exception {
        openPrepareTab();
        app.tap(lessons(), "有理数的加法");
        app.runUntil("PrepareReportActivity[PrepareArrangementFragment]");
        assertEquals(3, ((GridView) app.view(R.id.teacherreport_analysislist)).getCount());
        app.tap(app.view(R.id.teacherreport_analysislist), "2");
        app.runUntil("PrepareReportActivity[PrepareReportSingleQuestionFragment]");
        String page = shownPage();
        assertTrue(page, page.contains("第2题") && page.contains("正确答案：B") && page.contains("C：1人") && page.contains("未答：1人"));
    }

    @Test
    public void teacherReadsALessonExercisesReport() throws Exception {
        app.logIn("teacher01", "teach123");
        app.tap("有理数的加法");
        app.runUntil("PrepareReportActivity[PrepareTeacherReportFragment]");
        assertEquals("1/2", text(R.id.tv_general_home_completion));
        assertTrue(app.shows("答错1人"));
        app.tap("完成情况");
        app.runUntil("PrepareReportActivity[PrepareTeacherCompletionFragment]");
        assertTrue(app.shows("2分5秒") && app.shows("陈静") && app.shows("未完成"));
        app.tap("李明");
        app.runUntil("PrepareReportActivity[PrepareReportSingleAssignFragment]");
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
        app.tap(app.view(R.id.grid_choice), "2");
        app.runUntil("PrepareReportActivity[PrepareReportSingleQuestionFragment]");
        String page = shownPage();
        assertTrue(page, page.contains("李明的答案：C（错误）") && page.contains("正确答案：B"));
    }
}
