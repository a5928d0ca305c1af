/*
 * Logs a student in, starts the action sheet through Host.startScreen with a title and two items
 * whose ids are 0 and 1, then taps the second item. The test checks that the sheet finishes with
 * RESULT_OK and item_id 1. JUnit builds a new instance, and so a new Host, for each test, and
 * tearDown closes it.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zendeza.cloud.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The action sheet, as the host starts it (the start's activity form): a tapped item's id is its result. */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetJobTest {
    private final Host app;

    public ActionSheetJobTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void tappedItemIsReturned() throws Exception {
        Activity sheet = app.startScreen("view.actionsheet.ActionSheetActivity", "student01", "study123",
                "title=选择", "items=拍照,相册");
        assertTrue(app.shows("选择") && app.shows("拍照"));
        app.click("相册");
        // The sheet stays on top after it finishes, because it is the only app activity on the
        // Host's stack.
        assertTrue(sheet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        assertEquals(1, shadowOf(sheet).getResultIntent().getIntExtra("item_id", -1));
    }
}
