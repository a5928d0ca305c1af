/*
 * Runs oral arithmetic practice end to end through Host: each test starts OralArithmeticActivity
 * as student01, picks a grade, and for level tests opens the first level of a chapter. The page's
 * answers are fed straight into the PassDetailFragment that the web view registered as zytApp.
 * Outcomes are checked two ways: by the score on the success or fail screen, and by the chapter's
 * done count once back on the chapter list. The constructor clears SPUtils' cached instance and
 * tearDown closes the Host, so each test starts from nothing. Two tests replay lifecycle events: a
 * rebuild from saved state, and a pause and resume in the middle of a level.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.activity.OralArithmeticActivity;
import com.zendeza.cloud.ui.fragment.OralArithmeticFragment;
import com.zendeza.cloud.ui.fragment.PassDetailFragment;
import com.zendeza.cloud.util.SPUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Oral arithmetic practice, as the host starts it (the start's activity form): a grade, a
 * chapter and a level are chosen, and its questions answered. The question page runs no
 * JavaScript here, so the tests make its calls into the app's bridge (zytApp.answerResult).
 */
@RunWith(RobolectricTestRunner.class)
public class OralArithmeticJobsTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own Host, which
     * tearDown closes.
     */
    private final Host app;

    public OralArithmeticJobsTest() throws Exception {
        app = new Host();
        // a fresh install: the settings singleton of an earlier test's application goes
        java.lang.reflect.Field settings = SPUtils.class.getDeclaredField("sInstance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** From the start, student01 chooses 一年级 and sees its chapters. */
    private void openFirstGrade() throws Exception {
        app.startScreen("ui.activity.OralArithmeticActivity", "student01", "study123");
        app.runUntil("ChooseClassesActivity[ChooseClassesFragment]");
        app.run(1000);
        app.tap("一年级");
        app.runUntil("OralArithmeticActivity[OralArithmeticFragment]");
        app.run(1000);
    }

    /** From the start, student01 chooses 一年级 and opens the first level of 10以内的加法. */
    private void openFirstLevel() throws Exception {
        openFirstGrade();
        // The first chapter starts with none of its three levels done. The success test later
        // expects 1/3 and the fail test expects 0/3 against this baseline.
        assertEquals("0/3", chapterLabel());
        // The click goes to the chapter's picture, not to its name label, because chapterPicture
        // returns the sibling just before the name.
        chapterPicture("10以内的加法").performClick();
        app.runUntil("OralArithmeticActivity[PassFragment]");
        app.run(1000);
        app.click("开始闯关");
        app.runUntil("OralArithmeticActivity[PassDetailFragment]");
        app.run(1000);
        // A level holds five questions, so finishing one takes five answerResult calls in total,
        // whether made through answer() or directly.
        assertEquals("0/5", ((TextView) app.view(R.id.tv_progress)).getText().toString());
    }

    /** What the question page does when the student has typed each answer: tells the app whether it was right. */
    private void answer(boolean... right) {
        WebView page = app.view(R.id.paper_webview);
        for (boolean each : right) {
            // Each answer first checks that the web view's last load was a question detail URL. A
            // call made while the page is elsewhere fails here instead of being counted.
            assertTrue(shadowOf(page).getLastLoadedUrl().contains("/ajax/calculation/detail?qid="));
            ((PassDetailFragment) shadowOf(page).getJavascriptInterface("zytApp")).answerResult(each);
            // Running 1000 ms after each answer lets the fragment load the next question before
            // the next URL check.
            app.run(1000);
        }
    }

    private ViewGroup chapters() {
        return app.view(R.id.rl_content);
    }

    /** The picture of the chapter on the chapter list (just before its name). */
    private View chapterPicture(String name) {
        // The loop starts at 1 because the match returns child i-1, so a name at index 0 could
        // have no picture. It returns the view just before the first TextView whose text equals
        // name, and throws AssertionError if there is none.
        for (int i = 1; i < chapters().getChildCount(); i++) {
            View child = chapters().getChildAt(i);
            if (child instanceof TextView && name.contentEquals(((TextView) child).getText())) {
                return chapters().getChildAt(i - 1);
            }
        }
        throw new AssertionError("No chapter " + name);
    }

    /** The done count of the first chapter on the chapter list (its red label). */
    private String chapterLabel() {
        // Index 2 assumes rl_content lays out the first chapter as picture, name, then the
        // done-count label.
        return ((TextView) chapters().getChildAt(2)).getText().toString();
    }

    @Test
    public void aLevelAnsweredRightSucceedsWithTheStandInsScoreAndCountsOnTheChapter() throws Exception {
        openFirstLevel();
        // Five right out of five gives a score of 100%.
        answer(true, true, true, true, true);
        app.runUntil("OralArithmeticActivity[PassSuccessFragment]");
        assertTrue(app.shows(app.top().getString(R.string.pass_score) + "100%"));
        app.click("继续闯关");
        app.runUntil("OralArithmeticActivity[PassFragment]");
        app.run(1000);
        // After a pass, the level screen offers 重新闯关, so the level is marked done there.
        assertTrue(app.shows("重新闯关"));
        app.click(app.top().getString(R.string.back));
        app.runUntil("OralArithmeticActivity[OralArithmeticFragment]");
        app.run(1000);
        assertEquals("1/3", chapterLabel());
    }

    @Test
    public void aLevelAnsweredWrongFailsAndCountsNothing() throws Exception {
        openFirstLevel();
        // Two right out of five: 2 / 5 = 40%, which the fail screen shows.
        answer(true, false, true, false, false);
        app.runUntil("OralArithmeticActivity[PassFailFragment]");
        assertTrue(app.shows(app.top().getString(R.string.pass_score) + "40%"));
        app.click(app.top().getString(R.string.back));
        app.runUntil("OralArithmeticActivity[PassFragment]");
        app.run(1000);
        app.click(app.top().getString(R.string.back));
        app.runUntil("OralArithmeticActivity[OralArithmeticFragment]");
        app.run(1000);
        assertEquals("0/3", chapterLabel());
    }

    /** The device turns on the chapter list: the screen is made again from the state it saved. */
    @Test
    public void theChapterListComesBackWhenTheDeviceTurns() throws Exception {
        openFirstGrade();
        Activity shown = app.top();
        Bundle saved = new Bundle();
        // callActivityOnSaveInstanceState fills the bundle the way the system does before a
        // rotation.
        new Instrumentation().callActivityOnSaveInstanceState(shown, saved);
        // A second activity is built from the same intent and set up with the saved bundle, so its
        // fragment must come back from saved state rather than from the grade choice.
        ActivityController<OralArithmeticActivity> turned = Robolectric.buildActivity(OralArithmeticActivity.class, shown.getIntent()).setup(saved);
        app.run(1000);
        assertTrue(turned.get().getSupportFragmentManager().findFragmentByTag(OralArithmeticFragment.TAG).isVisible());
        // The rebuilt activity was made outside app, so the test pauses, stops and destroys it
        // itself.
        turned.pause().stop().destroy();
    }

    /** The student leaves the app mid-level and comes back, and later again while the result is being sent. */
    @Test
    public void aLevelLeftAndReturnedToStartsAgainAndItsResultIsSentAgain() throws Exception {
        openFirstLevel();
        // Two wrong answers, then a pause and resume. The progress check below shows they were
        // thrown away.
        answer(false, false);
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(app.top());
        device.callActivityOnResume(app.top());
        app.run(1000);
        assertEquals("0/5", ((TextView) app.view(R.id.tv_progress)).getText().toString());
        // Four right answers here plus the one below make five right out of five, hence 100% at
        // the end.
        answer(true, true, true, true);
        ((PassDetailFragment) shadowOf((WebView) app.view(R.id.paper_webview)).getJavascriptInterface("zytApp")).answerResult(true);
        // the result goes to the stand-in (its loading dialog shows), and the student leaves before the reply
        Dialog shown = ShadowDialog.getLatestDialog();
        // The main looper runs one task at a time until a newer dialog replaces the one captured.
        // This stops just as the request is sent, before its reply is handled.
        while (ShadowDialog.getLatestDialog() == shown) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The pause comes while the request is out, and the run lets its reply arrive while
        // paused. Only after the resume must the success screen appear.
        device.callActivityOnPause(app.top());
        app.run(1000);
        device.callActivityOnResume(app.top());
        app.runUntil("OralArithmeticActivity[PassSuccessFragment]");
        assertTrue(app.shows(app.top().getString(R.string.pass_score) + "100%"));
    }
}
