/*
 * Runs the Utils helpers under Robolectric with CloudApplication as the app. It covers hashing and
 * request signing against fixed digests, and storing a token answer in the application's auth
 * state. It also covers reading auth errors from Volley responses, deadline text, the correction
 * and page caches on disk, and sharing through chooser intents.
 */
package com.zendeza.cloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.ycl.volley.NetworkResponse;
import com.android.ycl.volley.VolleyError;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.model.ShareModel;
import com.zendeza.cloud.ui.PaperCorrectionFragment.CorrectionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = CloudApplication.class)
public class UtilsTest {

    @Test
    public void signsAndHashesTheirInput() {
        // MD5 returns uppercase hex; the value for "abc" is the standard MD5 test vector.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.MD5("abc"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", "1");
        params.put("key", "YOUR_APP_KEY");
        // The null value is put in on purpose: sign must not fail on it, and the expected digest
        // fixes how such a pair is treated.
        params.put("name", null);
        // These digests pin the exact order and joining of the pairs inside sign. Any change there
        // breaks them. The three-argument form also mixes two more strings into the digest.
        assertEquals("15692b921403a91f7e7d4e51eb6fb3ae", Utils.sign(params));
        assertEquals("2c9b9aeea95779d55581f2ade4d84e4e", Utils.sign(params, "tok", "13800000000"));
        assertEquals("c0bb4e93e2a7a24866dd66c9df9f5fa9", Utils.encryptPwd("secret"));
    }

    @Test
    public void storesTheTokenAndReadsAuthErrors() throws Exception {
        // The auth header joins token_type and access_token with a space. expires_in is kept as a
        // time after now rather than as the raw 3600.
        Utils.setTokenInfo(new JSONObject("{\"access_token\":\"abc\",\"token_type\":\"bearer\","
                + "\"expires_in\":3600,\"refresh_token\":\"r\",\"scope\":\"all\",\"user_id\":42}"));
        CloudApplication app = (CloudApplication) CloudApplication.getInstance();
        assertEquals("bearer abc", app.getHeaders().get("X-TECHU-AUTH"));
        assertEquals("42", app.getAuthUserId());
        assertEquals("all", app.getScope());
        assertTrue(app.getExpiresIn() > System.currentTimeMillis());
        // A refresh answer without a refresh token keeps the stored one.
        Utils.setTokenInfo(new JSONObject("{\"access_token\":\"new\"}"));
        assertEquals("new", app.getAuthToken());
        assertEquals("r", app.getRefreshToken());

        // The body's error_description is copied into the returned object, next to the HTTP status
        // given as code.
        JSONObject error = Utils.parseAuthVolleyError(new VolleyError(new NetworkResponse(401,
                "{\"error_description\":\"bad password\"}".getBytes("UTF-8"), null)));
        assertEquals(401, error.optInt("code"));
        assertEquals("bad password", error.optString("error_description"));
        // A null error still yields an object, whose code reads as 0.
        assertEquals(0, Utils.parseAuthVolleyError(null).optInt("code", 0));
    }

    @Test
    public void showsDeadlines() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2016, Calendar.SEPTEMBER, 5, 8, 30);
        long due = cal.getTimeInMillis();
        assertEquals("2016-09-05 08:30", Utils.transferLongToDateDue(due));
        assertEquals("09-05 08:30", Utils.transferLongToDateDueNoYear(due));
        assertEquals("09月05日 08:30", Utils.transferLongToDeadline(due));
    }

    @Test
    public void keepsCorrectionsAndPagesUntilCleared() {
        // An entry for a question that is already saved replaces the earlier one in its place. The
        // list therefore keeps first-insert order, with eq1 first and holding score 8, and then
        // eq2.
        Utils.savePaperCorrectionInfo("e1", "s1", new CorrectionInfo(10, 5, true, "eq1", "q1"));
        Utils.savePaperCorrectionInfo("e1", "s1", new CorrectionInfo(10, 0, false, "eq2", "q2"));
        Utils.savePaperCorrectionInfo("e1", "s1", new CorrectionInfo(10, 8, true, "eq1", "q1"));
        List<CorrectionInfo> list = Utils.getCorrectionInfoList("e1", "s1");
        assertEquals(2, list.size());
        assertEquals(8, list.get(0).score);
        assertEquals("q2", list.get(1).qid);
        // The corrections live in a file in the correction cache dir, named from the two ids
        // joined by '_'. Deleting that file clears them, and a missing file reads back as null
        // rather than as an empty list.
        assertTrue(PictureUtil.deletePic(null, Utils.getPaperCorrectionCacheDir(), "e1_s1"));
        assertNull(Utils.getCorrectionInfoList("e1", "s1"));

        // Pages cached under the question name with the suffixes _0 and _1 count as two. The
        // picture saved under the bare name is not counted, and the count is found from the name
        // alone.
        Bitmap page = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File dir = Utils.getPaperHomeworkCacheDir();
        PictureUtil.cacheBitmap(page, dir, "a1_q1_0");
        PictureUtil.cacheBitmap(page, dir, "a1_q1_1");
        PictureUtil.savePic(dir, "a1_q1", page);
        assertEquals(2, PictureUtil.getSameQuestionPicCount("a1_q1"));
    }

    @Test
    public void sharesAPictureThroughTheFileProvider() throws Exception {
        File picture = new File(Utils.getPictureReport(), "r.jpg");
        // The picture must exist under the report dir before sharing, so an empty file is created.
        new FileOutputStream(picture).close();
        Intent chooser = Utils.shareMsg("报告", "name", "text", picture.getAbsolutePath());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream in the wrapped send intent is a content URI from the app's FileProvider, not
        // a file path.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.zendeza.cloud.fileprovider", uri.getAuthority());
    }

    @Test
    public void sharesAClassInvitation() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ShareModel model = UMShareHelper.getShareModel(activity, "123456", "一中七年级3班", "王老师");
        // share starts a chooser whose wrapped send intent carries the invitation text, built from
        // the teacher name, the class name and the class number.
        UMShareHelper.share(model);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("王老师邀请你加入一中七年级3班，班级号：123456", send.getStringExtra(Intent.EXTRA_TEXT));
        // An empty class number makes getShareModel return null, so a caller has to check for null
        // before calling share.
        assertNull(UMShareHelper.getShareModel(activity, "", "一中七年级3班", "王老师"));
    }
}
