/*
 * Drives the teacher's evaluation feature: the learning-ability and subject tests, the student
 * form, the reports, sharing reports as pictures, and screens left while they load. Actions go
 * through Host's screens, while results are read back from app.server's API using the app's own
 * login headers. Pages that a WebView would run are fetched over HTTP, and the calls their scripts
 * make into the app are made directly on the fragments. Sharing is observed as an outgoing chooser
 * Intent. MediaStore's insertImage is shadowed, and FileProvider's cache is cleared for each test
 * so that content URIs resolve under that test's folders.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.EvaluationFragment;
import com.zendeza.cloud.ui.EvaluationKnowledgeTestFragment;
import com.zendeza.cloud.ui.TabViewPager;
import com.zendeza.cloud.ui.adapters.SubjectReportAdapter;
import com.zendeza.cloud.view.RadarChart01View;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

import antistatic.spinnerwheel.AbstractWheel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A teacher evaluates students (learning ability, a subject test) from Profile
 * → Evaluation, and reads and shares the reports, through the app's screens and the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvaluationJobsTest.ShadowGallery.class)
public class EvaluationJobsTest {
    /** The device's picture gallery, which Robolectric can't decode a saved picture into: it keeps the file's URI. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowGallery {
        /**
         * Returns the path's file URI instead of inserting into MediaStore, so code that continues
         * with the returned string still gets the picture's location. The resolver, name and
         * description are ignored.
         */
        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            return Uri.fromFile(new File(path)).toString();
        }
    }

    private final Host app;

    public EvaluationJobsTest() throws Exception {
        app = new Host();
        // FileProvider keeps the folders it first saw, those of an earlier test: each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so reflection opens it and get(null) reads the class-level
        // map. Clearing it makes FileProvider build its roots again from this test's folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private String string(int id, Object... args) {
        // Formats the resource through the top activity, with the given format arguments filled
        // in.
        return app.top().getString(id, args);
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** Logs teacher01 in and opens Profile → Evaluation on its page of the given index. */
    private void openEvaluation(int page) {
        app.logIn("teacher01", "teach123");
        ViewPager tabs = ((TabViewPager) app.view(R.id.tab_pager)).getViewPager();
        // The main pager's last tab is Profile. Half a second lets it attach before its evaluation
        // entry is clicked.
        tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
        app.run(500);
        app.view(R.id.tv_evaluation_layout).performClick();
        app.run(1000);
        // The evaluation fragment is looked up by its TAG. In these tests, page 0 starts the
        // ability test, page 1 the subject test and page 2 the reports.
        EvaluationFragment evaluation = (EvaluationFragment) ((FragmentActivity) app.top())
                .getSupportFragmentManager().findFragmentByTag(EvaluationFragment.TAG);
        evaluation.pager.setCurrentItem(page);
        app.run(1000);
    }

    /** Turns the wheel of the picker shown last to the item and confirms. */
    private void pick(int item) {
        ((AbstractWheel) ShadowDialog.getLatestDialog().findViewById(R.id.wheel)).setCurrentItem(item);
        // Confirming with the dialog's own button text makes the app read the wheel's value as a
        // user's confirm would.
        app.clickInDialog(string(R.string.sure));
    }

    /** Fills the student's details (age 13, girl) and confirms. */
    private void submitStudent(String name, String phone, String school) {
        ((EditText) app.view(R.id.input_name)).setText(name);
        ((EditText) app.view(R.id.input_phone)).setText(phone);
        ((EditText) app.view(R.id.input_school)).setText(school);
        app.view(R.id.input_age).performClick();
        // On the age wheel, item 5 gives age 13, which the stored evaluation later shows.
        pick(5);
        app.view(R.id.input_sex).performClick();
        app.clickInDialog("女");
        // Confirm validates the form. A refusal shows a toast and leaves the form on screen, which
        // the validation test relies on.
        app.view(R.id.confirm).performClick();
        app.run(1000);
    }

    private static String read(String url, Map<String, String> headers) throws Exception {
        // Opens a plain connection with each header copied over. A status of 400 or more makes
        // getInputStream throw, so a failed call fails the test.
        HttpURLConnection call = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            call.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream in = call.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the stand-in answers the logged-in app to an /api call. */
    private JSONObject api(String path) throws Exception {
        // Sends the same headers the logged-in app sends, so the call carries the app's own
        // identity.
        return new JSONObject(read(app.server.url() + path, ((CloudApplication) CloudApplication.getInstance()).getHeaders()));
    }

    /** The stand-in's latest evaluation of teacher01 with its sections. */
    private JSONObject latestEvaluation() throws Exception {
        // Relies on the first page of the list putting the newest evaluation first, then fetches
        // that evaluation in full.
        String id = api("/api/evaluation/reports?uid=30001&page=0&pageSize=10").getJSONArray("evaluations").getJSONObject(0).getString("id");
        return api("/api/evaluation/report?id=" + id);
    }

    /** The score of the report's section of a type and subject code, e.g. "3/" or "200/20". */
    private static int score(JSONObject report, String section) throws Exception {
        JSONArray sections = report.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            // A section's key is its type and subjectCode joined by a slash, so "200/20" matches
            // type 200 with subject 20.
            if (section.equals(sections.getJSONObject(i).getInt("type") + "/" + sections.getJSONObject(i).getString("subjectCode"))) {
                return sections.getJSONObject(i).getInt("score");
            }
        }
        throw new AssertionError("No section " + section + " in " + report);
    }

    /** Lets the app run until it starts an activity of another app (which Host does not follow) and gives its Intent. */
    private Intent startedOutside() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // peek leaves the Intent queued. Only one without a component, which Host does not
            // open as an app screen, is taken off with getNextStartedActivity.
            Intent next = shadowOf(app.top()).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                return shadowOf(app.top()).getNextStartedActivity();
            }
            // Each round idles the main looper for 50 ms of posted work and also sleeps 20 ms of
            // real time for work on other threads. With 200 rounds, the wait has an upper bound.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        throw new AssertionError("Nothing started on " + app.screen());
    }

    /** The picture shared: the share sheet's title and the message's subject. */
    private String shared() throws Exception {
        Intent chooser = startedOutside();
        // The chooser wraps the ACTION_SEND Intent in EXTRA_INTENT. The title is read from the
        // chooser and the subject from the inner Intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture must leave through the app's FileProvider as a content URI, not as the file
        // URI that ShadowGallery returns.
        assertTrue(picture.toString(), picture.toString().startsWith("content://com.zendeza.cloud.fileprovider/"));
        return chooser.getStringExtra(Intent.EXTRA_TITLE) + "/" + send.getStringExtra(Intent.EXTRA_SUBJECT);
    }

    @Test
    public void learningAbilityTestIsTakenAndSubmitted() throws Exception {
        openEvaluation(0);
        app.click(string(R.string.center_evaluation_report_start_abilitytest));
        app.runUntil("EvaluationItemActivity[EvaluationLearnAbilityTestFragment]");
        // The ability test has 5 sections of 20 questions each, all answered A. A confirm dialog
        // follows each section except the last, which leads to the form.
        for (int section = 0; section < 5; section++) {
            for (int question = 0; question < 20; question++) {
                app.view(R.id.select_a).performClick();
            }
            app.run(500);
            if (section < 4) {
                app.clickInDialog(string(R.string.sure));
                app.run(1000);
            }
        }
        app.view(R.id.tv_grade).performClick();
        // On the grade wheel, item 4 gives 五年级, stored as gradeNo 5.
        pick(4);
        submitStudent("周小雨", "13900000009", "第一实验小学");
        // A last confirmation dialog follows the form before the app returns to the main screen.
        app.clickInDialog(string(R.string.sure));
        app.runUntil("MainActivity[");
        app.run(1500);
        assertTrue(app.shows(string(R.string.center_evaluation_report_item_name, "周小雨")));

        JSONObject report = latestEvaluation();
        JSONObject evaluation = report.getJSONObject("evaluation");
        // The stored record shows age 13 from wheel item 5 and gender 2 for the 女 picked in the
        // form. It also marks the ability test done and the subject test not done.
        assertEquals("周小雨/13/2/5/五年级/true/false", evaluation.getString("studentName") + "/" + evaluation.getString("age")
                + "/" + evaluation.getString("gender") + "/" + evaluation.getString("gradeNo") + "/" + evaluation.getString("gradeName")
                + "/" + evaluation.getBoolean("competenceDone") + "/" + evaluation.getBoolean("subjectDone"));
        assertEquals(5, report.getJSONArray("sections").length());
        // All five sections are stored, and answering A everywhere scores 100 in the type-3
        // section.
        assertEquals(100, score(report, "3/"));
    }

    @Test
    public void subjectTestIsTakenAndSubmitted() throws Exception {
        openSubjectTest();
        // The test page's URL carries uid 30001 and type 200, with grade 8 from wheel item 7 and
        // subject 20 from item 0.
        assertTrue(testPage(), testPage().startsWith(app.server.url() + "/app/page/evaluation/do?uid=30001&type=200&grade=8&subject=20&"));
        // The page holds five questions, each answered A.
        assertEquals(5, answerSubjectTest());
        // The grade picked before the test already fills the form's grade.
        assertEquals("八年级", text(R.id.tv_grade));
        submitStudent("孙悦", "13900000010", "实验中学分校");
        app.clickInDialog(string(R.string.sure));
        app.runUntil("MainActivity[");
        app.run(1500);
        assertTrue(app.shows(string(R.string.center_evaluation_report_item_name, "孙悦")));

        JSONObject report = latestEvaluation();
        JSONObject evaluation = report.getJSONObject("evaluation");
        assertEquals("孙悦/8/false/true", evaluation.getString("studentName") + "/" + evaluation.getString("gradeNo")
                + "/" + evaluation.getBoolean("competenceDone") + "/" + evaluation.getBoolean("subjectDone"));
        // of the seeded math questions, the 2nd and the 5th have A for their answer
        assertEquals(40, score(report, "200/20"));
    }

    /** Evaluation → subject test: grade 8, math, up to the test page. */
    private void openSubjectTest() {
        openEvaluation(1);
        // On the grade wheel, item 7 is grade 8. On the subject wheel, item 0 is subject code 20,
        // as the URL check in subjectTestIsTakenAndSubmitted shows.
        app.view(R.id.tv_select_grade).performClick();
        pick(7);
        app.view(R.id.tv_select_subject).performClick();
        pick(0);
        app.view(R.id.confirm).performClick();
        app.runUntil("EvaluationItemActivity[EvaluationKnowledgeTestFragment]");
        app.run(500);
    }

    @Test
    public void reportsAreReadAndShared() throws Exception {
        openEvaluation(2);
        // Opens the ability report that the server already holds for 张小华.
        app.click(string(R.string.center_evaluation_report_seek_abilitytest));
        app.runUntil("EvaluationItemActivity[EvaluationLearnAbilityReportFragment]");
        app.run(1000);
        // seeded scores at the bands' edges: positivity 81, attention 80, reading 41, memory 21, logic 20
        assertEquals(string(R.string.center_evaluation_report_item_name, "张小华"), text(R.id.tv_name));
        // Each band's text is shown indented by four spaces.
        assertEquals("    " + string(R.string.positivity_score_81up), text(R.id.tv_positivity_result));
        assertEquals("    " + string(R.string.attention_score_61up), text(R.id.tv_attention_result));
        assertEquals("    " + string(R.string.reading_score_41up), text(R.id.tv_reading_result));
        assertEquals("    " + string(R.string.memory_score_21up), text(R.id.tv_memory_result));
        assertEquals("    " + string(R.string.logical_score_0up), text(R.id.tv_logical_result));
        // The summary groups the sections by band: positivity as fine, then reading and attention
        // as good but, then logical and memory as bad. Names within a band are joined with 、, and
        // the whole text is led by the student label.
        assertEquals(string(R.string.login_student) + string(R.string.center_evaluation_positivity) + string(R.string.result_fine)
                + string(R.string.center_evaluation_reading) + "、" + string(R.string.center_evaluation_attention) + string(R.string.result_good_but)
                + string(R.string.center_evaluation_logical) + "、" + string(R.string.center_evaluation_memory) + string(R.string.result_bad),
                text(R.id.tv_result_content));
        // The radar chart is added as the first child of its layout.
        assertTrue(((android.view.ViewGroup) app.view(R.id.radar_chart_layout)).getChildAt(0) instanceof RadarChart01View);
        app.view(R.id.export_report).performClick();
        // Exporting shares a picture titled 报告, with the student's name as the subject.
        assertEquals("报告/张小华", shared());

        app.top().onBackPressed();
        app.runUntil("MainActivity[");
        app.run(1500);
        app.click(string(R.string.center_evaluation_report_seek_subjecttest));
        app.runUntil("EvaluationItemActivity[EvaluationSubjectReportFragment]");
        app.run(1000);
        ViewPager subjects = app.view(R.id.pager);
        // The subject pager opens on its first page, subject 20, whose report the WebView loads
        // from the server.
        assertEquals(0, subjects.getCurrentItem());
        String url = shadowOf((WebView) app.view(R.id.cloud_web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(app.server.url() + "/app/page/report/evaluation?uid=30001&type=200&eid=900001&subject=20&"));
        // The report page fetched over HTTP must show a score of 80.
        assertTrue(read(url, Collections.<String, String>emptyMap()).contains("得分：80"));
        // the page's export button
        ((SubjectReportAdapter) subjects.getAdapter()).exportReport();
        // Here the share title comes from R.string.tab_report.
        assertEquals(string(R.string.tab_report) + "/张小华", shared());
    }

    /** The subject test page that the WebView loads. */
    private String testPage() {
        return shadowOf((WebView) app.view(R.id.content_content)).getLastLoadedUrl();
    }

    /** What the page's submit does: hands cloudApp.finish an answer (A) to each of its questions; gives their count. */
    private int answerSubjectTest() throws Exception {
        List<String> answers = new ArrayList<>();
        // Question ids are taken from the page's data-id attributes. Each becomes a JSON string
        // with that id and userAnswer A, the form that finish takes.
        Matcher question = Pattern.compile("data-id=\"(\\w+)\"").matcher(read(testPage(), Collections.<String, String>emptyMap()));
        while (question.find()) {
            answers.add(new JSONObject().put("id", question.group(1)).put("userAnswer", "A").toString());
        }
        ((EvaluationKnowledgeTestFragment) ((FragmentActivity) app.top()).getSupportFragmentManager()
                .findFragmentByTag("EvaluationKnowledgeTestFragment")).finish(answers.toArray(new String[0]));
        // finish is called directly, as the page's script would call it through cloudApp. The app
        // then moves to the submit form.
        app.runUntil("EvaluationItemActivity[EvaluationKnowledgeTestSubmitFragment]");
        return answers.size();
    }

    /** From a report, a subject not yet tested: the test of the student's stage, and the form filled with the student's details. */
    @Test
    public void anotherSubjectIsTestedFromTheReportForTheSameStudent() throws Exception {
        openEvaluation(2);
        app.click(string(R.string.center_evaluation_report_seek_subjecttest));
        app.runUntil("EvaluationItemActivity[EvaluationSubjectReportFragment]");
        app.run(1000);
        ((ViewPager) app.view(R.id.pager)).setCurrentItem(1);
        app.run(500);
        // Pager page 1 is a subject with no test yet. Its start button, formatted with 语文, opens
        // that subject's test.
        app.click(string(R.string.center_evaluation_start_subject_test, "语文"));
        app.runUntil("EvaluationItemActivity[EvaluationKnowledgeTestFragment]");
        // The new test keeps the student's grade 7 and uses subject 24.
        assertTrue(testPage(), testPage().contains("&grade=7&subject=24&"));
        answerSubjectTest();
        // The form arrives filled from the existing evaluation, so confirm is pressed without
        // typing anything.
        assertEquals("张小华/13900000001/13/女/实验中学/七年级", text(R.id.input_name) + "/" + text(R.id.input_phone) + "/"
                + text(R.id.input_age) + "/" + text(R.id.input_sex) + "/" + text(R.id.input_school) + "/" + text(R.id.tv_grade));
        app.view(R.id.confirm).performClick();
        app.run(1000);
        app.clickInDialog(string(R.string.sure));
        app.runUntil("MainActivity[");
        JSONArray evaluations = api("/api/evaluation/reports?uid=30001").getJSONArray("evaluations");
        // The new subject joins evaluation 900001: there is still one evaluation, and it now has 7
        // sections.
        assertEquals(1, evaluations.length());
        JSONObject report = api("/api/evaluation/report?id=900001");
        assertEquals(7, report.getJSONArray("sections").length());
        // the seeded chinese questions have A for the answer of the 3rd
        assertEquals(20, score(report, "200/24"));
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void submitFormRefusesMissingOrMalformedDetails() throws Exception {
        openSubjectTest();
        answerSubjectTest();
        app.view(R.id.confirm).performClick();
        app.run(500);
        // With every field empty, the name is the first thing refused.
        assertEquals(string(R.string.center_evaluation_not_name), toast());
        // A ten-digit phone number is refused.
        submitStudent("孙悦", "1390000001", "实验中学分校");
        assertEquals(string(R.string.center_evaluation_err_phone), toast());
        // Once the name and phone pass, the school 一中 is refused.
        submitStudent("孙悦", "13900000010", "一中");
        assertEquals(string(R.string.center_evaluation_err_school), toast());
        // the phone field keeps digits only, eleven at most
        ((EditText) app.view(R.id.input_phone)).setText("139-0000-0010-5");
        assertEquals("13900000010", text(R.id.input_phone));
        // Typing the dashed, over-long number shows the phone error toast by itself, while the
        // field keeps the filtered eleven digits.
        assertEquals(string(R.string.center_evaluation_err_phone), toast());
        // Nothing was submitted: the form stays on top, and the server still lists only the
        // evaluation it already held.
        assertEquals("EvaluationItemActivity[EvaluationKnowledgeTestSubmitFragment]", app.screen());
        assertEquals(1, api("/api/evaluation/reports?uid=30001").getJSONArray("evaluations").length());
    }

    /** Keeps the stand-in, which answers one call at a time, busy until the latch returned is counted down. */
    private CountDownLatch slowServer() throws Exception {
        // busy signals that the server is inside the handler. done releases it, and the 10-second
        // cap ends the hold even if done is never counted down.
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        app.server.route("/busy", call -> {
            busy.countDown();
            done.await(10, TimeUnit.SECONDS);
            return new JSONObject();
        });
        // The blocking request runs on a thread of its own. Once busy.await returns, the server is
        // held, so the app's next call waits behind it.
        new Thread(() -> {
            try {
                new URL(app.server.url() + "/busy").openStream().close();
            } catch (Exception e) {
                // only the wait matters
            }
        }).start();
        busy.await();
        return done;
    }

    /** The user leaves the app and comes back while the screen on top still loads; then the stand-in answers. */
    private void leaveAndComeBack(CountDownLatch answer) {
        Instrumentation leave = InstrumentationRegistry.getInstrumentation();
        // The top activity is paused and resumed through Instrumentation while its request is
        // still held. Only then is the server let go to answer.
        leave.callActivityOnPause(app.top());
        leave.callActivityOnResume(app.top());
        answer.countDown();
        app.run(1500);
    }

    @Test
    public void aLearningAbilityReportLeftWhileLoadingShowsOnReturn() throws Exception {
        openEvaluation(2);
        CountDownLatch answer = slowServer();
        app.view(R.id.ctv_learn_report).performClick();
        app.runUntil("EvaluationItemActivity[EvaluationLearnAbilityReportFragment]");
        leaveAndComeBack(answer);
        // The student's name shows, so the answer that arrived after resume still reached the
        // screen.
        assertEquals(string(R.string.center_evaluation_report_item_name, "张小华"), text(R.id.tv_name));
    }

    @Test
    public void aLearningAbilityTestLeftWhileLoadingShowsItsQuestionsOnReturn() throws Exception {
        openEvaluation(0);
        CountDownLatch answer = slowServer();
        app.view(R.id.start).performClick();
        app.runUntil("EvaluationItemActivity[EvaluationLearnAbilityTestFragment]");
        leaveAndComeBack(answer);
        // Clicking an answer works only if the questions arrived after the resume.
        app.view(R.id.select_a).performClick();
    }

    /** The export button of a subject's report: the page's script calls the app on a thread of its own. */
    @Test
    public void aSubjectReportIsExportedFromItsPage() throws Exception {
        openEvaluation(2);
        app.click(string(R.string.center_evaluation_report_seek_subjecttest));
        app.runUntil("EvaluationItemActivity[EvaluationSubjectReportFragment]");
        app.run(1000);
        SubjectReportAdapter subjects = (SubjectReportAdapter) ((ViewPager) app.view(R.id.pager)).getAdapter();
        // The array holds the thread's exception, because a lambda can only write into an element
        // of an effectively final variable.
        Throwable[] failed = new Throwable[1];
        // exportReport runs on a plain thread off the main looper, as a call from the page's
        // script would.
        Thread page = new Thread(subjects::exportReport);
        page.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        page.start();
        page.join();
        // No exception escaped that thread, and the share still reached the chooser.
        assertNull(failed[0]);
        assertEquals(string(R.string.tab_report) + "/张小华", shared());
    }
}
