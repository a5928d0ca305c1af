/*
 * Runs a host app under Robolectric. The constructor starts CloudServer and a plain host Activity,
 * and the caller invokes CloudSdk on that Activity. mStack holds the app's activities in the order
 * they started. Each step idles the main looper by 50 ms, follows the next Intent the top activity
 * started (or unwinds an activity that finished), completes page loads in any WebView, then sleeps
 * 20 ms of real time for server and worker threads. Lookups by id or text search only the visible
 * views of the top window, and close must be called to stop the server.
 */
package com.zendeza.cloud.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zendeza.cloud.CloudSdk;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.provider.CloudContact;
import com.zendeza.cloud.stubserver.CloudServer;
import com.zendeza.cloud.ui.MainActivity;
import com.zendeza.cloud.ui.TabViewPager;
import com.zendeza.cloud.view.actionsheet.ActionSheetItem;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host app's part, under Robolectric: starts the cloud server stand-in once, creates a host
 * Activity that calls CloudSdk, and follows each Intent the app starts into the real activities,
 * letting the main looper (and the app's clock) run while the stand-in answers.
 */
public class Host {
    public final CloudServer server;
    public final Activity host;
    /**
     * Controllers of the app's activities that follow started, oldest first. The host Activity is
     * never in it, so an empty stack means the host is on top.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /** each WebView's last page load that was finished */
    private final Map<WebView, List<Object>> mPageLoads = new WeakHashMap<>();
    /** each WebView's last page (not script) url */
    private final Map<WebView, String> mPageUrls = new WeakHashMap<>();

    /** Starts a stand-in with the seed data (pointing the app at it through cloud.server) and the host. */
    public Host() throws IOException {
        server = CloudServer.start();
        // setup takes the plain Activity through create, start and resume, so it starts the SDK's
        // activities as a resumed host.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Stops the stand-in. */
    public void close() {
        // Only the server is stopped; the activities in mStack are left as they are, which is why
        // a second start in a test builds a new Host.
        server.stop();
    }

    /** The activity on top: the last one started by the app, or the host. */
    public Activity top() {
        return mStack.isEmpty() ? host : mStack.get(mStack.size() - 1).get();
    }

    /**
     * Lets the app run for about the given time of its clock: idles the main looper in small
     * steps, giving the stand-in and worker threads real time to answer (some screens wait on the
     * real clock), and opens each activity the top one starts.
     */
    public Activity run(long millis) {
        // Each step moves the looper's clock by 50 ms, so millis is rounded up to a multiple of
        // 50: run(1000) does 20 steps and run(1) does one, each taking at least 20 ms of real
        // time.
        for (long t = 0; t < millis; t += 50) {
            step();
        }
        return top();
    }

    /** Runs the app until the screen on top starts with the given text (see screen()), or fails. */
    public Activity runUntil(String screen) {
        // The 60 second limit is on the real clock, not the looper's. The match is a prefix, so
        // "HomeworkActivity[" is met as soon as that activity is on top, with any fragments or
        // none.
        long end = System.currentTimeMillis() + 60000;
        while (!screen().startsWith(screen)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Expected " + screen + " but the app shows " + screen());
            }
            step();
        }
        return top();
    }

    private void step() {
        // idleFor runs the main looper's tasks that fall due within the next 50 ms of its clock,
        // delayed messages included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Following comes after idling, so a startActivity or finish issued in this slice takes
        // effect in the same step.
        follow();
        // Page loads are completed after follow, so a WebView in an activity that was just set up
        // gets its callbacks in the same step.
        finishPageLoads(top().getWindow().getDecorView());
        try {
            // Real time lets the server's threads and the app's worker threads answer; the
            // looper's clock alone does not move them.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is set again rather than lost, so a caller that checks it still
            // sees it.
            Thread.currentThread().interrupt();
        }
    }

    private void follow() {
        // getNextStartedActivity takes one Intent off the top activity's list of started ones, so
        // each step opens at most one new activity.
        Intent next = shadowOf(top()).getNextStartedActivity();
        // A finishing top activity that started nothing is unwound only while another app activity
        // stays below it. The last app activity is left on top even when it finishes, so its
        // result can still be read.
        if (next == null && top() != host && top().isFinishing() && mStack.size() > 1) {
            // The finishing activity is paused before its result reaches the one below, which is
            // the order onPause and onActivityResult take on a device.
            ActivityController<? extends Activity> done = mStack.remove(mStack.size() - 1).pause();
            try {
                // the result of an activity started for one goes back to the activity below
                shadowOf(top()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            // The activity below receives the result and then returns through onRestart, onStart
            // and onResume; only after that is the finished one stopped and destroyed.
            mStack.get(mStack.size() - 1).restart().resume();
            done.stop().destroy();
            return;
        }
        // An Intent with no explicit component, such as an implicit action, is dropped here,
        // because it has already been taken off the list.
        if (next == null || next.getComponent() == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity previous = top();
            if (!mStack.isEmpty()) {
                // The app activity below is paused and stopped before the new one is set up; when
                // the stack is empty, the host stays resumed.
                mStack.get(mStack.size() - 1).pause().stop();
            }
            // An activity that called finish along with starting the next is destroyed instead of
            // being kept below. previous != host also means the stack is not empty here.
            if (previous != host && previous.isFinishing()) {
                mStack.remove(mStack.size() - 1).destroy();
            }
            // setup creates, starts, resumes and shows the new activity with the started Intent,
            // so its getIntent returns that Intent.
            mStack.add(Robolectric.buildActivity(type, next).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown view of the given id on the top screen (looked up in its window), or fails. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        View view = findShown(top().getWindow().getDecorView(), id);
        if (view == null) {
            throw new AssertionError("No view " + top().getResources().getResourceEntryName(id) + " on " + screen());
        }
        return (T) view;
    }

    /** Clicks the shown view whose text is the given one, as the user would, then lets the app run. */
    public void click(CharSequence text) {
        View view = find(top().getWindow().getDecorView(), text.toString());
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on " + screen());
        }
        // a finger on a text that takes no clicks taps the row around it
        for (View row = view; !view.isClickable() && row.getParent() instanceof View; ) {
            row = (View) row.getParent();
            view = row.isClickable() ? row : view;
        }
        view.performClick();
        // Half a second of the app's clock lets the click's work, and any activity it starts,
        // settle before the caller checks.
        run(500);
    }

    private static View findShown(View view, int id) {
        // A view that is not VISIBLE hides its whole subtree and gives null, even when its own id
        // matches; a visible view with the id is returned without searching its children.
        if (view.getVisibility() != View.VISIBLE || view.getId() == id) {
            return view.getVisibility() == View.VISIBLE ? view : null;
        }
        // The search is depth first in child order, so with a repeated id the first visible one in
        // the tree wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findShown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // The search skips any subtree under a view that is not visible.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the whole text, so a view that shows more than the given text is
        // not found; EditText and Button match too, because they extend TextView.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen on top: the activity and its shown fragments, e.g. "LoginActivity[LoginFragment]". */
    public String screen() {
        Activity activity = top();
        // The bracket is always written, so the plain host gives "Activity[]".
        StringBuilder name = new StringBuilder(activity.getClass().getSimpleName()).append('[');
        if (activity instanceof FragmentActivity) {
            String sep = "";
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                // Only fragments that are added, not hidden and have a view are counted, so a
                // fragment without UI or a hidden tab is left out; names are joined by commas in
                // the fragment manager's order.
                if (f != null && f.isAdded() && !f.isHidden() && f.getView() != null) {
                    name.append(sep).append(f.getClass().getSimpleName());
                    sep = ",";
                }
            }
        }
        return name.append(']').toString();
    }

    /** As a device's WebView does (Robolectric's loads nothing), finishes each new page load on the screen. */
    private void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            ShadowWebView shadow = shadowOf(web);
            // A load is identified by the triple of last url, last data and last data with a base
            // url, and a change in any of the three counts as a new load.
            List<Object> load = Arrays.asList(shadow.getLastLoadedUrl(), shadow.getLastLoadData(), shadow.getLastLoadDataWithBaseURL());
            // a script run in the page (a javascript: url) loads no page
            if (!load.equals(mPageLoads.put(web, load)) && Collections.frequency(load, null) < load.size()
                    && shadow.getWebViewClient() != null && !String.valueOf(load.get(0)).startsWith("javascript:")) {
                // put returns the previous triple, so an unchanged load is skipped; an all-null
                // triple means nothing has loaded yet, and without a WebViewClient there is
                // nothing to call. A load made through loadData or loadDataWithBaseURL has no url
                // and is reported as about:blank.
                String url = shadow.getLastLoadedUrl() != null ? shadow.getLastLoadedUrl() : "about:blank";
                mPageUrls.put(web, url);
                // The callbacks run on the test thread in a device's order: onPageStarted, full
                // progress to the chrome client, then onPageFinished.
                shadow.getWebViewClient().onPageStarted(web, url, null);
                if (shadow.getWebChromeClient() != null) {
                    shadow.getWebChromeClient().onProgressChanged(web, 100);
                }
                shadow.getWebViewClient().onPageFinished(web, url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }
    /** Clicks the view with the given text in the dialog shown last, then lets the app run. */
    public void clickInDialog(CharSequence text) {
        // The latest dialog is the last one shown; its text is matched exactly, and unlike click,
        // no clickable parent is searched.
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text.toString());
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" in the dialog on " + screen());
        }
        view.performClick();
        run(500);
    }

    /** Closes the app's activities, as leaving the app does, so the host is on top again. */
    public void leave() {
        // At least one app activity must be on the stack. Only the top one is paused and stopped,
        // since those below were stopped when the next one started, and each is then destroyed
        // from the top down.
        mStack.get(mStack.size() - 1).pause().stop();
        while (!mStack.isEmpty()) {
            mStack.remove(mStack.size() - 1).destroy();
        }
    }

    /** Whether the top screen shows a view with the given text. */
    public boolean shows(CharSequence text) {
        return find(top().getWindow().getDecorView(), text.toString()) != null;
    }

    /** The host starts the SDK; a first run pages through the introduction to the login form. */
    public void openLoginForm() {
        CloudSdk.getInstance().startLogin(host);
        runUntil("LoginActivity[GuiderFragment]");
        ViewPager pager = view(R.id.pager);
        // Without smooth scrolling, setCurrentItem jumps straight to the last page of the
        // introduction, which holds the login button.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        run(500);
        click(top().getString(R.string.login_now));
        runUntil("LoginActivity[LoginFragment]");
    }

    /** Types the account and password into the login form and taps login. */
    public void submitLogin(String account, String password) {
        ((EditText) view(R.id.account)).setText(account);
        ((EditText) view(R.id.password)).setText(password);
        // The click runs synchronously; its result shows only once the caller runs the app, as
        // logIn and switchTo do.
        view(R.id.login).performClick();
    }

    /** From the host's start, logs a seed account in through the login form, up to MainActivity. */
    public Activity logIn(String account, String password) {
        openLoginForm();
        submitLogin(account, password);
        // With no closing bracket, HomeFragment still matches when other shown fragments follow
        // it.
        return runUntil("MainActivity[HomeFragment");
    }

    /**
     * Opens a screen that nothing in this version opens, as a host app does by an explicit Intent:
     * logs the account in through the login form, closes the app, and starts the activity (a class
     * under com.zendeza.cloud) for a result, with the stored user as extra-args-user and the given
     * name=value string extras. The action sheet's items are made from a comma-separated text (ids from 0).
     */
    public Activity startScreen(String screen, String account, String password, String... extras) throws Exception {
        logIn(account, password);
        // screen is a class name relative to com.zendeza.cloud, such as
        // view.actionsheet.ActionSheetActivity.
        Class<?> type = Class.forName("com.zendeza.cloud." + screen);
        Intent intent = new Intent(host, type);
        // The user stored at login is read back through the app's CloudContact provider, and with
        // no row the extra is null.
        try (Cursor c = host.getContentResolver().query(CloudContact.Users.CONTENT_URI, null, null, null, null)) {
            intent.putExtra(MainActivity.EXTRA_ARGS_USER, c.moveToFirst() ? new User(c) : null);
        }
        for (String extra : extras) {
            // Each extra is split at its first '=', so a value may contain '='; an extra without
            // '=' makes substring throw.
            String name = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            if (screen.endsWith("ActionSheetActivity") && name.equals("items")) {
                ArrayList<ActionSheetItem> items = new ArrayList<>();
                for (String title : value.split(",")) {
                    // Ids follow the text order: items=A,B gives A the id 0 and B the id 1.
                    items.add(new ActionSheetItem(items.size(), title));
                }
                intent.putExtra(name, items);
            } else {
                intent.putExtra(name, value);
            }
        }
        // The logged-in activities are torn down first, so the started screen lands on an empty
        // stack as the only app activity.
        leave();
        // It is started for a result with request code 1, so its result code and Intent can be
        // read from its shadow once it finishes.
        host.startActivityForResult(intent, 1);
        return runUntil(type.getSimpleName());
    }

    /** From MainActivity, logs out on the Profile tab and logs the other account in. */
    public Activity switchTo(String account, String password) {
        ViewPager pager = ((TabViewPager) view(R.id.tab_pager)).getViewPager();
        // The last page of the tab pager is the Profile tab that holds the exit button.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        run(500);
        view(R.id.exit).performClick();
        run(500);
        // The logout asks for confirmation in a dialog.
        clickInDialog(top().getString(R.string.sure));
        runUntil("LoginActivity[LoginFragment]");
        submitLogin(account, password);
        return runUntil("MainActivity[HomeFragment");
    }

    /** Taps the given text as a finger would: its nearest clickable holder, or else the list row holding it. */
    public void tap(CharSequence text) {
        tap(top().getWindow().getDecorView(), text);
    }

    /** Taps the given text inside the given view (see tap(text)). */
    public void tap(View in, CharSequence text) {
        View view = find(in, text.toString());
        // a list may still be loading: give it some seconds to show the text
        for (long end = System.currentTimeMillis() + 10000; view == null && System.currentTimeMillis() < end; ) {
            step();
            view = find(in, text.toString());
        }
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on " + screen());
        }
        // The climb stops below an AdapterView, because its rows take item clicks rather than
        // plain clicks.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // A list row without a clickable holder gets performItemClick with its adapter position
        // and item id, which runs the list's OnItemClickListener.
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        run(500);
    }

    /** The url of the last page (not a script run in it) that the WebView loaded. */
    public String pageUrl(WebView web) {
        // This is null until finishPageLoads has completed a load of that WebView.
        return mPageUrls.get(web);
    }
}
