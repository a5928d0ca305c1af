/*
 * Drives the paper search screens end to end under Robolectric through a Host. The Host starts a
 * screen signed in as a student, clicks and taps by visible text, waits for an activity and
 * fragment pair, and reads WebView addresses, while its CloudServer answers the app's requests.
 * Each test searches first through the shared search helper, then follows the results into a
 * paper's detail page. Two tests reroute the account lookup path to delay or fail it, wrapping the
 * server's own handler obtained by reflection. One test calls the detail fragment's bridge method
 * from a separate thread.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.stubserver.CloudServer;
import com.zendeza.cloud.ui.activity.PaperDetailActivity;
import com.zendeza.cloud.ui.fragment.PaperDetailFragment;
import com.zendeza.cloud.ui.fragment.PaperSearchResultFragment;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Searching exam papers, from the start's activity form (PaperSearchActivity as the host
 * starts it): a keyword search, a subject's grade narrowed by the screening filters, a paper's
 * detail, and a search that finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PaperSearchJobTest {
    /**
     * Built in the constructor. JUnit creates a new instance for each test method, so every test
     * gets its own Host.
     */
    private final Host app;

    public PaperSearchJobTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so each Host is closed before the next
        // test builds its own.
        app.close();
    }

    /**
     * Types the keyword, presses the search button and waits until the result activity shows its
     * result fragment. It then runs 500 ms more so the list can fill before the caller asserts on
     * it.
     */
    private void search(String keyword) {
        ((EditText) app.view(R.id.editSearch)).setText(keyword);
        app.click("搜索");
        app.runUntil("PaperSearchResultActivity[PaperSearchResultFragment]");
        app.run(500);
    }

    @Test
    public void searchFilterAndOpenAPaper() throws Exception {
        app.startScreen("ui.activity.PaperSearchActivity", "student01", "study123");
        search("期中");
        assertTrue(app.shows("共3份试卷") && app.shows("2025年广州市七年级上学期期中数学试卷"));
        // Back on the search form, the subject, school stage and grade choices lead to the grade
        // screening screen.
        app.click("返回");
        app.click("数学");
        app.click("初中");
        app.click("八年级");
        app.runUntil("PaperGradeScreeningActivity");
        // The year filter opens a popup window, so its option is tapped inside the latest popup's
        // content view rather than among the activity's views.
        app.view(R.id.iconYear).findViewById(R.id.layRoot).performClick();
        app.run(300);
        app.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "2017年");
        app.click("确定");
        app.runUntil("PaperSearchResultActivity[PaperSearchResultFragment]");
        app.run(500);
        // Of that grade's papers, only one passes the chosen year filter.
        assertEquals(1, ((ListView) app.view(R.id.content_content)).getCount());
        app.tap("2017年广州市八年级上学期期中数学试卷");
        app.runUntil("PaperDetailActivity[PaperDetailFragment]");
        assertTrue(app.shows("2017年广州市八年级上学期期中数学试卷"));
        WebView page = app.view(R.id.content_content);
        // the preview page over https, with the practice account that the stand-in gave student01 (id 20001)
        assertTrue(app.pageUrl(page), app.pageUrl(page).startsWith("https://www.papers.example/app_tk/exam/preview?uid=zyt20001&id=s805&subject=20"));
        // the page's bridge opens a question, and back returns to the paper
        ((PaperDetailFragment) ((FragmentActivity) app.top()).getSupportFragmentManager()
                .findFragmentByTag(PaperSearchResultFragment.TAG)).questionDetail("6001");
        app.run(500);
        assertTrue(app.pageUrl(page).startsWith("https://www.papers.example/app_tk/exam/question?qid=6001&subject=20"));
        app.top().onBackPressed();
        app.run(500);
        assertTrue(app.pageUrl(page).contains("/exam/preview?"));
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyState() throws Exception {
        app.startScreen("ui.activity.PaperSearchActivity", "student01", "study123");
        search("英语");
        assertTrue(app.shows("暂无数据"));
        // The empty state must appear without the count line, even one reading zero.
        assertFalse(app.shows("共0份试卷"));
    }

    /** A paper is opened, and the user leaves the app while the paper's practice account is looked up. */
    @Test
    public void aPaperOpenedJustBeforeLeavingTheAppShowsOnComingBack() throws Exception {
        app.startScreen("ui.activity.PaperSearchActivity", "student01", "study123");
        search("期中");
        // the stand-in answers the lookup once the user has left
        CountDownLatch left = new CountDownLatch(1);
        // Fetched before rerouting, so the wrapper below delegates to the server's original
        // handler rather than to itself.
        CloudServer.Handler lookup = accountLookup();
        app.server.route("/api/zyt/user", call -> {
            // Holds the answer for up to 10 seconds, until the detail activity has been stopped,
            // so the response arrives while the screen is in the background.
            left.await(10, TimeUnit.SECONDS);
            return lookup.handle(call);
        });
        ListView list = app.view(R.id.content_content);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The click only records the intent it starts. The detail activity is built from that
        // intent by hand so its lifecycle can be driven step by step.
        Intent open = shadowOf(app.top()).getNextStartedActivity();
        ActivityController<PaperDetailActivity> detail = Robolectric.buildActivity(PaperDetailActivity.class, open).setup();
        detail.pause().stop();
        left.countDown();
        app.run(1000);
        // After restart the detail fragment must be present, which means the answer that came
        // while stopped was not lost.
        detail.restart().resume();
        app.run(500);
        assertTrue(detail.get().getSupportFragmentManager().findFragmentByTag(PaperSearchResultFragment.TAG) instanceof PaperDetailFragment);
        // This hand-built activity is taken through to destroy here.
        detail.pause().stop().destroy();
    }

    /** The stand-in's own answer to the lookup of the practice account. */
    private CloudServer.Handler accountLookup() throws Exception {
        // The private handler method is reached by reflection and invoked with the lookup path,
        // giving the server's normal answer for it.
        Method handler = CloudServer.class.getDeclaredMethod("handler", String.class);
        handler.setAccessible(true);
        return (CloudServer.Handler) handler.invoke(app.server, "/api/zyt/user");
    }

    /** A paper whose practice account can't be looked up shows the error, and a tap on it tries again. */
    @Test
    public void aFailedAccountLookupShowsTheErrorAndItsTapOpensThePaper() throws Exception {
        app.startScreen("ui.activity.PaperSearchActivity", "student01", "study123");
        search("期中");
        CloudServer.Handler lookup = accountLookup();
        AtomicBoolean failed = new AtomicBoolean();
        app.server.route("/api/zyt/user", call -> {
            // compareAndSet lets only the first call fail with a 500. Every later call gets the
            // normal answer, so the retry succeeds.
            if (failed.compareAndSet(false, true)) {
                throw new CloudServer.HttpError(500, "server_error", "down");
            }
            return lookup.handle(call);
        });
        app.tap("2025年广州市七年级上学期期中数学试卷");
        // Matching only the activity prefix accepts whatever fragment is shown, since the failed
        // lookup leaves the detail fragment absent.
        app.runUntil("PaperDetailActivity[");
        app.run(1000);
        // Tapping the error text retries the lookup.
        app.click("加载失败，点击重试");
        app.runUntil("PaperDetailActivity[PaperDetailFragment]");
        assertTrue(app.shows("2025年广州市七年级上学期期中数学试卷"));
    }

    /** As on a device, the paper page's script calls the bridge on the WebView's own thread. */
    @Test
    public void aQuestionOpensFromThePapersPageOnTheBridgesThread() throws Exception {
        app.startScreen("ui.activity.PaperSearchActivity", "student01", "study123");
        search("期中");
        app.tap("2025年广州市七年级上学期期中数学试卷");
        app.runUntil("PaperDetailActivity[PaperDetailFragment]");
        final PaperDetailFragment detail = (PaperDetailFragment) ((FragmentActivity) app.top())
                .getSupportFragmentManager().findFragmentByTag(PaperSearchResultFragment.TAG);
        final Throwable[] thrown = new Throwable[1];
        // Runs the bridge method off the main thread, as the page's script would. Any throwable is
        // kept so it can be asserted on the test thread.
        Thread bridge = new Thread(() -> {
            try {
                detail.questionDetail("6001");
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        bridge.start();
        // join waits for the call to finish, and it also makes the stored throwable visible to
        // this thread.
        bridge.join();
        assertNull(thrown[0]);
        // Runs the app for 500 ms so the work started by the bridge call can reach the WebView
        // before its address is checked.
        app.run(500);
        assertTrue(app.pageUrl(app.view(R.id.content_content)).contains("/exam/question?qid=6001"));
    }
}
