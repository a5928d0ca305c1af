/*
 * Runs three report flows, as teacher, parent and student. Each starts with tab(), which logs in
 * and switches the main pager, and then moves on with tap(), which finds visible text and clicks
 * it the way a finger would. Results are read from text views, from the page fetched again from
 * the URL a WebView loaded last, and from a line chart's private fields through reflection. Each
 * tap or switch is followed by running the host's clock, so requests and fragment transactions
 * finish before the next read.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.TabViewPager;
import com.zendeza.cloud.ui.fragment.StudentWrongNoteFragment;
import com.zendeza.cloud.view.chartview.LineChart;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the login through the Report tabs and the stand-in's term reports,
 * computed from the homeworks of seed-termreport.json and their students' answers.
 */
@RunWith(RobolectricTestRunner.class)
public class TermReportJobsTest {
    private final Host app;

    public TermReportJobsTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** The view of the shown fragment of the given type on the top screen. */
    private View fragment(Class<? extends Fragment> type) {
        // Looks through the top activity's fragments and skips any that are added but hidden under
        // another, so the view returned is the one on screen; the first match wins.
        for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isHidden()) {
                return f.getView();
            }
        }
        // The screen descriptor in the message shows which fragments were there instead.
        throw new AssertionError("No " + type.getSimpleName() + " on " + app.screen());
    }

    /** Logs in and opens the main tab of the given index; its page. */
    private View tab(String account, String password, int index) {
        app.logIn(account, password);
        // The tab pager wraps a ViewPager, and setting its item directly skips tapping the tab
        // labels.
        ViewPager pager = ((TabViewPager) app.view(R.id.tab_pager)).getViewPager();
        pager.setCurrentItem(index);
        // Two seconds on the host's clock let the tab's page load its report.
        app.run(2000);
        // The page is taken from the pager's child at the tab's own index, so this relies on the
        // pager's children being in tab order.
        return pager.getChildAt(index);
    }

    private static View find(View view, String text) {
        // A view that is not visible hides its whole subtree, so the search stops there and text
        // behind it is never returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match character for character, so a label that only contains the
        // text is not found.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth first, with children in index order; the first match in that order is returned, so
        // when a label appears twice the earlier one wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(View within, int id) {
        // The cast throws if the id names no TextView within the view, which fails the test on a
        // wrong screen.
        return ((TextView) within.findViewById(id)).getText().toString();
    }

    /** Taps the text shown within the view as a finger does: its nearest clickable view, or its list row. */
    private void tap(View within, String text) {
        // The match is checked before the walk up, so a missing label fails with the screen named
        // rather than with a null pointer.
        View view = find(within, text);
        assertTrue("No \"" + text + "\" on " + app.screen(), view != null);
        // Climbs until it reaches a clickable view or a direct child of an AdapterView, because a
        // list row is usually not clickable itself and its list handles the click.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // A clickable view is clicked; otherwise the view is a list row, and the list is told that
        // its item was clicked at that row's position, with the id its adapter gives, which is how
        // a real tap reaches onItemClick.
        if (view.isClickable()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        app.run(2000);
    }

    /** The page of the stand-in that the WebView within the view loaded last. */
    private static String page(View within) throws Exception {
        // The WebView shadow records the last URL passed to loadUrl; the page is then read again
        // from that URL so its HTML can be searched.
        String url = shadowOf((WebView) within.findViewById(R.id.content_content)).getLastLoadedUrl();
        // The URL heads the result, so a failed assertion shows both which page was loaded and
        // what it held.
        return url + "\n" + new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The wrong-question page answers the app's back check as the page's script does: it can't go back. */
    private void leaveWrongNote() {
        ((StudentWrongNoteFragment) ((FragmentActivity) app.top()).getSupportFragmentManager()
                .findFragmentByTag("StudentWrongNoteFragment")).onData(false);
        // The notebook fragment is found by the tag it was added under, and onData(false) is the
        // script's answer to the back check; the second on the clock lets the screen go back.
        app.run(1000);
    }

    /** The points the chart draws, each line as "x:y" pairs. */
    private static List<String> points(LineChart chart) throws Exception {
        // The chart's lists are read by field name, so renaming mLines, mValues, mX or mY in
        // LineChart breaks this helper and not the chart.
        List<String> lines = new ArrayList<>();
        for (Object line : (List<?>) field(chart, "mLines")) {
            StringBuilder points = new StringBuilder();
            for (Object point : (List<?>) field(line, "mValues")) {
                // Each point becomes x:y followed by a space, so a line of y values 3, 2, 2 at x
                // 0, 1, 2 reads "0:3 1:2 2:2" once trimmed.
                points.append(field(point, "mX")).append(':').append(field(point, "mY")).append(' ');
            }
            lines.add(points.toString().trim());
        }
        return lines;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class and not its superclasses, so each
        // field must be declared on the runtime class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A class's term card, another term's, its students' wrong questions and the most missed questions. */
    @Test
    public void teacherReadsClassTermReportsAndWrongAnswers() throws Exception {
        // Index 2 is the teacher's report tab; until a term is picked, the card shows the default
        // term's figures.
        View report = tab("teacher01", "teach123", 2);
        assertEquals("布置作业：6次", text(report, R.id.tv_exercise_times));
        assertEquals("6.4", text(report, R.id.tv_average_score));
        // another term: the card shows that term's figures
        report.findViewById(R.id.ab_right_view).performClick();
        app.run(1000);
        // The action bar's right view opened the term picker as a popup window, and the latest
        // popup's content is searched for the spring term label.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "2025年春季学期");
        assertEquals("17.2", text(report, R.id.tv_average_score));
        assertEquals("83.33%", text(report, R.id.tv_finish_percent));
        assertEquals("3分33秒", text(report, R.id.tv_average_time));

        report.findViewById(R.id.ll_homework_reports).performClick();
        app.runUntil("HomeworkTeacherDetailReportActivity[HomeworkTeacherClassSummaryReportFragment]");
        app.run(1000);
        // The class has two students, which is the denominator of the counts below.
        assertTrue(app.shows("班级学生：2人"));
        tap(app.view(R.id.list_view), "李明");
        String wrongNote = page(fragment(StudentWrongNoteFragment.class));
        // The notebook is asked for the class and the spring term, so it holds that term's wrong
        // answers, and a question the student got right is left out.
        assertTrue(wrongNote, wrongNote.contains("cid=20001&term=202501"));
        assertTrue(wrongNote, wrongNote.contains("<p>解方程：2x + 3 = 7</p><p>我的答案：x = 5</p><p>正确答案：x = 2</p>"));
        assertFalse(wrongNote, wrongNote.contains("化简：3a + 2a"));
        leaveWrongNote();

        app.click("作业报告");
        app.run(1000);
        assertTrue(app.shows("共3道题"));
        ExpandableListView questions = app.view(R.id.expandable_list_view);
        // Expanding the first group shows the first question; its stem goes into cwv_content
        // through loadDataWithBaseURL, so its HTML is read from the shadow rather than fetched.
        questions.expandGroup(0);
        app.run(1000);
        // 1/2 means one of the class's two students answered this question wrong.
        assertTrue(app.shows("答错人数：1/2"));
        assertTrue(shadowOf((WebView) app.view(R.id.cwv_content)).getLastLoadDataWithBaseURL().data.contains("3(x - 1) = 2x + 1"));
        app.view(R.id.item_click_linear_layout).performClick();
        app.run(1000);
        String answers = page(fragment(com.zendeza.cloud.ui.ReportSingleQuestionFragment.class));
        // Each student's answer and its verdict make one table row, in the order the page lists
        // the students.
        assertTrue(answers, answers.contains("<tr><td>李明</td><td>x = 2</td><td>错</td></tr><tr><td>陈静</td><td>x = 4</td><td>对</td></tr>"));
    }

    /** A parent picks the child, then a subject; a term's chart of answered and right questions. */
    @Test
    public void parentPicksChildAndReadsTermReportsBySubject() throws Exception {
        // Index 1 is the report tab for a parent, and the action bar's right view names the child
        // whose report is shown.
        View report = tab("parent002", "parent456", 1);
        assertEquals("陈静", text(report, R.id.ab_right_view));
        // The wrong-question count belongs to the child shown, so it changes from 1/4 to 5/12 once
        // the other child is picked.
        assertEquals("错题：1/4", text(report, R.id.tv_error_number));
        report.findViewById(R.id.ab_right_view).performClick();
        app.run(1000);
        tap(report.findViewById(R.id.radioGroup), "李明");
        assertEquals("李明", text(report, R.id.ab_right_view));
        assertEquals("错题：5/12", text(report, R.id.tv_error_number));
        // Picking a subject tab changes the figures; the test goes back to maths before it reads
        // the term list.
        tap(report.findViewById(R.id.sliding_tab_layout), "语文");
        assertEquals("平均分：3.3", text(report, R.id.tv_average_score));
        tap(report.findViewById(R.id.sliding_tab_layout), "数学");

        // the spring term: this term's chart has each homework, oldest first, answered and right
        ListView terms = report.findViewById(R.id.list_view);
        // setSelection(1) scrolls the second term to the top, so after the layout run it is child
        // 0 of the list and not child 1.
        terms.setSelection(1);
        app.run(1000);
        View spring = terms.getChildAt(0);
        assertEquals("2025年春季学期", text(spring, R.id.tv_time_axis));
        assertEquals("未完成：0/3", text(spring, R.id.tv_unfinish_times));
        tap(spring, "本学期");
        // Two lines over three homeworks, oldest at x 0: answered counts 3, 2, 2, then right
        // counts 2, 1, 1, with each right count no higher than the answered count at the same x.
        assertEquals(List.of("0:3 1:2 2:2", "0:2 1:1 2:1"), points(spring.findViewById(R.id.line_chart)));

        tap(spring, "查看更多错题");
        String wrongNote = page(fragment(StudentWrongNoteFragment.class));
        // The link carries the child's uid as well as the class and term, and the page is headed
        // with the child's name.
        assertTrue(wrongNote, wrongNote.contains("uid=50002&cid=20001&term=202501") && wrongNote.contains("李明 错题本"));
    }

    /** A student opens the wrong-question notebook of a term from the report and leaves it. */
    @Test
    public void studentReviewsWrongQuestions() throws Exception {
        View report = tab("student01", "study123", 1);
        assertEquals("2025年秋季学期", text(report, R.id.tv_time_axis));
        tap(report, "查看更多错题");
        // The notebook takes the place of the report: the screen ends with the notebook fragment
        // and lists no report fragment.
        assertTrue(app.screen(), app.screen().endsWith(",StudentWrongNoteFragment]") && !app.screen().contains("Report"));
        String wrongNote = page(fragment(StudentWrongNoteFragment.class));
        // For a student the link carries the subject and the user id along with the autumn term.
        assertTrue(wrongNote, wrongNote.contains("sid=20&uid=20001&term=202502"));
        assertTrue(wrongNote, wrongNote.contains("<p>对顶角相等吗？</p><p>我的答案：不一定</p><p>正确答案：相等</p>"));
        assertFalse(wrongNote, wrongNote.contains("余角"));
        // the other areas' questions with their text and key, a picture answer as a picture
        assertTrue(wrongNote, wrongNote.contains("那么支出 60 元记作<brack/></p><p>A. +60 元　B. -60 元　C. +40 元　D. -40 元</p><p>我的答案：C</p><p>正确答案：B</p>"));
        // A picture answer becomes an img tag pointing at the server's file, and the less-than
        // signs in the key are escaped as &lt;.
        assertTrue(wrongNote, wrongNote.contains("<img style=\"width:100%\" src=\"" + app.server.url()
                + "/files/answer-page.png\"></p><p>正确答案：-2 &lt; -0.5 &lt; 0 &lt; 3</p>"));
        leaveWrongNote();
        // After the notebook is left, the student's report fragment is shown again.
        assertTrue(app.screen(), app.screen().contains("HomeworkStudentReportFragment"));
    }
}
