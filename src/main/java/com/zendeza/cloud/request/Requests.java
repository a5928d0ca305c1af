/*
 * Builds Volley requests for every server call from one small set of helpers. params turns
 * alternating name and value arguments into an ordered map, withQuery appends them to a URL, and
 * get, post, postJson and TextRequest wrap the result. getServer gives the base URL and api adds
 * the /open or /api prefix. Building a request never sends it: the caller passes the returned
 * request to add, which puts it on the shared queue. All POSTs share one retry policy, while GETs
 * keep the default.
 */
package com.zendeza.cloud.request;

import android.net.Uri;

import com.android.ycl.volley.AuthFailureError;
import com.android.ycl.volley.DefaultRetryPolicy;
import com.android.ycl.volley.NetworkResponse;
import com.android.ycl.volley.Request;
import com.android.ycl.volley.Response;
import com.android.ycl.volley.image.Image;
import com.android.ycl.volley.toolbox.HttpHeaderParser;
import com.zendeza.cloud.CloudApplication;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The client of the app's cloud server: one method per server call, each returning the request it
 * built (auth headers from {@link CloudApplication}, see {@link CloudRequest}) with the listener
 * given; {@link #add(Request)} sends it. Calls under "/api" need the access token; those under
 * "/open", "/op" and "/oauth" are made before there is one (login, tokens, auth codes,
 * registration). Queries go as GET parameters, changes as POST forms or JSON bodies.
 */
public class Requests {
    /** System property that points the server at another base URL, e.g. http://127.0.0.1:8080. */
    public static final String SERVER_PROPERTY = "cloud.server";
    /**
     * Read once when the class loads. When the property is set it wins in getServer, so later
     * writes to mServer have no effect on any URL.
     */
    private static final String SERVER_SETTING = System.getProperty(SERVER_PROPERTY);

    public static boolean DEBUG_ENABLED = false;
    /** The server the code names; CloudSdk.setIsDebug switches it. */
    public static String mServer = SERVER_SETTING != null ? SERVER_SETTING : "https://www.exam-cloud.example";
    /** POSTs change data on the server, so they wait longer and are never sent twice. */
    public static DefaultRetryPolicy sPostRetryPolicy = new DefaultRetryPolicy(30000, 0, 1f);

    /**
     * Created on the first getInstance call. The class has no instance fields, so every method
     * works only from the statics and the application object.
     */
    private static Requests sInstance;

    /**
     * synchronized so that two threads calling at once still share a single instance.
     */
    public static synchronized Requests getInstance() {
        if (sInstance == null) {
            sInstance = new Requests();
        }
        return sInstance;
    }

    /** Queues the request on the app's one request queue. */
    public static void add(Request request) {
        // Nothing built by the methods below goes out until it is passed here. Each request joins
        // the same queue that Image's singleton holds.
        Image.getInstance().getRequestQueue().add(request);
    }

    /**
     * Base URL of the server, of its web pages and files when open is false; when true, the base of
     * the calls that need no token (registration).
     */
    public String getServer(boolean open) {
        // SERVER_SETTING is checked again on each call, so the system property overrides any later
        // value in mServer. For example, with the property unset and open true, the result is
        // mServer followed by /open.
        String server = SERVER_SETTING != null ? SERVER_SETTING : mServer;
        return open ? server + "/open" : server;
    }

    private String api(boolean open, String path) {
        // Open calls go to the base plus /open plus the path, token calls to the base plus /api
        // plus the path. For example, api(true, "/login") gives the base plus /open/login. Nothing
        // is inserted between prefix and path, so path must begin with a slash.
        return (open ? getServer(true) : getServer(false) + "/api") + path;
    }

    private String api(String path) {
        // Shorthand for the /api form that needs the access token, used by most calls below.
        return api(false, path);
    }

    /** Pairs of name and value; a null value is sent empty. */
    private static Map<String, String> params(Object... pairs) {
        // LinkedHashMap keeps the argument order in the query or form. A repeated name keeps its
        // first position but takes the last value.
        Map<String, String> map = new LinkedHashMap<>();
        // Steps by two: pairs[i] is the name and pairs[i + 1] its value. An odd count throws
        // ArrayIndexOutOfBoundsException and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            // Numbers and booleans go as their String.valueOf text; for example, a page of 2L
            // becomes "2" and true becomes "true".
            map.put((String) pairs[i], pairs[i + 1] == null ? "" : String.valueOf(pairs[i + 1]));
        }
        return map;
    }

    private static String withQuery(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // appendQueryParameter encodes each name and value, so callers pass raw text with
            // spaces, commas or non-ASCII characters. With no pairs, the URL gains no parameters.
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    private static Request get(String url, Response.ResponseListener<JSONObject> listener, Object... pairs) {
        // A GET carries every parameter in the URL and has no body. It keeps the request's default
        // retry policy rather than sPostRetryPolicy.
        return new CloudRequest(withQuery(url, params(pairs)), listener);
    }

    private static Request post(String url, Response.ResponseListener<JSONObject> listener, Object... pairs) {
        // Built once and captured as final, so getParams hands back the same map each time the
        // request asks for its body.
        final Map<String, String> params = params(pairs);
        // The anonymous subclass supplies the form, which Volley encodes as a form-urlencoded body
        // for a POST.
        return new CloudRequest(Request.Method.POST, url, listener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        }.setRetryPolicy(sPostRetryPolicy);
    }

    /** POSTs the JSON text as the body; the pairs go in the query. */
    private static Request postJson(String url, final String json, Response.ResponseListener<JSONObject> listener,
                                    Object... pairs) {
        // The pairs go in the URL because the JSON text takes the body, and getParams is not
        // overridden here.
        return new CloudRequest(Request.Method.POST, withQuery(url, params(pairs)), listener) {
            @Override
            public String getBodyContentType() {
                // Replaces the form content type so that it matches the UTF-8 JSON bytes that
                // getBody returns.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // A null json gives a POST with no body. The text is always encoded as UTF-8,
                // whatever the platform default.
                return json == null ? null : json.getBytes(StandardCharsets.UTF_8);
            }
        }.setRetryPolicy(sPostRetryPolicy);
    }

    /** A request whose reply is text, e.g. an HTML page. */
    private static class TextRequest extends Request<String> {
        /**
         * Kept so that deliverResponse can hand the decoded page text to the caller.
         */
        private final Response.Listener<String> mListener;
        /**
         * Form fields of the POST, returned unchanged by getParams.
         */
        private final Map<String, String> mParams;

        TextRequest(String url, Map<String, String> params, Response.ResponseListener<String> listener) {
            super(Method.POST, url, listener);
            mListener = listener;
            mParams = params;
            // Uses the same long-timeout policy as the other POSTs built here.
            setRetryPolicy(sPostRetryPolicy);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Read from the application each time the request asks for its headers, so the app's
            // current headers are sent.
            return ((CloudApplication) CloudApplication.getInstance()).getHeaders();
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset named in the response headers, or the parser's default
                // when none is named. The parsed cache headers travel with the result.
                return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers)),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Reached when the named charset is unknown to the platform. The bytes are then
                // read as UTF-8, so the request still succeeds.
                return Response.success(new String(response.data, StandardCharsets.UTF_8),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            // Passes the whole page text to the caller's listener without any parsing.
            mListener.onResponse(response);
        }
    }

    // ---- login, tokens, passwords

    public Request talkNetVersionAppLogin(String account, String password, Response.ResponseListener<JSONObject> l) {
        // Open call, made before any token exists. Account and password go in the POST form, not
        // in the URL.
        return post(api(true, "/login/app"), l, "account", account, "password", password);
    }

    public Request loginRequest(String account, String password, Response.ResponseListener<JSONObject> l) {
        // Same two form fields as the app login, at a different open path.
        return post(api(true, "/login"), l, "account", account, "password", password);
    }

    public Request securedLoginRequest(String account, String password, Response.ResponseListener<JSONObject> l) {
        // Same fields again; only the path differs from loginRequest.
        return post(api(true, "/login/secured"), l, "account", account, "password", password);
    }

    public Request switchUserRequest(String fromUid, String fromPassword, String toUser, String toPassword,
                                     Response.ResponseListener<JSONObject> l) {
        // Both the current user's credentials and the target's go in one form, so the switch needs
        // no access token.
        return post(api(true, "/login/switch"), l, "fromUid", fromUid, "fromPassword", fromPassword,
                "toUser", toUser, "toPassword", toPassword);
    }

    /** Finds the user that a host app knows by its own id. */
    public Request findUserByVirtualId(String virtualId, Response.ResponseListener<JSONObject> l) {
        // Lives under the base plus /op, outside both /open and /api. The host id is sent in the
        // query under the name "name".
        return get(getServer(false) + "/op/user/find", l, "name", virtualId);
    }

    /** Creates or updates the user of a host app's id; the reply holds the user and its password. */
    public Request addOrUpdateOpUser(String virtualId, String role, String cityId, Response.ResponseListener<JSONObject> l) {
        // A null role or cityId is sent as an empty field, not left out of the form.
        return post(getServer(false) + "/op/user/save", l, "name", virtualId, "role", role, "cityId", cityId);
    }

    public Request loginRequestByUserId(String uid, Response.ResponseListener<JSONObject> l) {
        // Logs in by uid alone under /op, with no password field in the form.
        return post(getServer(false) + "/op/user/login", l, "uid", uid);
    }

    public Request getAuthTokenRequest(String userName, String password, Response.ResponseListener<JSONObject> l) {
        // OAuth password-grant form posted to the base plus /oauth/token. It sits outside the /api
        // prefix, so no access token is required.
        return post(getServer(false) + "/oauth/token", l, "grant_type", "password", "username", userName,
                "password", password);
    }

    /** Trades the stored refresh token for a new access token. */
    public Request refreshTokenRequest(Response.ResponseListener<JSONObject> l) {
        // The refresh token is read from the app when the request is built, not when it is sent.
        // If none is stored, the field goes empty.
        return post(getServer(false) + "/oauth/token", l, "grant_type", "refresh_token",
                "refresh_token", ((CloudApplication) CloudApplication.getInstance()).getRefreshToken());
    }

    /** Ends the stored access token (logout): the server revokes it and the app forgets it. */
    public Request revokeTokenRequest(Response.ResponseListener<JSONObject> l) {
        CloudApplication app = (CloudApplication) CloudApplication.getInstance();
        // The current token is copied into the form here, before the lines below clear it.
        // Swapping the order would send an empty token field.
        Request request = post(getServer(false) + "/oauth/revoke", l, "token", app.getAuthToken());
        // The tokens are cleared as soon as the request is built, before it is queued or answered.
        // The app therefore forgets them even if the call is never sent or fails.
        app.setAuthToken(null);
        app.setRefreshToken(null);
        app.setExpiresIn(-1);
        return request;
    }

    public Request getOriginPwd(long uid, Response.ResponseListener<JSONObject> l) {
        // The long uid goes as its decimal text in the query of an open GET.
        return get(api(true, "/user/password"), l, "uid", uid);
    }

    /**
     * @param isAuth true for a login or registration code, false for a password change or a new
     *               mobile
     */
    public Request sendAuthCodeRequest(boolean isAuth, boolean newUser, String role, String mobile,
                                       Response.ResponseListener<JSONObject> l) {
        // The two flags go as the text "true" or "false", and a null role is sent as an empty
        // field.
        return post(api(true, "/authcode/send"), l, "auth", isAuth, "newUser", newUser, "role", role,
                "mobile", mobile);
    }

    public Request checkAuthCodeRequest(boolean newUser, String mobile, String code, Response.ResponseListener<JSONObject> l) {
        // An open POST, so a code can be checked before the user holds any token.
        return post(api(true, "/authcode/check"), l, "newUser", newUser, "mobile", mobile, "code", code);
    }

    /** Sets the password of the accounts of a mobile, proved by the auth code sent to it. */
    public Request resetPwd(String mobile, String code, String password, Response.ResponseListener<JSONObject> l) {
        // An open call: the auth code stands in for the old password, so no access token is
        // needed.
        return post(api(true, "/user/password/reset"), l, "mobile", mobile, "code", code, "password", password);
    }

    public Request actionUpdatePwd(String uid, String oldPassword, String newPassword, Response.ResponseListener<JSONObject> l) {
        // Unlike resetPwd, this needs the access token and proves the user by the old password
        // instead of a code.
        return post(api("/user/password/update"), l, "uid", uid, "oldPassword", oldPassword,
                "newPassword", newPassword);
    }

    // ---- users, children, classes, subjects

    public Request getUserInfo(boolean open, String userName, Response.ResponseListener<JSONObject> l) {
        // open picks the base plus /open/user/info before login, or the /api form with a token.
        // The query is the same either way.
        return get(api(open, "/user/info"), l, "userName", userName);
    }

    public Request getUserByMobile(String mobile, Response.ResponseListener<JSONObject> l) {
        // Open GET with the mobile as its only parameter.
        return get(api(true, "/user/mobile"), l, "mobile", mobile);
    }

    /** The sign is the caller's over parentID, ts and the app key. */
    public Request getChildrenRequest(String parentId, String sign, long ts, Response.ResponseListener<JSONObject> l) {
        // Query order is parentID, ts, sign, which the LinkedHashMap in params keeps.
        return get(api("/user/children"), l, "parentID", parentId, "ts", ts, "sign", sign);
    }

    /** @param children user names of the children, joined by commas */
    public Request addChildrenRequest(boolean open, String parentId, String children, Response.ResponseListener<JSONObject> l) {
        // open chooses the prefix as in getUserInfo. children is a single field, so any number of
        // children go in one request.
        return post(api(open, "/user/children/add"), l, "parentID", parentId, "children", children);
    }

    /**
     * Registers a new student (role 2) or parent (role 5) account when newUser, else binds the account
     * of the user name and password (a login answered with code 3); the reply is a login's.
     */
    public Request signInRequest(boolean newUser, String userName, int role, String mobile, String password,
                                 String nickName, String classId, String schoolId, String children, String subjects,
                                 Response.ResponseListener<JSONObject> l) {
        // newUser picks the path: true gives /open/user/register and false /open/user/bind. The
        // int role goes as text, for example 2 becomes "2", and null fields go empty.
        return post(api(true, newUser ? "/user/register" : "/user/bind"), l, "userName", userName, "role", role,
                "mobile", mobile, "password", password, "nickName", nickName, "classID", classId, "schoolID", schoolId,
                "children", children, "subjects", subjects);
    }

    public Request modifyUserInfo(String uid, String json, boolean byTeacher, Response.ResponseListener<JSONObject> l) {
        // The JSON text is the body, while uid and byTeacher ride in the query, byTeacher as
        // "true" or "false".
        return postJson(api("/user/modify"), json, l, "uid", uid, "byTeacher", byTeacher);
    }

    public Request userCheckIn(String uid, Response.ResponseListener<JSONObject> l) {
        // Form POST with the uid as its only field.
        return post(api("/user/checkin"), l, "uid", uid);
    }

    public Request queryBonusPoint(String uid, int orderType, String examId, String courseId,
                                   Response.ResponseListener<JSONObject> l) {
        // orderType is sent as its decimal text, and a null examId or courseId becomes an empty
        // field.
        return post(api("/user/bonus"), l, "uid", uid, "orderType", orderType, "examId", examId,
                "courseId", courseId);
    }

    /** A teacher (role 3) gets "classes", "classLimit" and "subjects"; the others their "class". */
    public Request getUserClasses(int role, String uid, Response.ResponseListener<JSONObject> l) {
        // role is sent as text, for example 3 becomes "3", beside the uid in the query.
        return get(api("/user/classes"), l, "role", role, "uid", uid);
    }

    public Request subjectsRequest(boolean open, String classId, String uid, Response.ResponseListener<JSONObject> l) {
        // open picks the prefix as in getUserInfo; a null classId or uid is sent empty.
        return get(api(open, "/subjects"), l, "classID", classId, "uid", uid);
    }

    public Request getClassList(String schoolId, String teacherId, int stage, int grade, String page, String pageSize,
                                Response.ResponseListener<JSONObject> l) {
        // page and pageSize are already text here, while stage and grade are ints turned into
        // text.
        return get(api("/class/list"), l, "schoolId", schoolId, "teacherId", teacherId, "stage", stage,
                "grade", grade, "page", page, "pageSize", pageSize);
    }

    public Request getClassInfo(boolean open, String classId, Response.ResponseListener<JSONObject> l) {
        // open picks the prefix as in getUserInfo.
        return get(api(open, "/class/info"), l, "classID", classId);
    }

    public Request getClassInfoDetail(String classId, Response.ResponseListener<JSONObject> l) {
        return get(api("/class/detail"), l, "classID", classId);
    }

    /** @param names names of the classes to create, joined by commas */
    public Request classPreCheck(String teacherId, String schoolId, String stage, String grade, String names,
                                 Response.ResponseListener<JSONObject> l) {
        // stage and grade are text here, unlike the ints of getClassList, but they go on the wire
        // the same way.
        return post(api("/class/precheck"), l, "teacherId", teacherId, "schoolId", schoolId, "stage", stage,
                "grade", grade, "names", names);
    }

    /** @param classIds ids of the classes, joined by commas */
    public Request joinClass(String classIds, String teacherId, String stage, String grade,
                             Response.ResponseListener<JSONObject> l) {
        // classIds is one field, so several classes are joined in a single request.
        return post(api("/class/join"), l, "classIds", classIds, "teacherId", teacherId, "stage", stage,
                "grade", grade);
    }

    public Request studentJoinClass(String classId, String uid, Response.ResponseListener<JSONObject> l) {
        // Form POST with the class id and the student's uid.
        return post(api("/class/student/join"), l, "classID", classId, "uid", uid);
    }

    /** @param json the teachers checked, {"ids":[...],...} */
    public Request checkTeacher(String uid, String json, Response.ResponseListener<JSONObject> l) {
        // The teacher list is the body, and only uid rides in the query.
        return postJson(api("/class/teacher/check"), json, l, "uid", uid);
    }

    public Request stopClassTeacher(String uid, String classId, String password, Response.ResponseListener<JSONObject> l) {
        // Each of the class actions from here through resetTeacherManger sends the caller's
        // password in the form, along with uid and classID.
        return post(api("/class/stop"), l, "uid", uid, "classID", classId, "password", password);
    }

    public Request quitClassTeacher(String uid, String classId, String password, Response.ResponseListener<JSONObject> l) {
        return post(api("/class/quit"), l, "uid", uid, "classID", classId, "password", password);
    }

    public Request alwaysDeleteClassData(String uid, String classId, String password, Response.ResponseListener<JSONObject> l) {
        // Same three fields as stopClassTeacher, at the delete path.
        return post(api("/class/delete"), l, "uid", uid, "classID", classId, "password", password);
    }

    public Request setSchoolSystem(String uid, String classId, String password, int type,
                                   Response.ResponseListener<JSONObject> l) {
        // type is sent as its decimal text after the password.
        return post(api("/class/system"), l, "uid", uid, "classID", classId, "password", password, "type", type);
    }

    public Request changeClassTeacher(String uid, String classId, String password, String teacherId,
                                      Response.ResponseListener<JSONObject> l) {
        // Same form as stopClassTeacher, plus a teacherId field.
        return post(api("/class/teacher/change"), l, "uid", uid, "classID", classId, "password", password,
                "teacherId", teacherId);
    }

    public Request resetTeacherManger(String uid, String classId, String password, String teacherId,
                                      Response.ResponseListener<JSONObject> l) {
        // Same fields as changeClassTeacher, at a different path.
        return post(api("/class/boss"), l, "uid", uid, "classID", classId, "password", password,
                "teacherId", teacherId);
    }

    /** @param json {"ids":[...]} of the teachers */
    public Request removeTeacher(String classId, String uid, String json, Response.ResponseListener<JSONObject> l) {
        // The ids go in the JSON body, while classID and uid go in the query.
        return postJson(api("/class/teacher/remove"), json, l, "classID", classId, "uid", uid);
    }

    /** @param json {"ids":[...]} of the students */
    public Request resetStudentPwd(String uid, String classId, String password, String json,
                                   Response.ResponseListener<JSONObject> l) {
        // Unlike removeStudent, this also carries the caller's password in the query, beside
        // classID and uid.
        return postJson(api("/class/student/password"), json, l, "uid", uid, "classID", classId,
                "password", password);
    }

    /** @param json {"ids":[...]} of the students */
    public Request removeStudent(String classId, String uid, String json, Response.ResponseListener<JSONObject> l) {
        // The ids go in the body; classID and uid go in the query, as in removeTeacher.
        return postJson(api("/class/student/remove"), json, l, "classID", classId, "uid", uid);
    }

    public Request getSingleSubjectAllTeacherList(String schoolId, String subject, Response.ResponseListener<JSONObject> l) {
        // Token GET with the school and subject in the query.
        return get(api("/school/teachers"), l, "schoolId", schoolId, "subject", subject);
    }

    public Request getProvinces(boolean open, Response.ResponseListener<JSONObject> l) {
        // No pairs are given, so the URL gets no query; open picks the prefix.
        return get(api(open, "/provinces"), l);
    }

    // ---- home, textbooks, questions, videos

    /** The sign is the caller's over uid, subject, classID, childID, p, ps, ts and the app key. */
    public Request getThreeHomeTrackList(String role, String uid, String sign, String classId, String childId,
                                         String subject, long page, long pageSize, long ts,
                                         Response.ResponseListener<JSONObject> l) {
        // Sent in the order role, uid, subject, classID, childID, p, ps, ts, sign, so the page
        // number and page size go as p and ps.
        return get(api("/home/track"), l, "role", role, "uid", uid, "subject", subject, "classID", classId,
                "childID", childId, "p", page, "ps", pageSize, "ts", ts, "sign", sign);
    }

    public Request getBookTree(int subject, Response.ResponseListener<JSONObject> l) {
        // subject is an int code here, sent as its decimal text.
        return get(api("/book/tree"), l, "subject", subject);
    }

    public Request getCategoryTree(String textbook, int subject, Response.ResponseListener<JSONObject> l) {
        // textbook and the int subject both go in the query.
        return get(api("/book/category"), l, "textbook", textbook, "subject", subject);
    }

    /** The self-study exercises of a textbook volume, each marked done where the user has a score. */
    public Request getSelfStudyExercises(long uid, String textbook, int subject, Response.ResponseListener<JSONObject> l) {
        // uid is a long here, sent as decimal text.
        return get(api("/selfstudy/exercises"), l, "uid", uid, "textbook", textbook, "subject", subject);
    }

    public Request getKnowledgeTree(int subject, Response.ResponseListener<JSONObject> l) {
        // Only the subject code is sent.
        return get(api("/knowledge/tree"), l, "subject", subject);
    }

    /**
     * @param k     node whose videos are listed
     * @param point resource point under it, or empty
     */
    public Request findVideos(String k, String point, int subject, long page, long pageSize,
                              Response.ResponseListener<JSONObject> l) {
        // An empty point is still sent as an empty value, not left out; page and pageSize go as
        // decimal text.
        return get(api("/video/list"), l, "k", k, "point", point, "subject", subject, "page", page,
                "pageSize", pageSize);
    }

    public Request getSingleQuestions(String qid, String difficulty, String type, String subject, long page,
                                      long pageSize, String uid, String parentCode, boolean isPoint, String level,
                                      String questionType, Response.ResponseListener<JSONObject> l) {
        // Every filter is sent even when null, as an empty value, and isPoint goes as "true" or
        // "false".
        return get(api("/question/single"), l, "qid", qid, "difficulty", difficulty, "type", type,
                "subject", subject, "page", page, "pageSize", pageSize, "uid", uid, "parentCode", parentCode,
                "isPoint", isPoint, "level", level, "questionType", questionType);
    }

    /** @param tree the chosen tree nodes with the page, as JSON */
    public Request findQuestions(String difficulty, String type, String tree, int subject, boolean withAnswer,
                                 String uid, Response.ResponseListener<JSONObject> l) {
        // A POST whose body is the tree JSON. The filters ride in the query, with withAnswer as
        // "true" or "false".
        return postJson(api("/question/find"), tree, l, "difficulty", difficulty, "type", type,
                "subject", subject, "withAnswer", withAnswer, "uid", uid);
    }

    public Request findQuestionDetail(String qid, String sid, String uid, String eid,
                                      Response.ResponseListener<JSONObject> l) {
        // A null sid or eid is sent as an empty value, not dropped.
        return get(api("/question/detail"), l, "qid", qid, "sid", sid, "uid", uid, "eid", eid);
    }

    public Request getSubjectCateList(String subject, Response.ResponseListener<JSONObject> l) {
        // Token GET with the subject as text.
        return get(api("/subject/cates"), l, "subject", subject);
    }

    /** The homework as a page, HTML. */
    public Request getPreviewData(String idx, String subject, String json, String uid,
                                  Response.ResponseListener<String> l) {
        // Posted as a form through TextRequest, so the listener gets the page text instead of
        // JSON. json here is a form field, not the body.
        return new TextRequest(api("/homework/preview"), params("idx", idx, "subject", subject, "json", json,
                "uid", uid), l);
    }

    // ---- homework and exercises

    public Request publishExercise(String teacherId, int subject, String name, String startTime, String dueTime,
                                   String classes, String json, Response.ResponseListener<JSONObject> l) {
        // A form POST: the question JSON goes as the json field, not as a body the way postJson
        // would send it.
        return post(api("/homework/publish"), l, "teacherId", teacherId, "subject", subject, "name", name,
                "startTime", startTime, "dueTime", dueTime, "classes", classes, "json", json);
    }

    public Request uploadMessageWork(String teacherId, int subject, String name, String time, String classes,
                                     String json, Response.ResponseListener<JSONObject> l) {
        // Same form as publishExercise, with a single time in place of the start and due times.
        return post(api("/message/publish"), l, "teacherId", teacherId, "subject", subject, "name", name,
                "time", time, "classes", classes, "json", json);
    }

    public Request getExerciseDetail(long uid, String exerciseId, Response.ResponseListener<JSONObject> l) {
        // uid is a long here, sent as decimal text.
        return get(api("/homework/exercise"), l, "uid", uid, "exerciseId", exerciseId);
    }

    /** The sign is the caller's over ts, userId and the app key. */
    public Request getQuestions(String assignmentId, String sign, long ts, String uid,
                                Response.ResponseListener<JSONObject> l) {
        // uid is sent under the name userId, the name that the sign covers.
        return get(api("/homework/questions"), l, "assignmentId", assignmentId, "userId", uid, "ts", ts,
                "sign", sign);
    }

    public Request commitHomework(String uid, String assignmentId, String json, Response.ResponseListener<JSONObject> l) {
        // The answers go in the json form field beside uid and assignmentId.
        return post(api("/homework/commit"), l, "uid", uid, "assignmentId", assignmentId, "json", json);
    }

    public Request getMessageDetail(String exerciseId, String uid, Response.ResponseListener<JSONObject> l) {
        // Token GET keyed by exerciseId and uid.
        return get(api("/message/detail"), l, "exerciseId", exerciseId, "uid", uid);
    }

    public Request correctMsgHomework(String uid, String exerciseId, String studentId, String score, String json,
                                      Response.ResponseListener<JSONObject> l) {
        // score is text and is sent exactly as given, beside the marks in json.
        return post(api("/message/correct"), l, "uid", uid, "exerciseId", exerciseId, "studentId", studentId,
                "score", score, "json", json);
    }

    /** @param type whether id names an assignment or an exercise */
    public Request remindAssignmentOrExercise(String type, String id, String uid, Response.ResponseListener<JSONObject> l) {
        // All three values go as form fields of a POST.
        return post(api("/homework/remind"), l, "type", type, "id", id, "uid", uid);
    }

    public Request updateHomeTime(String uid, String exerciseId, String json, Response.ResponseListener<JSONObject> l) {
        // Form POST with the JSON as a field, not as the body.
        return post(api("/homework/time"), l, "uid", uid, "exerciseId", exerciseId, "json", json);
    }

    /** @param operatorId the teacher who changes a student's status, or null for the student */
    public Request changeAssignmentStatus(String studentId, String exerciseId, int status, String operatorId,
                                          Response.ResponseListener<JSONObject> l) {
        // A null operatorId is sent as an empty field, not left out, and status goes as its
        // decimal text.
        return post(api("/homework/status"), l, "studentId", studentId, "exerciseId", exerciseId,
                "status", status, "operatorId", operatorId);
    }

    // ---- papers

    public Request getPapers(String uid, String subject, String grade, String area, String application,
                             String questionType, long page, long pageSize, Response.ResponseListener<JSONObject> l) {
        // page and pageSize are longs sent as decimal text, and null filters go empty.
        return get(api("/paper/list"), l, "uid", uid, "subject", subject, "grade", grade, "area", area,
                "application", application, "questionType", questionType, "page", page, "pageSize", pageSize);
    }

    public Request getPaperType(String subject, String grade, Response.ResponseListener<JSONObject> l) {
        // Token GET with subject and grade as text.
        return get(api("/paper/types"), l, "subject", subject, "grade", grade);
    }

    public Request getPapersDetail(String uid, String subject, String paperId, Response.ResponseListener<JSONObject> l) {
        // Token GET naming the paper by paperId.
        return get(api("/paper/detail"), l, "uid", uid, "subject", subject, "paperId", paperId);
    }

    public Request getPaperInfoBeforeAnswer(String exerciseId, String uid, Response.ResponseListener<JSONObject> l) {
        // Token GET keyed by exerciseId, like getPaperStructure below.
        return get(api("/paper/info"), l, "exerciseId", exerciseId, "uid", uid);
    }

    public Request getPaperStructure(String uid, String exerciseId, Response.ResponseListener<JSONObject> l) {
        // Same two values as getPaperInfoBeforeAnswer, in the opposite query order.
        return get(api("/paper/structure"), l, "uid", uid, "exerciseId", exerciseId);
    }

    public Request publishPaper(String teacherId, int subject, String name, String startTime, String dueTime,
                                String classes, String json, Response.ResponseListener<JSONObject> l) {
        // Same fields and form as publishExercise, at the paper path.
        return post(api("/paper/publish"), l, "teacherId", teacherId, "subject", subject, "name", name,
                "startTime", startTime, "dueTime", dueTime, "classes", classes, "json", json);
    }

    /** @param action "save" keeps the marks as a draft */
    public Request correctPaper(String uid, String exerciseId, String studentId, String json, String action,
                                Response.ResponseListener<JSONObject> l) {
        // action is sent exactly as given, after the marks in json.
        return post(api("/paper/correct"), l, "uid", uid, "exerciseId", exerciseId, "studentId", studentId,
                "json", json, "action", action);
    }

    public Request searchPaperKeywordRequest(String keyword, int page, int pageSize,
                                             Response.ResponseListener<JSONObject> l) {
        // keyword is encoded by withQuery, so it may hold spaces or non-ASCII text; the int page
        // numbers go as decimal text.
        return get(api("/paper/search"), l, "keyword", keyword, "page", page, "pageSize", pageSize);
    }

    public Request searchPaperCateRequest(String subject, String grade, String year, String term, String paperType,
                                          String area, int page, int pageSize, Response.ResponseListener<JSONObject> l) {
        // Every category filter is sent, an empty or null one as an empty value.
        return get(api("/paper/search/cate"), l, "subject", subject, "grade", grade, "year", year, "term", term,
                "paperType", paperType, "area", area, "page", page, "pageSize", pageSize);
    }

    public Request searchCompositionRequest(String keyword, String grade, String subject, String words, int page,
                                            int pageSize, Response.ResponseListener<JSONObject> l) {
        // As in searchPaperKeywordRequest, the keyword needs no escaping by the caller.
        return get(api("/composition/search"), l, "keyword", keyword, "grade", grade, "subject", subject,
                "words", words, "page", page, "pageSize", pageSize);
    }

    // ---- favourites

    public Request seekPaperIsCollection(String uid, String type, String paperId, Response.ResponseListener<JSONObject> l) {
        // A GET that only asks; add and delete below are POSTs with the same ids plus the subject.
        return get(api("/collection/check"), l, "uid", uid, "type", type, "paperId", paperId);
    }

    public Request addCollection(String uid, String type, String paperId, String subject,
                                 Response.ResponseListener<JSONObject> l) {
        // Form POST; the type keeps collections of different kinds apart.
        return post(api("/collection/add"), l, "uid", uid, "type", type, "paperId", paperId, "subject", subject);
    }

    public Request deleteCollection(String uid, String type, String paperId, String subject,
                                    Response.ResponseListener<JSONObject> l) {
        // Same four fields as addCollection, at the delete path.
        return post(api("/collection/delete"), l, "uid", uid, "type", type, "paperId", paperId, "subject", subject);
    }

    public Request getCollectionPapersList(String uid, String type, long page, long pageSize,
                                           Response.ResponseListener<JSONObject> l) {
        // page and pageSize are longs, sent as decimal text.
        return get(api("/collection/list"), l, "uid", uid, "type", type, "page", page, "pageSize", pageSize);
    }

    // ---- reports

    public Request getCompletionReport(String uid, String exerciseId, Response.ResponseListener<JSONObject> l) {
        // Token GET keyed by uid and exerciseId.
        return get(api("/report/completion"), l, "uid", uid, "exerciseId", exerciseId);
    }

    public Request getGeneralReport(String uid, String exerciseId, Response.ResponseListener<JSONObject> l) {
        // Same query as getCompletionReport, at the general path.
        return get(api("/report/general"), l, "uid", uid, "exerciseId", exerciseId);
    }

    public Request getSingleDetatilsReport(String uid, String questionId, Response.ResponseListener<JSONObject> l) {
        // Token GET keyed by uid and questionId.
        return get(api("/report/question"), l, "uid", uid, "questionId", questionId);
    }

    public Request getSingleAssignmentReport(String uid, String assignmentId, Response.ResponseListener<JSONObject> l) {
        // Token GET keyed by uid and assignmentId.
        return get(api("/report/assignment"), l, "uid", uid, "assignmentId", assignmentId);
    }

    public Request getStudentsPaperReport(String exerciseId, String uid, Response.ResponseListener<JSONObject> l) {
        // Sends exerciseId first, then uid.
        return get(api("/report/paper/students"), l, "exerciseId", exerciseId, "uid", uid);
    }

    public Request teacherToGetReports(String uid, Response.ResponseListener<JSONObject> l) {
        // Only the uid is sent.
        return get(api("/report/teacher"), l, "uid", uid);
    }

    public Request getStudentListReportDetail(String uid, String classId, String term, String subject, int page,
                                              int pageSize, boolean desc, Response.ResponseListener<JSONObject> l) {
        // desc goes as "true" or "false", and the int page values as decimal text.
        return get(api("/report/class/students"), l, "uid", uid, "classID", classId, "term", term,
                "subject", subject, "page", page, "pageSize", pageSize, "desc", desc);
    }

    public Request getAssignmentListReportDetail(String uid, String classId, String term, int page, int pageSize,
                                                 Response.ResponseListener<JSONObject> l) {
        // Same filters as the students list, apart from subject and desc.
        return get(api("/report/class/assignments"), l, "uid", uid, "classID", classId, "term", term,
                "page", page, "pageSize", pageSize);
    }

    public Request studentToGetAccessibleSubjects(String childId, Response.ResponseListener<JSONObject> l) {
        // Only childID is sent; the query carries no uid.
        return get(api("/report/student/subjects"), l, "childID", childId);
    }

    public Request studentToGetReportForSubject(String childId, String subject, Response.ResponseListener<JSONObject> l) {
        // childID and subject go in the query.
        return get(api("/report/student/subject"), l, "childID", childId, "subject", subject);
    }

    public Request studentToGetSubjectHistoryData(String childId, String subject, String count, String startTime,
                                                  String endTime, String term, Response.ResponseListener<JSONObject> l) {
        // count and the two times are text and are sent exactly as given, null ones as empty
        // values.
        return get(api("/report/student/history"), l, "childID", childId, "subject", subject, "count", count,
                "startTime", startTime, "endTime", endTime, "term", term);
    }

    // ---- lesson preparation

    public Request testGetSubjects(String uid, Response.ResponseListener<JSONObject> l) {
        // Only the uid is sent.
        return get(api("/prepare/subjects"), l, "uid", uid);
    }

    public Request getPrepareLessonList(long uid, String subject, long page, long pageSize, long startTime,
                                        long endTime, Response.ResponseListener<JSONObject> l) {
        // startTime and endTime are longs, sent as decimal text like uid and the page numbers.
        return get(api("/prepare/list"), l, "uid", uid, "subject", subject, "page", page, "pageSize", pageSize,
                "startTime", startTime, "endTime", endTime);
    }

    public Request publicPrepare(String teacherId, int subject, String name, String sectionCode, String json,
                                 Response.ResponseListener<JSONObject> l) {
        // Form POST with the lesson JSON as a field; the int subject goes as text.
        return post(api("/prepare/publish"), l, "teacherId", teacherId, "subject", subject, "name", name,
                "sectionCode", sectionCode, "json", json);
    }

    public Request getPrepareGeneralReport(String uid, String exerciseId, Response.ResponseListener<JSONObject> l) {
        // Token GET keyed by uid and exerciseId.
        return get(api("/prepare/report"), l, "uid", uid, "exerciseId", exerciseId);
    }

    public Request getPrepareSingleAssignmentReport(String assignmentId, String uid,
                                                    Response.ResponseListener<JSONObject> l) {
        // Sends assignmentId first, then uid.
        return get(api("/prepare/report/assignment"), l, "assignmentId", assignmentId, "uid", uid);
    }

    public Request getPrepareClassReport(String exerciseId, Response.ResponseListener<JSONObject> l) {
        // Only exerciseId is sent, with no uid.
        return get(api("/prepare/report/class"), l, "exerciseId", exerciseId);
    }

    // ---- evaluation

    public Request getLearnAbilityList(String type, Response.ResponseListener<JSONObject> l) {
        // Token GET with the type as its only parameter.
        return get(api("/evaluation/ability"), l, "type", type);
    }

    public Request saveAndSubmitEvaluation(String uid, String name, String age, String gender, String phone,
                                           String school, String grade, String gradeName, String results,
                                           Response.ResponseListener<JSONObject> l) {
        // A single form POST; all the answers travel together in the results field.
        return post(api("/evaluation/submit"), l, "uid", uid, "name", name, "age", age, "gender", gender,
                "phone", phone, "school", school, "grade", grade, "gradeName", gradeName, "results", results);
    }

    public Request getEvaluationReportList(String uid, long page, long pageSize, Response.ResponseListener<JSONObject> l) {
        // page and pageSize are longs, sent as decimal text.
        return get(api("/evaluation/reports"), l, "uid", uid, "page", page, "pageSize", pageSize);
    }

    public Request getEvaluationReportDetail(String id, Response.ResponseListener<JSONObject> l) {
        // Only the report id is sent.
        return get(api("/evaluation/report"), l, "id", id);
    }

    // ---- uploads

    /** A token for uploading one file to the bucket; the reply names the file key and the token. */
    public Request get7niuToken(String bucket, String fileName, String keepFileName, Response.ResponseListener<JSONObject> l) {
        // A GET that needs the access token; bucket, fileName and keepFileName go in the query.
        return get(api("/upload/token"), l, "bucket", bucket, "fileName", fileName, "keepFileName", keepFileName);
    }

    // ---- oral arithmetic and learning (their own user, token and mobile)

    public Request getZytUser(String userName, String nickName, Response.ResponseListener<JSONObject> l) {
        // The host user's names go in the query, and no separate token is sent for this call.
        return get(api("/zyt/user"), l, "userName", userName, "nickName", nickName);
    }

    public Request getClassesData(String zytUid, String token, String mobile, Response.ResponseListener<JSONObject> l) {
        // zytUid goes under the name uid, with this service's own token and mobile, in the URL of
        // a GET under /api.
        return get(api("/zyt/grades"), l, "uid", zytUid, "token", token, "mobile", mobile);
    }

    public Request getArithmeticData(String zytUid, String token, String mobile, String grade,
                                     Response.ResponseListener<JSONObject> l) {
        // Same three credentials as getClassesData, plus the grade.
        return get(api("/zyt/chapters"), l, "uid", zytUid, "token", token, "mobile", mobile, "grade", grade);
    }

    public Request getPassData(String zytUid, String token, String mobile, String chapterId,
                               Response.ResponseListener<JSONObject> l) {
        // Same credentials again, plus the chapterId.
        return get(api("/zyt/sections"), l, "uid", zytUid, "token", token, "mobile", mobile, "chapterId", chapterId);
    }

    public Request getQuestionData(String zytUid, String token, String mobile, String sectionId,
                                   Response.ResponseListener<JSONObject> l) {
        // Same credentials again, plus the sectionId.
        return get(api("/zyt/questions"), l, "uid", zytUid, "token", token, "mobile", mobile,
                "sectionId", sectionId);
    }

    public Request submitPassResult(String zytUid, String token, String mobile, String chapterId, String sectionId,
                                    String json, Response.ResponseListener<JSONObject> l) {
        // The only POST of this group: the credentials, both ids and the result json all go in the
        // form.
        return post(api("/zyt/result"), l, "uid", zytUid, "token", token, "mobile", mobile, "chapterId", chapterId,
                "sectionId", sectionId, "json", json);
    }
}
