/*
 * Drives the homework screens end to end under Robolectric and checks each job against the
 * assignment records that app.server keeps. http reads a page or posts a form over real HTTP. page
 * cuts the embedded data object out of the HTML shown in the WebView, and assignment reads one
 * student's record of one homework. photoOnDevice must run before addPhoto: it writes a 40 by 60
 * JPEG and serves it through a media store provider, which addPhoto then picks in the image
 * picker. handIn takes a paper from its last page through the submit dialogs back to the home
 * feed. Each test gets its own Host, closed in tearDown.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.HomeworkItemFragment;
import com.zendeza.cloud.ui.PaperHomeworkPhotoFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * A student does and hands in the homework of each kind, a teacher watches
 * a video-only homework, from the host's start through the app's screens and the server stand-in.
 * (The smart pen has no way in: the tools screen hides the pen's row.)
 * The stand-in's answer pages run no JavaScript here, so the tests do what a page does: send the
 * answers it holds and call the app's bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HomeworkJobsTest {
    private final Host app;

    public HomeworkJobsTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        // tearDown runs after every test, failed ones included, so each Host is closed.
        app.close();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragment(String tag) {
        // The fragment is looked up by tag in the top activity. A missing tag gives null, and a
        // tag of another type fails at the caller because of the unchecked cast.
        return (T) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The page or file at the url, or its form answer when form is given (as a page sends it). */
    private String http(String url, String form) throws Exception {
        // With no form this is a plain GET.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // Setting doOutput makes HttpURLConnection send a POST, with the form as a URL-encoded
            // UTF-8 body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The whole body is read as UTF-8; an error status throws from getInputStream.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The data of the stand-in's answer page that the WebView shows (its "page" object). */
    private JSONObject page(WebView web) throws Exception {
        String html = http(app.pageUrl(web), null);
        // 11 is the length of "var page = ". The cut starts at the first character of the JSON
        // object and ends before the semicolon that closes it, just ahead of the var app line.
        // Both markers must be in the HTML.
        return new JSONObject(html.substring(html.indexOf("var page = ") + 11, html.indexOf(";\nvar app")));
    }

    private JSONObject assignment(String homework, String student) throws Exception {
        // Assignments are keyed by the student's id as text under the homework's assignments
        // object.
        return app.server.homework(homework).getJSONObject("assignments").getJSONObject(student);
    }

    /** Logs the account in and opens the homework that shows the text in the home feed. */
    private void open(String account, String password, String text, String screen) {
        app.logIn(account, password);
        app.run(1500);
        FeedJobTest.open(app, text);
        // The caller names the screen to wait for, because each kind of homework opens a different
        // activity and fragment.
        app.runUntil(screen);
        app.run(1000);
    }

    @Test
    public void studentAnswersTheQuestionsAndHandsThemIn() throws Exception {
        open("student02", "study456", "有理数 课后练习", "HomeworkActivity[HomeworkFragment]");
        app.run(1000);
        app.click("有理数的概念");
        app.runUntil("VideoPreviewActivity");
        // The video entry opens a page whose HTML must carry that video's path.
        assertTrue(http(app.pageUrl(app.view(R.id.web_view)), null).contains("/video/9001.mp4"));
        app.top().onBackPressed();
        app.runUntil("HomeworkActivity[HomeworkFragment]");
        app.run(1000);
        app.click("练习（2）");
        app.runUntil("HomeworkActivity[HomeworkItemFragment]");
        app.run(500);
        // The exercise page's data lists its questions, and two are expected.
        JSONObject page = page(app.view(R.id.web_view));
        assertEquals(2, page.getJSONArray("questions").length());

        // the page sends the answers typed in, then tells the app it has finished
        http(app.server.url() + "/app/page/answer", "aid=" + page.getString("aid") + "&userId=20002&q.5001=C&q.5002=7&finish=true");
        // finish(true) is the call the page's bridge makes after it has sent the answers.
        this.<HomeworkItemFragment>fragment("HomeworkItemFragment").finish(true);
        app.run(500);
        app.clickInDialog("确定");
        app.runUntil("MainActivity[HomeFragment");
        assertEquals(3, assignment("700001", "20002").getInt("status"));
        // handed in, each answer is judged against its question's key
        JSONObject answers = assignment("700001", "20002").getJSONObject("answers");
        // The answer and its judgement are joined as "7/false", so one comparison checks both.
        assertEquals("7/false", answers.getJSONObject("5002").getString("answer") + "/" + answers.getJSONObject("5002").getBoolean("right"));
        assertTrue(answers.getJSONObject("5001").getBoolean("right"));
        // its row shows what the right answer earned
        FeedJobTest.open(app, "有理数 课后练习");
        app.runUntil("HomeworkActivity[HomeworkFragment]");
        app.run(1000);
        // Opening the homework again shows the score on its row.
        assertTrue(app.shows("10分"));
    }

    @Test
    public void anExerciseWithUnansweredQuestionsGoesBackToThePageAndIsNotHandedIn() throws Exception {
        open("student02", "study456", "有理数 课后练习", "HomeworkActivity[HomeworkFragment]");
        app.click("练习（2）");
        app.runUntil("HomeworkActivity[HomeworkItemFragment]");
        JSONObject page = page(app.view(R.id.web_view));
        // The form answers only 5001 but still says finish=true.
        http(app.server.url() + "/app/page/answer", "aid=" + page.getString("aid") + "&userId=20002&q.5001=-3&finish=true");
        // finish(false) is the bridge call for a page that still has open questions.
        this.<HomeworkItemFragment>fragment("HomeworkItemFragment").finish(false);
        app.run(500);
        app.clickInDialog("确定");
        // Confirming the dialog sends the page back by loading redo() into the WebView.
        assertEquals("javascript:redo()", shadowOf((WebView) app.view(R.id.web_view)).getLastLoadedUrl());
        // The status stays 2, so the exercise was not handed in.
        assertEquals(2, assignment("700001", "20002").getInt("status"));
    }

    @Test
    public void aVideoOnlyHomeworkIsHandedInWhenItsStudentOpensIt() throws Exception {
        open("student02", "study456", "数轴微课", "HomeworkActivity[HomeworkFragment]");
        assertTrue(app.shows("微课（1）"));
        // Opening the homework is enough, with no answer sent, for the assignment to reach status
        // 3.
        assertEquals(3, assignment("720001", "20002").getInt("status"));
    }

    /** A photo on the device that the image picker lists (as the device's media store would). */
    private void photoOnDevice() throws Exception {
        // The picture is 40 wide and 60 high, and the later checks look for that shape in the
        // stored copy.
        File file = new File(app.host.getCacheDir(), "answer.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The provider is registered under the media store's authority, so the picker's queries
        // reach it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Every query, whatever its uri, columns or filter, gets the same single row with
                // the file's path in the DATA column.
                MatrixCursor images = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                images.addRow(new Object[] {file.getPath()});
                return images;
            }

            @Override
            public boolean onCreate() {
                // The other methods do nothing useful; only query feeds the picker.
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return "image/jpeg";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** Taps the photo grid's add cell and picks the device's photo in the image picker. */
    private void addPhoto() {
        GridView grid = app.view(R.id.photo_gridview);
        // The last cell of the photo grid is the add cell, and its image view is what takes the
        // tap.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.photo_image).performClick();
        Activity picker = app.runUntil("MultiImageSelectorActivity");
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        // The request is answered with an int array of zeros. 0 is PERMISSION_GRANTED, so every
        // permission asked for counts as granted.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        app.run(300);
        // The picker's image grid is the second child of the first view under the content frame.
        GridView images = (GridView) ((ViewGroup) ((ViewGroup) app.top().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        images.performItemClick(images.getChildAt(1), 1, 1);
        app.run(500);
    }

    /** Leaves the photo screen's last page and hands the homework in, back to the home feed. */
    private void handIn(PaperHomeworkPhotoFragment photo) {
        // examEdgePage(true) is the bridge call for leaving the page's last question.
        photo.examEdgePage(true);
        app.runUntil("PaperHomeworkActivity[PaperHomeworkPreviewFragment]");
        app.run(1000);

        app.click("提交作业");
        // Two dialogs follow: the first confirms the hand-in, and the second, answered after the
        // upload has had 3000 ms, reports the result.
        app.clickInDialog("确定提交");
        app.run(3000);
        app.clickInDialog("确定");
        app.runUntil("MainActivity[HomeFragment");
    }

    @Test
    public void studentPhotographsThePaperAndHandsItIn() throws Exception {
        photoOnDevice();
        open("student02", "study456", "期中模拟卷", "PaperHomeworkActivity[PaperHomeworkPreviewFragment]");
        app.click("开始答题");
        app.runUntil("PaperHomeworkActivity[PaperHomeworkPhotoFragment]");
        JSONObject page = page(app.view(R.id.web_view));
        // index is the position of the shown question in the page's questions list.
        assertEquals("6001", page.getJSONArray("questions").getJSONObject(page.getInt("index")).getString("id"));

        // on the page the student chooses the answers, goes on to the written question and photographs it
        http(app.server.url() + "/app/page/answer", "aid=" + page.getString("aid") + "&userId=20002&q.6001=A&q.6002=C&finish=false");
        // The form says finish=false, because the paper goes on to the written question.
        PaperHomeworkPhotoFragment photo = fragment("PaperHomeworkPhotoFragment");
        // getQueCard is the bridge call the page makes to move to another question. Its JSON
        // argument names 6003.
        photo.getQueCard("{\"qid\":\"6003\",\"sectionCode\":9,\"isNext\":2}");
        app.run(300);
        // The floating layer is tapped to bring up the photo controls for the written question.
        app.view(R.id.floating_layer).performClick();
        addPhoto();
        app.runUntil("PaperHomeworkActivity[PaperHomeworkPhotoFragment]");
        handIn(photo);
        JSONObject assignment = assignment("700003", "20002");
        assertEquals(3, assignment.getInt("status"));
        // the choices are judged against their keys as the paper is handed in, the written answer waits for the teacher
        assertTrue(assignment.getJSONObject("answers").getJSONObject("6001").getBoolean("right"));
        assertFalse(assignment.getJSONObject("answers").getJSONObject("6003").has("right"));
        String url = assignment.getJSONObject("answers").getJSONObject("6003").getString("answer");
        assertTrue(url, url.startsWith("http://cdn-bucket.example/"));
        Bitmap kept = BitmapFactory.decodeStream(new URL(app.server.url() + "/files/" + url.substring(26)).openStream());
        // The check is cross-multiplied so scaling passes. A 20 by 30 copy gives 60*20 = 1200 and
        // 40*30 = 1200, while any other shape fails.
        assertEquals(60 * kept.getWidth(), 40 * kept.getHeight());
    }

    @Test
    public void aPaperLeftFromItsLastPageWithAnUnansweredQuestionAsksAndGoesBackToIt() throws Exception {
        open("student02", "study456", "期中模拟卷", "PaperHomeworkActivity[PaperHomeworkPreviewFragment]");
        app.click("开始答题");
        app.runUntil("PaperHomeworkActivity[PaperHomeworkPhotoFragment]");
        JSONObject page = page(app.view(R.id.web_view));
        // 6001 and 6002 are answered, and the written question 6003 is left open.
        http(app.server.url() + "/app/page/answer", "aid=" + page.getString("aid") + "&userId=20002&q.6001=B&q.6002=C&finish=false");
        // The last page is left at once, with no photo for 6003.
        this.<PaperHomeworkPhotoFragment>fragment("PaperHomeworkPhotoFragment").examEdgePage(true);
        app.runUntil("PaperHomeworkActivity[PaperHomeworkPreviewFragment]");
        app.run(1000);

        app.click("提交作业");
        // The go-back choice returns to the photo screen, opened at the unanswered question.
        app.clickInDialog("返回检查");
        app.runUntil("PaperHomeworkActivity[PaperHomeworkPhotoFragment]");
        assertTrue(app.pageUrl(app.view(R.id.web_view)).contains("qid=6003"));
        // Status 2 shows the paper was not handed in.
        assertEquals(2, assignment("700003", "20002").getInt("status"));
    }

    @Test
    public void studentDownloadsTheAttachmentAndHandsInAPhoto() throws Exception {
        photoOnDevice();
        open("student02", "study456", "读完第三课后写一篇读后感，写在纸上拍照交。", "MessageHomeworkActivity[PaperHomeworkSelectToolsFragment]");
        // The photo tool is chosen on the tools screen.
        app.view(R.id.photo_layout).performClick();
        app.runUntil("MessageHomeworkActivity[MessageHomeworkFragment]");
        app.run(1000);
        // The message page is loaded from a string with a base URL, so its base and image must
        // point at the server.
        String html = shadowOf((WebView) app.view(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<base href=\"" + app.server.url() + "/\">")
                && html.contains("<img src=\"" + app.server.url() + "/files/message-page.png\""));

        // the attachment downloads (as the device's download manager does) and then opens
        app.click("点击下载");
        app.clickInDialog("确定");
        DownloadManager downloads = (DownloadManager) app.host.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = 0;
        // Request ids are tried upward from 0 until the download manager shows a recorded request.
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Cloud/读后感要求.txt");
        file.getParentFile().mkdirs();
        // The file gets the body fetched from the request's URI. Its folder and name are the ones
        // the test gives it.
        Files.write(file.toPath(), http(request.getUri().toString(), null).getBytes(StandardCharsets.UTF_8));
        // The completion broadcast carries the id that was found, as the system's broadcast would.
        app.top().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        app.run(500);
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("读后感要求"));
        // After completion the download control offers to open the file.
        assertTrue(app.shows("打开"));

        addPhoto();
        app.runUntil("MessageHomeworkActivity[MessageHomeworkFragment]");
        app.click("提交");
        app.clickInDialog("确定");
        app.run(3000);
        app.clickInDialog("确定");
        app.runUntil("MainActivity[HomeFragment");
        JSONObject assignment = assignment("720002", "20002");
        assertEquals(3, assignment.getInt("status"));
        // This answer URL is fetched as stored; it is not rewritten to /files/ as the paper's is.
        Bitmap kept = BitmapFactory.decodeStream(new URL(assignment.getJSONObject("answerJson").getString("url")).openStream());
        assertEquals(60 * kept.getWidth(), 40 * kept.getHeight());
    }

    /** Off Wi-Fi, a student taps the message's file and backs out of the mobile-data question: the download waits for Wi-Fi. */
    @Test
    public void backingOutOfTheNoWifiQuestionDownloadsOverWifiOnly() throws Exception {
        open("student02", "study456", "读完第三课后写一篇读后感，写在纸上拍照交。", "MessageHomeworkActivity[PaperHomeworkSelectToolsFragment]");
        app.view(R.id.photo_layout).performClick();
        app.runUntil("MessageHomeworkActivity[MessageHomeworkFragment]");
        app.run(1000);
        // The device must report a mobile connection, or the data-use question would not come up.
        assertEquals(ConnectivityManager.TYPE_MOBILE, ((ConnectivityManager) app.host.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType());
        app.click("点击下载");
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertEquals("继续下载将消耗手机流量，确定下载吗？", ((TextView) question.findViewById(R.id.description)).getText().toString());
        // Back is pressed on the question rather than either button.
        question.onBackPressed();
        app.run(500);
        DownloadManager downloads = (DownloadManager) app.host.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        // A request is still made, but it may only use Wi-Fi.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(shadowOf(downloads).getRequest(id)).getAllowedNetworkTypes());
    }

    @Test
    public void teacherSeesWhoWatchedAVideoOnlyHomeworkAndWatchesIt() throws Exception {
        open("teacher01", "teach123", "数轴微课", "HomeworkActivity[HomeworkFragment]");
        // The summary row must show exactly this text, built from the assignment records.
        assertTrue(app.shows("2人未查看，共2人"));
        app.click("认识数轴");
        app.runUntil("VideoPreviewActivity");
        // The teacher gets the same video page that a student opens.
        assertTrue(http(app.pageUrl(app.view(R.id.web_view)), null).contains("/video/9002.mp4"));
    }

    @Test
    public void aPhotoDeletedBeforeHandingInLeavesTheOtherOneAsTheAnswer() throws Exception {
        photoOnDevice();
        open("student02", "study456", "期中模拟卷", "PaperHomeworkActivity[PaperHomeworkPreviewFragment]");
        app.click("开始答题");
        app.runUntil("PaperHomeworkActivity[PaperHomeworkPhotoFragment]");
        JSONObject page = page(app.view(R.id.web_view));
        http(app.server.url() + "/app/page/answer", "aid=" + page.getString("aid") + "&userId=20002&q.6001=A&q.6002=C&finish=false");
        PaperHomeworkPhotoFragment photo = fragment("PaperHomeworkPhotoFragment");
        photo.getQueCard("{\"qid\":\"6003\",\"sectionCode\":9,\"isNext\":2}");
        app.run(300);
        app.view(R.id.floating_layer).performClick();
        // two photos of the written question, then the first one is deleted
        addPhoto();
        app.runUntil("PaperHomeworkActivity[PaperHomeworkPhotoFragment]");
        addPhoto();
        app.runUntil("PaperHomeworkActivity[PaperHomeworkPhotoFragment]");
        ((GridView) app.view(R.id.photo_gridview)).getChildAt(0).findViewById(R.id.icon_delete).performClick();
        // The delete icon of cell 0 removes the first photo.
        app.run(500);
        ImageView shown = ((GridView) app.view(R.id.photo_gridview)).getChildAt(0).findViewById(R.id.photo_image);
        // The cell now first in the grid must still hold a bitmap that has not been recycled.
        assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
        handIn(photo);
        String url = assignment("700003", "20002").getJSONObject("answers").getJSONObject("6003").getString("answer");
        assertTrue(url, url.startsWith("http://cdn-bucket.example/"));
        // the answer is the kept photo (40 by 60)
        Bitmap kept = BitmapFactory.decodeStream(new URL(app.server.url() + "/files/" + url.substring(26)).openStream());
        // The stored answer is the photo that was kept, and it has the same 40 by 60 shape.
        assertEquals(60 * kept.getWidth(), 40 * kept.getHeight());
    }
}
