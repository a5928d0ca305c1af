package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.SelfStudyWebViewFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Self-study, as the host starts StudyActivity (the start's activity form): the textbook
 * versions of the subject, a volume, a chapter, its study card, the volume's exercises (the
 * student's done one marked) and an exercise's page, the stand-in's. Robolectric's WebView loads
 * nothing, so the page's call into the app's bridge is made directly.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyJobTest {
    private final Host app;

    public StudyJobTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void chapterExercisePageOpens() throws Exception {
        app.startScreen("ui.StudyActivity", "student01", "study123", "subjectCode=20");
        app.runUntil("StudyActivity[StudySectionTreeFragment]");
        app.tap("人教版");
        app.runUntil("StudyActivity[StudyGradeFragment]");
        app.tap("七年级上册");
        app.runUntil("StudyActivity[SelfStudySelectChapterFragment]");
        app.tap("第一章 有理数");
        app.tap("查看题目");
        app.runUntil("StudyActivity[StudyCardFragment]");
        app.tap("查看练习");
        app.runUntil("StudyActivity[SelfStudySelectExerciseFragment]");
        app.run(1000);
        assertTrue(app.shows("1.1 正数和负数 基础练习（已完成 80分）") && app.shows("第二章 整式的加减 单元练习"));
        assertFalse(app.shows("第五章 相交线与平行线 单元练习"));
        app.tap("1.2 有理数 基础练习");
        app.runUntil("StudyActivity[SelfStudyWebViewFragment]");
        WebView page = app.view(R.id.content_content);
        assertEquals(app.server.url() + "/app/page/selfstudy", app.pageUrl(page));
        // unset, the page is the given address, over https since the page reaches the app's bridge
        String study = System.clearProperty("cloud.study");
        try {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.top());
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.top());
            app.run(300);
            assertEquals("https://192.168.100.25:9000/", app.pageUrl(page));
        } finally {
            System.setProperty("cloud.study", study);
        }
        ((SelfStudyWebViewFragment) shadowOf(page).getJavascriptInterface("cloudApp")).goBack();
        app.runUntil("StudyActivity[SelfStudySelectExerciseFragment]");
    }
}
