/*
 * Drives the CloudSdk start forms from a plain host Activity through Host, which follows each
 * started Intent into the app's activities while CloudServer answers their requests. setUp creates
 * a fresh Host for every test and tearDown closes it. A test that needs a second start closes the
 * current Host and builds a new one, so tearDown then closes the last. hold wraps one server route
 * on a latch, and leaveAndReturn cycles the top activity, so a lookup can still be pending while
 * the app is left.
 */
package com.zendeza.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.TextView;

import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.stubserver.CloudServer;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's start forms, from CloudSdk through the real activities to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private Host mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new Host();
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    private User mainUser() {
        // runUntil waits until MainActivity is on top, and the user is the Parcelable the app put
        // under extra-args-user in its Intent; without that extra this gives null and the caller's
        // field read throws.
        return mApp.runUntil("MainActivity").getIntent().getParcelableExtra("extra-args-user");
    }

    @Test
    public void startWithUserIdLogsTheHostsUserIn() {
        CloudSdk.getInstance().startWithUserId(mApp.host, "host-student-01");
        assertEquals("student01", mainUser().mUserName);
    }

    @Test
    public void startWithUserIdAndCityIdMakesTheHostsUserWithItsRole() {
        CloudSdk.getInstance().startWithUserIdAndCityId(mApp.host, "host-new-01", "3", "440100");
        User user = mainUser();
        assertEquals(3, user.mRole);
        // Only the op prefix of the generated user name is asserted, not the whole name.
        assertTrue(user.mUserName.startsWith("op"));
    }

    @Test
    public void checkUserKnowsTheHostsUsers() {
        assertTrue(CloudSdk.getInstance().checkUser(mApp.host, "host-teacher-01"));
        assertFalse(CloudSdk.getInstance().checkUser(mApp.host, "host-nobody"));
    }

    /** The text of a view that shows (not under a loading or error view). */
    private String shown(int id) {
        TextView view = mApp.view(id);
        // The assertion message names the view by its resource entry name, so a hidden title fails
        // with the message title shows.
        assertTrue(mApp.top().getResources().getResourceEntryName(id) + " shows", view.isShown());
        return view.getText().toString();
    }

    @Test
    public void hostMessageOpensItsHomeworkOfEachType() throws Exception {
        // The last argument picks the kind of homework: 0, 1 and 2 lead to HomeworkActivity,
        // MessageHomeworkActivity and PaperHomeworkActivity, as the runUntil after each start
        // expects.
        CloudSdk.getInstance().startWithUserIdAndMessage(mApp.host, "host-student-01", "700001", 0);
        mApp.runUntil("HomeworkActivity[HomeworkFragment]");
        // The fragment is shown before its content arrives, so a second of the app's clock lets
        // the server answer before the texts are read.
        mApp.run(1000);
        assertEquals("有理数 课后练习", shown(R.id.title));
        mApp.close();

        // The new Host starts its own server and host Activity, and the start form is called on
        // that new host.
        mApp = new Host();
        CloudSdk.getInstance().startWithUserIdAndMessage(mApp.host, "host-student-01", "700002", 1);
        mApp.runUntil("MessageHomeworkActivity[MessageHomeworkFragment]");
        mApp.run(1000);
        assertEquals("周末阅读", shown(R.id.title));
        assertEquals("阅读课本第12至15页，写下三个不懂的问题。", shown(R.id.text_content));
        mApp.close();

        mApp = new Host();
        CloudSdk.getInstance().startWithUserIdAndMessage(mApp.host, "host-student-01", "700003", 2);
        mApp.runUntil("PaperHomeworkActivity[PaperHomeworkPreviewFragment]");
        mApp.run(1000);
        assertEquals("期中模拟卷", shown(R.id.paper_title));
        assertEquals("总分20分，共3题，限时60分钟", shown(R.id.paper_info));
    }

    /** Holds the stand-in's answers on the path, as a slow network does, until the latch is counted down. */
    private CountDownLatch hold(String path) throws Exception {
        // The route's current handler is read through CloudServer's private handler method, so the
        // replacement route can answer with it afterwards.
        Method handler = CloudServer.class.getDeclaredMethod("handler", String.class);
        handler.setAccessible(true);
        CloudServer.Handler answer = (CloudServer.Handler) handler.invoke(mApp.server, path);
        CountDownLatch latch = new CountDownLatch(1);
        // The wrapper blocks the server's request thread for up to ten seconds on the latch and
        // then answers as before; if the latch is never counted down, the answer still comes once
        // the wait times out.
        mApp.server.route(path, call -> {
            latch.await(10, TimeUnit.SECONDS);
            return answer.handle(call);
        });
        return latch;
    }

    /** Leaves the app, as the top screen pauses and stops, and comes back to it at once. */
    private void leaveAndReturn() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        Activity top = mApp.top();
        // The same activity instance goes through onPause, onStop, onRestart, onStart and onResume
        // in the order a device uses, and it is not recreated.
        instrumentation.callActivityOnPause(top);
        instrumentation.callActivityOnStop(top);
        instrumentation.callActivityOnRestart(top);
        instrumentation.callActivityOnStart(top);
        instrumentation.callActivityOnResume(top);
    }

    /** A host message's homework that is still being looked up when the app is left opens on return. */
    @Test
    public void hostMessageLookedUpWhileTheAppIsLeftOpensOnReturn() throws Exception {
        CountDownLatch lookup = hold("/api/homework/exercise");
        CloudSdk.getInstance().startWithUserIdAndMessage(mApp.host, "host-student-01", "700001", 0);
        // The bare open bracket matches the activity before any fragment is shown, that is, while
        // the held lookup is still waiting.
        mApp.runUntil("HomeworkActivity[");
        leaveAndReturn();
        // The latch is released only after the return, so the lookup's answer arrives while the
        // activity is resumed again.
        lookup.countDown();
        mApp.runUntil("HomeworkActivity[HomeworkFragment]");
        mApp.close();

        mApp = new Host();
        // The route is held again on the new Host's server, because the previous server was
        // stopped together with its routes.
        lookup = hold("/api/homework/exercise");
        CloudSdk.getInstance().startWithUserIdAndMessage(mApp.host, "host-student-01", "700003", 2);
        mApp.runUntil("PaperHomeworkActivity[");
        leaveAndReturn();
        lookup.countDown();
        mApp.runUntil("PaperHomeworkActivity[PaperHomeworkPreviewFragment]");
    }
}
