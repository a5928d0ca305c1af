/*
 * Static helpers used across the screens; apart from shared tables and the focus listener they
 * keep no state. Request signatures are built by sorting parameters into a query string and
 * hashing it with MD5. Token answers and failed answers are read from JSON into the application
 * object or a JSONObject. Cached correction and answer records live as serialized Java objects in
 * subfolders of the app folder. Each is read and rewritten whole under the class lock, so saves of
 * different questions don't lose each other. Dates are formatted in the default time zone and
 * locale.
 */
package com.zendeza.cloud.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ycl.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zendeza.cloud.CloudApplication;
import com.zendeza.cloud.R;
import com.zendeza.cloud.model.Clazz;
import com.zendeza.cloud.model.User;
import com.zendeza.cloud.ui.MessageHomeworkFragment;
import com.zendeza.cloud.ui.PaperCorrectionFragment;
import com.zendeza.cloud.ui.PaperHomeworkFragment;
import com.zendeza.cloud.view.CloudToast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers shared by the screens: signing and the auth token, dates, folders and cached files,
 * pictures, sizes, preferences, and the grade and subject name tables.
 */
public class Utils {
    /** Grade names; grade n (1 to 12) is at index n - 1. */
    public static String[] gradeStr = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级",
            "七年级", "八年级", "九年级", "高一", "高二", "高三"};
    /** The same grade names in the same order, looked up by name to get a grade's number. */
    public static String[] gradeStrSecond = gradeStr.clone();
    /** Subjects of the evaluation: 数学 (code 0), 语文 (code 4), 英语 (code 6). */
    public static String[] subjectStrMain = {"数学", "语文", "英语"};
    /** Question difficulty names; difficulty n (from 1) is at index n - 1. */
    public static String[] levelStr = {"容易", "较易", "中等", "较难", "困难"};
    /** Subject names by subject code 0 to 9. */
    private static final String[] SUBJECT_NAMES = {"数学", "物理", "化学", "生物", "语文", "地理",
            "英语", "政治", "历史", "科学"};
    /** Backgrounds of the subject badge, taken in turn by subject code. */
    private static final int[] SUBJECT_BADGES = {R.drawable.bg_class_blue, R.drawable.bg_class_green,
            R.drawable.bg_class_orange};
    /** Digit pictures of the correction score, by digit. */
    private static final int[] DIGIT_RESOURCES = {R.drawable.ic_correction_num_0,
            R.drawable.ic_correction_num_1, R.drawable.ic_correction_num_2, R.drawable.ic_correction_num_3,
            R.drawable.ic_correction_num_4, R.drawable.ic_correction_num_5, R.drawable.ic_correction_num_6,
            R.drawable.ic_correction_num_7, R.drawable.ic_correction_num_8, R.drawable.ic_correction_num_9};
    /**
     * Must match the authority declared for the FileProvider, or getUriForFile fails for every
     * file.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.zendeza.cloud.fileprovider";
    /**
     * A different preferences file from the one SPUtils uses, so keys written here are not seen
     * there.
     */
    private static final String PREFERENCES_NAME = "cloud_pre";

    /**
     * Hides a text field's hint while it has focus and shows it again when focus leaves. The hint
     * is kept in the view's tag meanwhile.
     */
    public static final View.OnFocusChangeListener onFocusAutoClearHintListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Any other view is left alone; EditText, being a TextView, is handled.
            if (!(v instanceof TextView)) {
                return;
            }
            TextView textView = (TextView) v;
            if (hasFocus) {
                if (!TextUtils.isEmpty(textView.getHint())) {
                    // An empty hint is not stored. A second focus gain before focus leaves
                    // therefore cannot overwrite the saved hint with the blanked one.
                    textView.setTag(textView.getHint());
                    textView.setHint("");
                }
            } else if (textView.getTag() instanceof CharSequence) {
                // The tag is left set after the hint is restored, so every later loss of focus
                // restores the same hint again.
                textView.setHint((CharSequence) textView.getTag());
            }
        }
    };

    // ---- signing, passwords and the auth token ----

    /** MD5 of the UTF-8 bytes of the text, as 32 upper-case hex digits. */
    public static String MD5(String text) {
        try {
            // getBytes with UTF-8 makes the digest the same on every device, whatever the default
            // charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 prints as FF
                // rather than a sign-extended value.
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java platforms are required to provide both MD5 and UTF-8, so this is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signature of request parameters: the lower-case MD5 of "k1=v1&k2=v2..." with the keys in
     * ascending order and a null value as "". The map holds every signed parameter, the app key
     * and the timestamp included.
     */
    public static String sign(Map<String, String> params) {
        // For example, {b=2, a=1} joins as a=1&b=2, and its MD5 is then lower-cased.
        return MD5(joinSorted(params)).toLowerCase(Locale.US);
    }

    /**
     * Signature for the paper and arithmetic pages of the exercise platform: the lower-case MD5 of
     * the sorted parameters as in sign(Map), followed by the user's token and mobile number.
     */
    public static String sign(Map<String, String> params, String token, String mobile) {
        // Token and mobile are appended straight after the last parameter with no separator; null
        // ones add nothing.
        return MD5(joinSorted(params) + emptyConverter(token) + emptyConverter(mobile))
                .toLowerCase(Locale.US);
    }

    private static String joinSorted(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap orders keys by String.compareTo, that is by UTF-16 code unit, so
        // upper-case keys sort before lower-case ones. A null key throws NullPointerException.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Values go in as they are, without URL encoding, and an empty map gives the empty
            // string.
            sb.append(entry.getKey()).append('=').append(emptyConverter(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * The form in which a password is sent: the lower-case MD5 of "cloud_homework-" and the
     * password, as the login screen sends it.
     */
    public static String encryptPwd(String password) {
        // The prefix is hashed together with the password, so the same password always gives the
        // same 32-character lower-case result.
        return MD5("cloud_homework-" + password).toLowerCase(Locale.US);
    }

    /**
     * Stores an OAuth token answer in CloudApplication: access_token (required, else
     * JSONException), and token_type, expires_in (seconds), refresh_token, scope and user_id
     * when the answer has them; a field it leaves out keeps its stored value.
     */
    public static void setTokenInfo(JSONObject json) throws JSONException {
        CloudApplication app = (CloudApplication) CloudApplication.getInstance();
        // access_token is read first with getString, so when it is missing this throws before any
        // stored field has changed.
        app.setAuthToken(json.getString("access_token"));
        if (json.has("token_type")) {
            app.setTokenType(json.optString("token_type"));
        }
        if (json.has("expires_in")) {
            // An expires_in that is present but not a number is stored as -1.
            app.setExpiresIn(json.optLong("expires_in", -1));
        }
        if (json.has("refresh_token")) {
            app.setRefreshToken(json.optString("refresh_token"));
        }
        if (json.has("scope")) {
            app.setScope(json.optString("scope"));
        }
        if (json.has("user_id")) {
            app.setAuthUserId(json.optString("user_id"));
        }
    }

    /**
     * The JSON body of a failed request (error, error_description ...), with the HTTP status as
     * "code" unless the body has its own. Never null: without an answer it is empty.
     */
    public static JSONObject parseAuthVolleyError(VolleyError error) {
        JSONObject result = null;
        if (error != null && error.networkResponse != null) {
            if (error.networkResponse.data != null) {
                try {
                    // The body is decoded as UTF-8. Text that is not a JSON object leaves result
                    // null, and it becomes an empty object below.
                    result = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    result = null;
                }
            }
            if (result == null) {
                result = new JSONObject();
            }
            // A code in the body wins over the HTTP status. For example, a 401 answer whose body
            // holds {"code":40001} keeps 40001.
            if (!result.has("code")) {
                try {
                    result.put("code", error.networkResponse.statusCode);
                } catch (JSONException e) {
                }
            }
        }
        // With a null error or no network response, the result is an empty object without a code.
        return result != null ? result : new JSONObject();
    }

    /** JSON to a bean whose public fields are named like the keys; null when the JSON is bad. */
    public static <T> T jsonToolGetObject(String json, Class<T> cls) {
        try {
            // A new Gson is made on every call. Null or empty JSON makes Gson return null rather
            // than throw.
            return new Gson().fromJson(json, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Null as "", any other text as it is. */
    public static String emptyConverter(String text) {
        return text == null ? "" : text;
    }

    // ---- page addresses ----

    /** Address of one question of a paper; readOnly shows the answers without editing. */
    public static String generatePaperUrl(String baseUrl, String userId, String qid, String aid,
                                          String examId, boolean readOnly) {
        // baseUrl must already end with ? or &, since parameters are appended straight after it
        // and none is URL-encoded.
        return baseUrl + "userId=" + emptyConverter(userId) + "&qid=" + emptyConverter(qid)
                + "&aid=" + emptyConverter(aid) + "&eid=" + emptyConverter(examId)
                + "&readOnly=" + readOnly;
    }

    /**
     * Address of a homework's questions, opened at question idx; isPaper is set for paper
     * homework and usePen when the answers are written on the board.
     */
    public static String generateUrl(String baseUrl, String aid, String userId, String qids,
                                     boolean isPaper, boolean usePen, int idx) {
        // Booleans appear as the words true and false and idx as a plain decimal, e.g.
        // &isPaper=true&usePen=false&idx=3.
        return baseUrl + "aid=" + emptyConverter(aid) + "&userId=" + emptyConverter(userId)
                + "&qids=" + emptyConverter(qids) + "&isPaper=" + isPaper + "&usePen=" + usePen
                + "&idx=" + idx;
    }

    // ---- dates ----

    private static String format(long millis, String pattern) {
        // A new SimpleDateFormat is made on every call so no formatter is shared between threads,
        // since that class is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Month of a time line group, e.g. 2016年09月. */
    public static String transferLongToYearMonth(long millis) {
        return format(millis, "yyyy年MM月");
    }

    /** Time of a list item: 今天 08:30, 昨天 08:30, 09-05 08:30, or 2015-09-05 08:30 in another year. */
    public static String formatDisplayTime(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        // A different year always shows the full date, even yesterday across New Year, e.g.
        // December 31 seen on January 1.
        if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
            return format(millis, "yyyy-MM-dd HH:mm");
        }
        // The day-of-year difference is 0 for today and 1 for yesterday. A future time in this
        // year gives a negative value and falls to the MM-dd form.
        int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
        if (days == 0) {
            return "今天 " + format(millis, "HH:mm");
        } else if (days == 1) {
            return "昨天 " + format(millis, "HH:mm");
        }
        return format(millis, "MM-dd HH:mm");
    }

    /** Start or due time with its year, e.g. 2016-09-05 08:30. */
    public static String transferLongToDateDue(long millis) {
        return format(millis, "yyyy-MM-dd HH:mm");
    }

    /** Due time in the start time's year, without the year, e.g. 09-05 08:30. */
    public static String transferLongToDateDueNoYear(long millis) {
        return format(millis, "MM-dd HH:mm");
    }

    /** Deadline on its own, e.g. 09月05日 08:30. */
    public static String transferLongToDeadline(long millis) {
        return format(millis, "MM月dd日 HH:mm");
    }

    /** Day, e.g. 2016-09-05. */
    public static String transferLongToDate(long millis) {
        return format(millis, "yyyy-MM-dd");
    }

    public static boolean isSameYearDate(long millis1, long millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);
        // Years are compared in the default time zone, so two moments close to New Year can count
        // as different years in one zone and the same year in another.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    /**
     * Seconds as a duration: with units, e.g. 1时2分5秒, 2分5秒 or 5秒; without, e.g. 02:05 or
     * 01:02:05.
     */
    public static String secToTime(int seconds, boolean withUnit) {
        // For example, 3725 seconds splits as 3725 / 3600 = 1 hour, 3725 % 3600 / 60 = 2 minutes
        // and 3725 % 60 = 5 seconds.
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (!withUnit) {
            // Without units, hours appear only when non-zero. There is no day part, so 90000 gives
            // 25:00:00.
            return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs)
                    : String.format(Locale.US, "%02d:%02d", minutes, secs);
        }
        if (hours > 0) {
            return hours + "时" + minutes + "分" + secs + "秒";
        }
        // Zero seconds still show once there are minutes, so 120 gives 2分0秒.
        return minutes > 0 ? minutes + "分" + secs + "秒" : secs + "秒";
    }

    /** July and August. */
    public static boolean isSummerHoliday() {
        // Calendar months count from 0, so the constants are compared rather than the numbers 7
        // and 8.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        return month == Calendar.JULY || month == Calendar.AUGUST;
    }

    // ---- numbers and names ----

    /** "4,2,3" as {4, 2, 3}; empty text gives an empty array and pieces that aren't numbers are left out. */
    public static int[] getLineToIndex(String text) {
        if (TextUtils.isEmpty(text)) {
            return new int[0];
        }
        // split drops trailing empty pieces and parseInt rejects blank ones, so "4,,x,3," gives
        // {4, 3}.
        String[] pieces = text.split(",");
        int[] values = new int[pieces.length];
        int count = 0;
        for (String piece : pieces) {
            try {
                values[count] = Integer.parseInt(piece.trim());
                count++;
            } catch (NumberFormatException e) {
            }
        }
        int[] result = new int[count];
        // values is sized for every piece. Only the count that parsed is copied out, so the result
        // is as long as the number of numbers found.
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /** Subject name of a code 0 to 9, null for any other code. */
    public static String getSubjectName(int code) {
        return code >= 0 && code < SUBJECT_NAMES.length ? SUBJECT_NAMES[code] : null;
    }

    /** Name of grade 1 to 12, "" for any other number. */
    public static String getGrade(int grade) {
        return grade >= 1 && grade <= gradeStr.length ? gradeStr[grade - 1] : "";
    }

    /** The grade name inside a class name, e.g. 七年级 for 七年级3班; "" when it names none. */
    public static String getGradeNameFromStudent(String className) {
        if (className != null) {
            // Grades are tried in table order and the first contained name wins; none of these
            // names contains another, so the order does not change the result.
            for (String grade : gradeStr) {
                if (className.contains(grade)) {
                    return grade;
                }
            }
        }
        return "";
    }

    /** True for the single-digit subject codes, which come without a stage in front. */
    public static boolean isOldSubject(String subject) {
        try {
            // For example, "3" counts as old, while "13" and "-1" do not, and " 3" with a space
            // fails to parse and is not old.
            int code = Integer.parseInt(subject);
            return code >= 0 && code < 10;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 1 男, 2 女, "" otherwise. */
    public static String getGenderByNum(int num) {
        return num == 1 ? "男" : num == 2 ? "女" : "";
    }

    /** Difficulty name of 1 to 5, "" otherwise. */
    public static String getDifficulty(int difficulty) {
        return difficulty >= 1 && difficulty <= levelStr.length ? levelStr[difficulty - 1] : "";
    }

    /** Picture of a digit 0 to 9 for the correction score. */
    public static int getResourceByNum(int num) {
        // There is no range check, so a digit outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException.
        return DIGIT_RESOURCES[num];
    }

    /** Badge background of a subject name, 0 when the name is not a subject. */
    public static int getDrawableResourceId(String subjectName) {
        for (int i = 0; i < SUBJECT_NAMES.length; i++) {
            if (SUBJECT_NAMES[i].equals(subjectName)) {
                // Badges repeat every three subjects. For example, 数学 (0) gets blue, 物理 (1) green,
                // 化学 (2) orange, and 生物 (3) blue again.
                return SUBJECT_BADGES[i % SUBJECT_BADGES.length];
            }
        }
        return 0;
    }

    /** part of total in per cent with up to two decimals, e.g. 25% or 33.33%; 0% when total is 0. */
    public static String displayPercent(int part, int total) {
        if (total == 0) {
            return "0%";
        }
        // Multiplying by 100.0 makes the division floating point. For example, 1 of 3 gives
        // 33.333, shown as 33.33%, and 1 of 4 gives 25%.
        return new DecimalFormat("0.##").format(part * 100.0 / total) + "%";
    }

    /** A score with at most one decimal, e.g. 85.5; "0" when there is no number. */
    public static String displayAverageScore(String score) {
        try {
            // For example, "85.46" gives 85.5 and "90.0" gives 90. A null score is caught like
            // text that is not a number.
            return new DecimalFormat("0.#").format(Double.parseDouble(score));
        } catch (NumberFormatException | NullPointerException e) {
            return "0";
        }
    }

    /** A duration in seconds with units, e.g. 2分5秒; 0秒 when there is no number. */
    public static String displayAverageTime(String seconds) {
        try {
            // Fractional seconds are first rounded to the nearest whole second, so "125.6" gives
            // 126 and shows as 2分6秒.
            return secToTime((int) Math.round(Double.parseDouble(seconds)), true);
        } catch (NumberFormatException | NullPointerException e) {
            return secToTime(0, true);
        }
    }

    /** A file size, e.g. 512B, 1.5KB or 2.3MB. */
    public static String computeSize(long bytes) {
        DecimalFormat format = new DecimalFormat("0.#");
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return format.format(bytes / 1024.0) + "KB";
        } else if (bytes < 1024L * 1024 * 1024) {
            return format.format(bytes / (1024.0 * 1024)) + "MB";
        }
        return format.format(bytes / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isMobile(String text) {
        // matches tests the whole string, so spaces, a +86 prefix or a twelfth digit all fail.
        return text != null && text.matches("1\\d{10}");
    }

    /** Non-empty text of digits only. */
    public static boolean isNumeric(String text) {
        // Only ASCII 0 to 9 count here, so a sign or a decimal point fails.
        return text != null && text.matches("\\d+");
    }

    // ---- classes and users ----

    /** The comma-separated class ids without the given one. */
    public static String deleteClazz(String clazzIds, String clazzId) {
        if (TextUtils.isEmpty(clazzIds)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String id : clazzIds.split(",")) {
            // Ids are compared trimmed, empty pieces are dropped and every copy of the id is
            // removed. For example, removing 1 from "1, 2,,1,3" gives "2,3".
            if (!id.trim().equals(clazzId) && id.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id.trim());
            }
        }
        return sb.toString();
    }

    /** Sorts by stage, then grade, then name, a shorter name first so that 2班 comes before 10班. */
    public static void sortClazz(List<Clazz> clazzList) {
        // A null list is ignored, but a null element inside it throws NullPointerException in the
        // comparator.
        if (clazzList == null) {
            return;
        }
        Collections.sort(clazzList, new Comparator<Clazz>() {
            @Override
            public int compare(Clazz c1, Clazz c2) {
                if (c1.mStage != c2.mStage) {
                    return c1.mStage < c2.mStage ? -1 : 1;
                }
                if (c1.mGrade != c2.mGrade) {
                    return c1.mGrade < c2.mGrade ? -1 : 1;
                }
                String name1 = emptyConverter(c1.mName);
                String name2 = emptyConverter(c2.mName);
                // Names of equal length fall back to character order, and null names count as
                // empty, so they come first.
                if (name1.length() != name2.length()) {
                    return name1.length() < name2.length() ? -1 : 1;
                }
                return name1.compareTo(name2);
            }
        });
    }

    /**
     * Whether the user's data level keeps a feature closed. User.mStatus 0 opens every feature;
     * level n (1 to 3) opens the features below n, so feature 1 (reports), 2 (videos and wrong
     * answers) and 3 (self study) close from level 1, 2 and 3 on. With showTip a closed feature
     * says so in a toast.
     *
     * @return true when the feature is closed
     */
    public static boolean permissionCheck(Context context, User user, int feature, boolean showTip) {
        // For example, mStatus 2 closes features 2 and 3 and leaves feature 1 open. A null user,
        // or a status of 0 or below, closes nothing.
        boolean closed = user != null && user.mStatus > 0 && feature >= user.mStatus;
        if (closed && showTip && context != null) {
            // The tip needs a context, but the returned result is the same without one.
            CloudToast.create(context, context.getString(R.string.no_permission_tip), 2000).show();
        }
        return closed;
    }

    // ---- screen and views ----

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 10dp at density 1.5
        // gives 15.0 + 0.5 = 15, and 3dp gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** dp to pixels on this device's screen. */
    public static int PX(float dp) {
        // Reads the system resources, so no context is needed, and rounds the same way as dip2px.
        return (int) (dp * android.content.res.Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** Text size in dp, so it doesn't follow the system font scale. */
    public static void setTextSize(TextView textView, int dp) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    public static int getStatusBarHeight(Context context) {
        // Gives 0 when the platform defines no status_bar_height dimension.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getDisplayWidth(Context context) {
        // Pixels in the current orientation, read afresh, so a rotation is seen on the next call.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Memory one app may use, in bytes; bitmap caches take a share of it. */
    public static int getMaxMemoryCacheSize(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes, so 192 becomes 201326592 bytes. An int holds the result
        // for any class below 2048.
        return manager.getMemoryClass() * 1024 * 1024;
    }

    /** Dims (alpha below 1) or restores the activity's window. */
    public static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        // The attributes must be set back on the window for the new alpha to take effect. For
        // example, 0.5 shows the window half transparent and 1 restores it.
        activity.getWindow().setAttributes(params);
    }

    /**
     * Places a child of a FrameLayout with its top-left corner at x, y. Each view gets its own
     * layout params, so views that shared one keep their own places.
     */
    public static void setLayout(View view, int x, int y) {
        // Width and height are copied from the current params, so the view must already have
        // params or this throws NullPointerException.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getLayoutParams().width,
                view.getLayoutParams().height);
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
    }

    public static Bitmap zoomImage(Bitmap bitmap, float newWidth, float newHeight) {
        return ImageUtils.zoomImage(bitmap, newWidth, newHeight);
    }

    /** The web page's whole height drawn into a bitmap, on white. */
    public static Bitmap captureWebView(WebView webView) {
        // getContentHeight is in CSS pixels, so it is scaled to screen pixels with the view's own
        // height as the floor. Both sides are kept at least 1 because createBitmap rejects 0.
        int height = Math.max((int) (webView.getContentHeight() * webView.getScale()), webView.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(webView.getWidth(), 1), Math.max(height, 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first so that transparent areas of the page do not stay transparent in
        // the bitmap.
        canvas.drawColor(Color.WHITE);
        webView.draw(canvas);
        return bitmap;
    }

    /** Pages stacked top to bottom into one picture; null entries are skipped. */
    public static Bitmap generateVerticalLongBitmap(List<Bitmap> bitmaps) {
        return PictureUtil.generateVerticalBitmap(bitmaps);
    }

    public static void showToast(String message) {
        // Uses the application context, so no screen is needed. It must still run on a thread with
        // a Looper, usually the main one.
        Toast.makeText(CloudApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    // ---- sharing and opening files ----

    /**
     * A share-sheet intent titled activityTitle with the message's subject and text, and the
     * picture at imgPath when that file exists.
     */
    public static Intent shareMsg(String activityTitle, String msgTitle, String msgText, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        File picture = TextUtils.isEmpty(imgPath) ? null : new File(imgPath);
        // isFile is false for a missing path or a folder, and the share then goes out as text
        // only.
        if (picture != null && picture.isFile()) {
            intent.setType("image/jpeg");
            // A content URI plus the read grant lets the receiving app open the file without its
            // own storage permission. The type says JPEG whatever the file holds.
            intent.putExtra(Intent.EXTRA_STREAM, getFileUri(CloudApplication.getInstance(), picture));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // The chooser is returned, not started; the caller starts it.
        return Intent.createChooser(intent, activityTitle);
    }

    /** A content URI that other apps may read, through the SDK's FileProvider. */
    private static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /** The folder that homework attachments are downloaded to (Cloud/Download). */
    private static File getDownloadDir() {
        // A public folder outside the app folder that getAppDir returns, so its files are not
        // inside the app's own folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Cloud");
    }

    public static boolean isFileDownload(String fileName) {
        // Checks only that a regular file of that name exists; a folder of that name does not
        // count.
        return !TextUtils.isEmpty(fileName) && new File(getDownloadDir(), fileName).isFile();
    }

    /** Opens a downloaded attachment with an app chosen by the user, by its file type. */
    public static void openFile(Context context, MessageHomeworkFragment.DocumentModel document) {
        File file = new File(getDownloadDir(), document.mFileName);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        // Lower-casing lets REPORT.PDF map to the same type as report.pdf. A name with no
        // extension gives an empty extension and no type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(context, file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, document.mFileName);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    // ---- folders and files ----

    /** The app's own folder on external storage, or in internal storage when there is none. */
    public static File getAppDir() {
        Context context = CloudApplication.getInstance();
        // getExternalFilesDir returns null when external storage is not available, and internal
        // storage is used instead.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // mkdirs returns false when the folder already exists, so its result is not checked.
        dir.mkdirs();
        return dir;
    }

    /**
     * Each call re-creates the subfolder if it was deleted, so callers can write into the returned
     * folder straight away.
     */
    private static File getAppSubDir(String name) {
        File dir = new File(getAppDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** Photos and homework pictures. */
    public static File getPictureDir() {
        return getAppSubDir("picture");
    }

    /** Exported papers. */
    public static File getPaperDir() {
        return getAppSubDir("paper");
    }

    /** Voice messages. */
    public static File getRecordDir() {
        return getAppSubDir("record");
    }

    /** Report pictures to share. */
    public static File getPictureReport() {
        return getAppSubDir("report");
    }

    /** Corrected answer pictures and correction records of paper homework. */
    public static File getPaperCorrectionCacheDir() {
        return getAppSubDir("paper_correction");
    }

    /** Answer pages and answer records of paper homework. */
    public static File getPaperHomeworkCacheDir() {
        return getAppSubDir("paper_homework");
    }

    /** A new empty .mp3 file, named by the time, in the given folder. */
    public static File createMyRecAudioFile(String dirPath) {
        File dir = new File(dirPath);
        dir.mkdirs();
        // The name uses the current millisecond. Two files made in the same millisecond would
        // share a name, and createNewFile then leaves the existing file as it is.
        File file = new File(dir, "rec_" + System.currentTimeMillis() + ".mp3");
        try {
            file.createNewFile();
        } catch (IOException e) {
            // A failed create is only logged and the File is still returned, so callers must allow
            // for it not existing.
            e.printStackTrace();
        }
        return file;
    }

    public static void deleteFile(File file) {
        if (file != null) {
            // The result of delete is dropped, and a folder that still has contents is not
            // removed.
            file.delete();
        }
    }

    /** A text file of the app's assets, "" when it can't be read. */
    public static String readFileFromAssets(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Bytes are gathered first and decoded once as UTF-8, so a multibyte character split
            // across two reads stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A truncated file, or one whose classes do not match the loaded ones, gives null just like a
     * missing file.
     */
    private static Object readObject(File file) {
        if (!file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        } finally {
            // Closing the ObjectInputStream also closes the FileInputStream under it.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void writeObject(File file, Object object) {
        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates the file, so every save rewrites the whole record set. A
            // failed write is only logged, and a partly written file reads back as null.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The records of a student's paper correction are kept in "<exercise id>_<student id>.info"
     * beside the corrected pictures, so clearing the pictures of that name clears them too.
     */
    private static File getCorrectionInfoFile(String eid, String stuId) {
        // eid and stuId go into the name as they are, so a null one appears as the text null.
        return new File(getPaperCorrectionCacheDir(), eid + "_" + stuId + ".info");
    }

    /** Saves one question's correction, replacing the earlier record of the same question. */
    public static synchronized void savePaperCorrectionInfo(String eid, String stuId,
                                                            PaperCorrectionFragment.CorrectionInfo info) {
        List<PaperCorrectionFragment.CorrectionInfo> list = getCorrectionInfoList(eid, stuId);
        if (list == null) {
            list = new ArrayList<PaperCorrectionFragment.CorrectionInfo>();
        }
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++) {
            // TextUtils.equals compares by content and treats two null qids as the same question.
            if (TextUtils.equals(list.get(i).qid, info.qid)) {
                list.set(i, info);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            list.add(info);
        }
        // A fresh ArrayList is written, so the stored object is always a plain serializable
        // ArrayList whatever list type was read.
        writeObject(getCorrectionInfoFile(eid, stuId), new ArrayList<PaperCorrectionFragment.CorrectionInfo>(list));
    }

    /** The saved corrections in saving order, or null when none were saved. */
    @SuppressWarnings("unchecked")
    public static synchronized List<PaperCorrectionFragment.CorrectionInfo> getCorrectionInfoList(String eid,
                                                                                                  String stuId) {
        // A file holding an object that is not a list throws ClassCastException here; wrong
        // element types fail only when the elements are used.
        return (List<PaperCorrectionFragment.CorrectionInfo>) readObject(getCorrectionInfoFile(eid, stuId));
    }

    /**
     * The answer records of a paper homework are kept in "<assignment id>.info" beside its page
     * pictures, so clearing the assignment's pictures clears them too.
     */
    private static File getPaperHomeworkInfoFile(String aid) {
        return new File(getPaperHomeworkCacheDir(), aid + ".info");
    }

    /** The saved answer records by question id; empty when none were saved. */
    @SuppressWarnings("unchecked")
    public static synchronized ArrayMap<String, PaperHomeworkFragment.PaperHomeworkInfo> readPaperHomeworkInfoMap(String aid) {
        ArrayMap<String, PaperHomeworkFragment.PaperHomeworkInfo> result =
                new ArrayMap<String, PaperHomeworkFragment.PaperHomeworkInfo>();
        Object saved = readObject(getPaperHomeworkInfoFile(aid));
        // instanceof also rejects the null that a missing or unreadable file gives, which leaves
        // the map empty.
        if (saved instanceof Map) {
            result.putAll((Map<String, PaperHomeworkFragment.PaperHomeworkInfo>) saved);
        }
        return result;
    }

    /** Saves one question's answer record, replacing the earlier record of the same question. */
    public static synchronized void savePaperHomeworkInfo(String aid, PaperHomeworkFragment.PaperHomeworkInfo info) {
        // Copied into a LinkedHashMap, which is Serializable, before writing. put replaces any
        // record with the same id, and a null id is kept under the null key.
        LinkedHashMap<String, PaperHomeworkFragment.PaperHomeworkInfo> map =
                new LinkedHashMap<String, PaperHomeworkFragment.PaperHomeworkInfo>(readPaperHomeworkInfoMap(aid));
        map.put(info.id, info);
        writeObject(getPaperHomeworkInfoFile(aid), map);
    }

    // ---- preferences ----

    public static String getStringFromPre(Context context, String key) {
        // A missing key reads as the empty string. Storing null removes the key, so it also reads
        // as the empty string.
        return getPreferences(context).getString(key, "");
    }

    public static void saveStringToPre(Context context, String key, String value) {
        // apply writes to disk in the background, but a read straight after already sees the new
        // value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
