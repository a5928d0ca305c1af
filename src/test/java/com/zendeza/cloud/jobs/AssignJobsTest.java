/*
 * Drives a teacher through the assignment screens with Host and checks the last homework
 * CloudServer stored; some tests then switch to a student to see it arrive. JUnit builds a new
 * instance, and so a new Host, for each test. chooseClassesAndStyle is the shared path from login
 * to a kind of homework. The Pictures provider feeds a single picture file to the image picker.
 * The h2000dp qualifier gives a tall screen, so the list rows inRow looks for are laid out as
 * children.
 */
package com.zendeza.cloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.cloud.R;
import com.zendeza.cloud.host.Host;
import com.zendeza.cloud.ui.AssignmentsPreviewPaperFragment;
import com.zendeza.cloud.ui.TabViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A teacher assigns exercises and videos, a message, a paper; favourite papers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AssignJobsTest {
    private final Host app;

    public AssignJobsTest() throws Exception {
        app = new Host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private void chooseClassAndStyle(int style) {
        // It logs the first seed teacher in and picks a single class.
        chooseClassesAndStyle(style, "teacher01", "teach123", "初一(1)班");
    }

    /** From the teacher's home, the float button, the classes, and the kind of homework. */
    private void chooseClassesAndStyle(int style, String account, String password, String... classes) {
        app.logIn(account, password);
        app.click("布置作业");
        app.runUntil("AssignmentsActivity[AssignmentsChooseFragment]");
        app.run(1000);
        for (String clazz : classes) {
            // Classes are clicked one after another, and click matches the whole text, so each
            // name must equal the shown text.
            app.click(clazz);
        }
        app.click(app.top().getString(R.string.sure));
        app.runUntil("AssignmentsActivity[AssignmentsStyleFragment]");
        // style is the id of a style button: R.id.homework_view, R.id.homework_others_view and
        // R.id.homework_pager_view lead to the textbook, message and paper screens, as the
        // runUntil after each call shows.
        app.view(style).performClick();
        app.run(1500);
    }

    /** The view of the id in the list's row that shows the text (the row itself for id 0). */
    private View inRow(int list, String text, int id) {
        ViewGroup rows = app.view(list);
        // Only rows that are laid out as children are searched, so a row scrolled out of the list
        // is not found.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches a case-insensitive part of the text, unlike the exact
            // match Host uses.
            rows.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                // A row without a view of that id gives null, and the caller's performClick then
                // throws.
                return id == 0 ? rows.getChildAt(i) : rows.getChildAt(i).findViewById(id);
            }
        }
        throw new AssertionError("No row " + text + " on " + app.screen());
    }

    private void tap(View view) {
        // The view is clicked directly, with no search by text, and the app gets a second of its
        // clock to react.
        view.performClick();
        app.run(1000);
    }

    @Test
    public void teacherAssignsTextbookExercisesAndAStudentOfTheClassSeesThem() throws Exception {
        chooseClassAndStyle(R.id.homework_view);
        app.runUntil("AssignmentsActivity[AssignmentsTextbookFragment]");
        assertTrue(app.shows("人教版 七年级上册"));
        // Clicking the chapter row's container expands it, so its section rows are laid out for
        // the next inRow.
        tap(inRow(R.id.content_content, "第一章 有理数", R.id.container));
        tap(inRow(R.id.content_content, "1.1 正数和负数", R.id.view_ques));
        app.runUntil("AssignmentsActivity[AssignmentsSinglePreviewFragment]");
        app.run(1000);
        // Clicking the first question row's select area adds it to the selection.
        tap(((ViewGroup) app.view(R.id.single_list_view)).getChildAt(0).findViewById(R.id.select_check_relative));
        tap(app.view(R.id.video_question));
        tap(inRow(R.id.video_listview, "有理数的概念", R.id.video_select));
        // One question and one video are selected, as the bottom bar counts them.
        assertTrue(app.shows("已选1道题，1个微课"));
        tap(app.view(R.id.bottom_title));
        app.runUntil("AssignmentsActivity[AssignmentsPreviewFragment]");
        tap(app.view(R.id.positive));
        app.runUntil("AssignmentsActivity[AssignmentsPublishFragment]");
        tap(app.view(R.id.publish));
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("MainActivity[HomeFragment");
        app.run(1000);
        assertTrue(app.shows("正数和负数"));
        // lastHomework is the JSON the server stored at the latest publish; the ids checked are
        // those of the question and video chosen above.
        JSONObject homework = app.server.lastHomework();
        assertEquals("5001", homework.getJSONArray("questions").getJSONObject(0).getString("id"));
        assertEquals(1, homework.getJSONArray("questions").length());
        assertEquals("9001", homework.optJSONArray("videos").optJSONObject(0).optString("ID"));

        app.switchTo("student02", "study456");
        app.run(1000);
        FeedJobTest.open(app, "正数和负数");
        app.runUntil("HomeworkActivity");
        // The student's assignmentID is the homework id followed by -20002.
        assertEquals(homework.getString("id") + "-20002", app.top().getIntent().getStringExtra("assignmentID"));
    }

    /** The device's pictures as MediaStore lists them: one picture file. */
    public static class Pictures extends ContentProvider {
        /**
         * The field is static so the test can set the path before Robolectric creates the
         * provider. Every query returns one row, with only the DATA column holding sPath, whatever
         * the uri, projection or selection.
         */
        static String sPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {sPath});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The provider takes no writes: insert gives no uri, and delete and update change no rows.
         */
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
    }

    @Test
    public void teacherSendsAMessageWithAPhotoAFileAndARecording() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "blackboard.jpg");
        // A 40 by 30 JPEG is written to external storage, so the picker has a real file and the
        // width that was sent can be checked later.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Pictures.sPath = photo.getAbsolutePath();
        // The provider is registered under MediaStore's authority, so the app's image queries
        // reach Pictures.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        // The text file is what the attachment screen lists as lesson.txt, and its content is read
        // back from the server below.
        Files.write(new File(Environment.getExternalStorageDirectory(), "lesson.txt").toPath(), "有理数".getBytes("UTF-8"));

        // a teacher of two classes of a grade (the second one with a student too) sends it to both
        app.server.classOf("100702").getJSONArray("students").put(20003);
        // A student is added to the second class in the server's data before the teacher logs in.
        chooseClassesAndStyle(R.id.homework_others_view, "teacher02", "teach456", "初一(1)班", "初一(2)班");
        app.runUntil("AssignmentsActivity[AssignmentsMessageFragment]");
        ((EditText) app.view(R.id.assignments_messge_edit)).setText("复习第一章，明天小测。");
        tap(app.view(R.id.messge_album));
        app.runUntil("MultiImageSelectorActivity");
        // the user allows the picker to read the pictures, picks the one there and is done
        ShadowActivity.PermissionsRequest asked = shadowOf(app.top()).getLastRequestedPermission();
        // new int[n] is all zeros, which is PackageManager.PERMISSION_GRANTED for every permission
        // asked.
        app.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        app.run(500);
        // The picker's grid is the second child of the first child of the content view, a path
        // that follows the picker's own layout.
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) app.top().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // performItemClick on grid position 1, with id 1, selects that cell, and the Done button
        // then counts one of nine.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        app.click("Done (1/9)");
        app.runUntil("AssignmentsActivity[AssignmentsMessageFragment]");
        tap(app.view(R.id.messge_file));
        app.runUntil("AttachmentActivity");
        ListView files = app.view(R.id.work_fujian_files);
        View row = inRow(R.id.work_fujian_files, "lesson.txt", 0);
        // The row's index among the list's children serves as its position, which holds only while
        // the list is not scrolled.
        files.performItemClick(row, files.indexOfChild(row), 0);
        tap(app.view(R.id.work_fujian_btnParent));
        app.runUntil("AssignmentsActivity[AssignmentsMessageFragment]");
        // and records three seconds
        tap(app.view(R.id.messge_record));
        // Clicking messge_record opens the recorder, whose start, stop and positive views are
        // tapped in order.
        tap(app.view(R.id.start_layout));
        // The start tap's 1000 ms run plus these 2000 ms make 3000 ms of the clock before stop,
        // hence the duration of 3 below.
        app.run(2000);
        tap(app.view(R.id.stop_layout));
        tap(app.view(R.id.positive));
        // The three attachments are the picture, the file and the recording.
        assertEquals(3, ((ViewGroup) app.view(R.id.message_accessory_layout)).getChildCount());
        app.click(app.top().getString(R.string.assignment_message_titleright_push));
        app.run(1500);
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("MainActivity[HomeFragment");
        app.run(1000);
        assertTrue(app.shows("复习第一章，明天小测。"));
        JSONObject message = app.server.lastHomework();
        // the photo is at the address where its students' screen reads it
        Bitmap sent = BitmapFactory.decodeStream(new URL(message.getJSONArray("images").getJSONObject(0).getString("latestUrl")).openStream());
        assertEquals(40, sent.getWidth());
        // Both chosen classes are listed by id, in the order they were picked.
        assertEquals("[\"100701\",\"100702\"]", message.getJSONArray("classes").toString());
        JSONObject file = message.getJSONArray("documents").getJSONObject(0);
        assertEquals("lesson.txt", file.getString("fileName"));
        // the file's address is where its students download it
        assertEquals("有理数", new String(new URL(file.getString("originalUrl")).openStream().readAllBytes(), "UTF-8"));
        // the recording holds the time recorded (16-bit mono at 8000 Hz), and a student hears it
        JSONObject speech = message.getJSONArray("speeches").getJSONObject(0);
        assertEquals("3", speech.getString("duration"));
        // A 44-byte header plus 16000 bytes per second for 3 seconds gives 48044 bytes, allowed to
        // differ by 1600 bytes, a tenth of a second.
        assertEquals(44 + 3 * 16000, new URL(speech.getString("latestUrl")).openStream().readAllBytes().length, 1600);
        app.switchTo("student02", "study456");
        app.run(1000);
        FeedJobTest.open(app, "复习第一章，明天小测。");
        app.runUntil("MessageHomeworkActivity[MessageHomeworkFragment]");
        app.run(1000);
        // The student's screen shows the message as HTML through loadDataWithBaseURL; it must hold
        // an audio element with the recording's url and its length of 3 seconds.
        String html = shadowOf((WebView) app.view(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<audio src=\"" + speech.getString("latestUrl") + "\"")
                && html.contains("<span class=\"second-text\">3</span>s"));
    }

    /** From the teacher's home to the preview of the first seed paper of the class's grade. */
    private AssignmentsPreviewPaperFragment openPaper() {
        chooseClassAndStyle(R.id.homework_pager_view);
        app.runUntil("AssignmentsActivity[AssignmentsPaperFragment]");
        app.run(1000);
        ListView papers = app.view(R.id.paper_list_view);
        View row = inRow(R.id.paper_list_view, "2025年广州市七年级上学期期中数学试卷", 0);
        // The row's child index stands for its position, as in the file list above.
        papers.performItemClick(row, papers.indexOfChild(row), 0);
        app.runUntil("AssignmentsActivity[AssignmentsPreviewPaperFragment]");
        app.run(1000);
        // The fragment is looked up by the tag AssignmentsPreviewPaperFragment; if it is missing
        // the result is null and the caller's call throws.
        return (AssignmentsPreviewPaperFragment) ((FragmentActivity) app.top())
                .getSupportFragmentManager().findFragmentByTag("AssignmentsPreviewPaperFragment");
    }

    @Test
    public void teacherAssignsTwoQuestionsOfAPaper() throws Exception {
        // the page's button hands the chosen questions to the screen
        openPaper().publish(new String[] {"6001", "6003"});
        app.runUntil("AssignmentsActivity[AssignmentsPublishPaperFragment]");
        // The two chosen questions are worth 3 and 10 points, 13 in all, as the checks on the
        // sections below confirm.
        assertTrue(app.shows("试卷总分：13分"));
        tap(app.view(R.id.confirm));
        // A first dialog asks whether to continue, and after a second of the clock, a second
        // dialog confirms the publish.
        app.clickInDialog(app.top().getString(R.string.assignment_paper_tip_contiue));
        app.run(1000);
        app.clickInDialog(app.top().getString(R.string.sure));
        app.runUntil("MainActivity[HomeFragment");
        app.run(1000);
        assertTrue(app.shows("2025年广州市七年级上学期期中数学试卷"));
        JSONObject paper = app.server.lastHomework();
        assertEquals(2, paper.getInt("type"));
        // 3600 seconds is the paper's limit of 60 minutes.
        assertEquals(3600, paper.getInt("seconds"));
        JSONArray sections = paper.getJSONArray("sections");
        assertEquals(2, sections.length());
        assertEquals("二、解答题", sections.getJSONObject(1).getString("title"));
        // Each of the two sections keeps one chosen question: 6001 worth 3 in the first, 6003
        // worth 10 in the second.
        for (int i = 0; i < 2; i++) {
            JSONObject question = sections.getJSONObject(i).getJSONArray("questions").getJSONObject(0);
            assertEquals(new String[] {"6001/3", "6003/10"}[i], question.getString("id") + "/" + question.getInt("score"));
        }
    }

    @Test
    public void teacherSavesAPaperAndFindsItInMyCollection() {
        openPaper();
        tap(app.view(R.id.paper_collection));
        assertEquals(app.top().getString(R.string.assignment_paper_collection_success), toast());
        // At most eight back presses are made while AssignmentsActivity is on top, so the loop
        // ends even if the back stack does not empty.
        for (int i = 0; i < 8 && app.screen().startsWith("AssignmentsActivity"); i++) {
            app.top().onBackPressed();
            app.run(500);
        }
        app.runUntil("MainActivity[HomeFragment");
        ViewPager pager = ((TabViewPager) app.view(R.id.tab_pager)).getViewPager();
        // The last tab is the Profile tab that holds the collection entry.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        app.run(1000);
        tap(app.view(R.id.tv_collection_layout));
        app.runUntil("AssignmentsActivity[CollectionFragment]");
        app.run(1000);
        ListView papers = app.view(R.id.paper_list_view);
        View row = inRow(R.id.paper_list_view, "2025年广州市七年级上学期期中数学试卷", 0);
        papers.performItemClick(row, papers.indexOfChild(row), 0);
        app.runUntil("AssignmentsActivity[AssignmentsPreviewPaperFragment]");
        app.run(1000);
        // The collected paper opens with its toggle checked, and tapping it again removes the
        // paper from the collection.
        assertTrue(((CheckedTextView) app.view(R.id.paper_collection)).isChecked());
        tap(app.view(R.id.paper_collection));
        assertEquals(app.top().getString(R.string.assignment_paper_collection_delete), toast());
        // back in the collection, the paper is gone from it
        app.top().onBackPressed();
        // Back on the collection, its list is loaded again.
        app.runUntil("AssignmentsActivity[CollectionFragment]");
        app.run(1000);
        assertFalse(app.shows("2025年广州市七年级上学期期中数学试卷"));
    }

    @Test
    public void homeworkWithNothingInItIsNotPublished() {
        // org.json's JSONObject does not override equals, so the final check passes only if
        // lastHomework still returns this same object.
        JSONObject last = app.server.lastHomework();
        chooseClassAndStyle(R.id.homework_others_view);
        app.runUntil("AssignmentsActivity[AssignmentsMessageFragment]");
        app.click(app.top().getString(R.string.assignment_message_titleright_push));
        // An empty message is refused with a toast, and nothing is sent.
        assertEquals(app.top().getString(R.string.assignment_message_nocontent), toast());
        app.top().onBackPressed();
        app.run(500);
        tap(app.view(R.id.homework_view));
        app.runUntil("AssignmentsActivity[AssignmentsTextbookFragment]");
        // With no exercise chosen, the count button shows a toast and the screen stays the same,
        // as the next two checks show.
        tap(app.view(R.id.total_count));
        assertEquals(app.top().getString(R.string.assignment_no_exercise), toast());
        assertEquals("AssignmentsActivity[AssignmentsTextbookFragment]", app.screen());
        assertEquals(last, app.server.lastHomework());
    }

    private static String toast() {
        // This reads the text of the last toast's view, which must be a TextView; with no toast
        // shown, getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Two recordings: after the second is played and the first deleted, the one left plays. */
    @Test
    public void recordingLeftAfterADeletePlays() {
        chooseClassAndStyle(R.id.homework_others_view);
        app.runUntil("AssignmentsActivity[AssignmentsMessageFragment]");
        // Each pass records for the start tap's 1000 ms plus one more second, then keeps the
        // recording, so two attachments are added.
        for (int i = 0; i < 2; i++) {
            tap(app.view(R.id.messge_record));
            tap(app.view(R.id.start_layout));
            app.run(1000);
            tap(app.view(R.id.stop_layout));
            tap(app.view(R.id.positive));
        }
        ViewGroup attachments = app.view(R.id.message_accessory_layout);
        // Child 1, the second recording, is played first. Then child 0's delete icon removes the
        // first, so the one left moves to index 0 and is played.
        tap(attachments.getChildAt(1).findViewById(R.id.record_image));
        tap(attachments.getChildAt(0).findViewById(R.id.icon_done));
        assertEquals(1, attachments.getChildCount());
        tap(attachments.getChildAt(0).findViewById(R.id.record_image));
        // The message screen is still on top after the remaining recording plays.
        assertEquals("AssignmentsActivity[AssignmentsMessageFragment]", app.screen());
    }
}
