/*
 * Runs one start of the app for HostMain. A Host is built, the start form named by the start
 * property is called with the words in start.args, and the app runs for start.millis of its clock,
 * 8000 by default. The screen, the result of a top activity that is finishing, and the path of a
 * PNG of the top window are then printed. NATIVE graphics mode makes drawing the decor view
 * produce real pixels.
 */
package com.zendeza.cloud.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zendeza.cloud.CloudSdk;
import com.zendeza.cloud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start that HostMain runs: the host calls the CloudSdk start form named by the system
 * property "start" (arguments in "start.args", space separated), the app runs, and the screen
 * it shows is printed and saved as a picture (system property "start.picture").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    @Test
    public void start() throws Exception {
        Host app = new Host();
        String form = System.getProperty("start", "startLogin");
        // A blank or missing start.args gives an empty array, not one empty word; a form given too
        // few words fails with ArrayIndexOutOfBoundsException.
        String[] args = System.getProperty("start.args", "").trim().isEmpty()
                ? new String[0] : System.getProperty("start.args").trim().split("\\s+");
        CloudSdk sdk = CloudSdk.getInstance();
        switch (form) {
            case "startLogin":
                sdk.startLogin(app.host);
                break;
            case "startWithUserId":
                sdk.startWithUserId(app.host, args[0]);
                break;
            case "startWithUserIdAndCityId":
                // The words are user id, city id and an optional role, passed in the order user
                // id, role (null if absent), city id; "host-new-01 440100 3" makes the same call
                // as SdkStartTest.
                sdk.startWithUserIdAndCityId(app.host, args[0], args.length > 2 ? args[2] : null, args[1]);
                break;
            case "startWithUserIdAndMessage":
                // The third word is parsed as the int that picks the kind of homework, so
                // "host-student-01 700003 2" opens a paper.
                sdk.startWithUserIdAndMessage(app.host, args[0], args[1], Integer.parseInt(args[2]));
                break;
            case "activity":
                // a screen that nothing in this version opens: the host starts it by an explicit Intent
                app.startScreen(args[0], args[1], args[2], java.util.Arrays.copyOfRange(args, 3, args.length));
                break;
            default:
                throw new IllegalArgumentException("Unknown start form " + form);
        }
        app.run(Long.getLong("start.millis", 8000));
        System.out.println("SCREEN " + app.screen());
        // A finished top activity stays on the stack when it is the only app activity, so its
        // result code and extras can be printed here.
        if (app.top().isFinishing()) {
            android.content.Intent result = org.robolectric.Shadows.shadowOf(app.top()).getResultIntent();
            System.out.println("RESULT " + org.robolectric.Shadows.shadowOf(app.top()).getResultCode()
                    + (result != null ? " " + result.getExtras() : ""));
        }
        // This is checked after the first SCREEN line, so the output shows both the introduction
        // and the login form.
        if (app.screen().startsWith("LoginActivity[GuiderFragment")) {
            // a first run shows the introduction: page through it, as its reader does, to the login form
            ViewPager pager = app.view(R.id.pager);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            app.run(500);
            app.click(app.top().getString(R.string.login_now));
            System.out.println("SCREEN " + app.screen());
        }
        File picture = new File(System.getProperty("start.picture", "target/start/screen.png"));
        save(app.top().getWindow().getDecorView(), picture);
        System.out.println("PICTURE " + picture.getAbsolutePath());
        app.close();
    }

    private static void save(View view, File out) throws Exception {
        // The decor view's size comes from setup's layout pass, and a width or height of zero
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
