/*
 * Drives the composition screens through Host in two flows: a keyword search whose results list
 * loads in pages and opens one composition, and a blank keyword that gets refused. JUnit makes a
 * new instance for each test, so each test builds its own Host in the constructor and closes it in
 * tearDown. Instead of sleeping, the tests wait by advancing the app with run and runUntil.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.CloudActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Model compositions, as the host starts them (the start's activity form): searching and reading one. */
@RunWith(RobolectricTestRunner.class)
public class CompositionJobsTest {
    private final Host app;

    public CompositionJobsTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void searchedCompositionOpens() throws Exception {
        app.startScreen("ui.activity.CompositionEnjoyActivity", "student01", "study123");
        app.click("请输入关键字");
        ((EditText) app.view(R.id.search)).setText("成长");
        app.click("搜索");
        app.runUntil("CompositionActivity[CompositionFragment]");
        app.run(1000);
        ListView list = app.view(R.id.content_content);
        // The first page holds 10 rows. Once the last row is selected, the list must grow to
        // exactly 12, so the second page adds 2 rows.
        assertEquals(10, list.getCount());
        // the stand-in has 12 of them: the last row asks for the next page
        list.setSelection(list.getCount() - 1);
        // One second of app time lets the next-page request finish before the count is read again.
        app.run(1000);
        assertEquals(12, list.getCount());
        list.setSelection(list.getCount() - 1);
        app.run(500);
        // tap finds the title by its shown text, so the row must have been loaded with the second
        // page.
        app.tap("父亲的背影");
        app.runUntil("CompositionDetailActivity[CompositionDetailFragment]");
        // Robolectric's WebView renders nothing, so the check looks at the URL the detail WebView
        // loaded. That URL must end with the chosen composition's id, which shows that the tapped
        // row carried its id into the detail screen.
        assertTrue(app.pageUrl((WebView) app.view(R.id.content_content)).endsWith("/composition/page?id=c305"));
        // The pushed detail activity still holds the user that startScreen logged in.
        assertEquals("student01", ((CloudActivity) app.top()).mUser.mUserName);
    }

    @Test
    public void emptyKeywordIsRefused() throws Exception {
        app.startScreen("ui.activity.CompositionEnjoyActivity", "student01", "study123");
        app.click("请输入关键字");
        app.click("搜索");
        // With an empty field, the search is refused by a toast that repeats the field's hint.
        assertEquals("请输入关键字", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The search screen stays on top and no history-clear entry appears.
        assertTrue(app.screen().startsWith("CompositionSearchActivity"));
        assertFalse(app.shows("清除历史记录"));
    }
}
