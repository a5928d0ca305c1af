package com.zendeza.cloud.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's cloud server (the school homework service behind Requests), for runs and
 * tests on this machine: a small HTTP server on a loopback port that keeps schools, users,
 * classes, subjects and homeworks in memory, loaded from seed.json beside this class, and answers
 * each call from that data in the JSON shape the app reads (code, msg, root payload keys). Paths under
 * /api need an access token from /oauth/token in the X-TECHU-AUTH header, else 403; /open, /op
 * and /oauth are called before login. Each call is one handler registered by path (AccountCalls,
 * UserCalls, HomeworkCalls, FeedCalls, AssignCalls, PrepareCalls, EvaluationCalls, ReportCalls,
 * ClassCalls, UploadCalls, ZytCalls, PaperSearchCalls, StudyCalls, CompositionCalls,
 * CorrectionCalls).
 */
public class CloudServer {
    /** The parameters (query, form) and body of one call, and the user its token belongs to. */
    public static class Call {
        public final Map<String, String> params;
        public final String body;
        /** the body as sent (a file's bytes in a multipart form) */
        public final byte[] bytes;
        public final JSONObject user;

        Call(Map<String, String> params, byte[] bytes, JSONObject user) {
            this.params = params;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            this.user = user;
        }

        /** The parameter, or "" when it was not sent. */
        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /** Answers one path: a JSONObject is sent as JSON, a byte[] as a file, anything else as HTML text. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** An answer with an HTTP error status and an OAuth-style body (error, error_description). */
    public static class HttpError extends Exception {
        final int mStatus;
        final String mError;

        public HttpError(int status, String error, String description) {
            super(description);
            mStatus = status;
            mError = error;
        }
    }

    private static class Token {
        final long mUserId;
        final long mExpires;
        final String mRefresh;

        Token(long userId, long expires, String refresh) {
            mUserId = userId;
            mExpires = expires;
            mRefresh = refresh;
        }
    }

    private final HttpServer mHttp;
    private final Map<String, Handler> mHandlers = new HashMap<>();
    private final Map<String, Token> mTokens = new HashMap<>();
    /** refresh token → access token */
    private final Map<String, String> mRefreshTokens = new HashMap<>();

    /** All the seed data (seed.json with its parts), for the calls that keep their own lists. */
    final JSONObject data;
    final JSONObject settings;
    final Map<Long, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> classes = new LinkedHashMap<>();
    final Map<String, JSONObject> schools = new LinkedHashMap<>();
    final List<JSONObject> subjects = new ArrayList<>();
    final Map<String, JSONObject> homeworks = new LinkedHashMap<>();
    /** mobile → the last auth code sent to it */
    final Map<String, String> authCodes = new HashMap<>();
    /** key → the content of a file the server keeps (see UploadCalls) */
    final Map<String, byte[]> files = new HashMap<>();
    /** the practice service's accounts (see ZytCalls) */
    final ZytCalls zyt;

    public CloudServer(int port) throws IOException {
        try {
            JSONObject seed = seed("seed.json");
            // the seed's further parts (one file per area): their lists add to the seed's
            for (int i = 0; i < seed.getJSONArray("parts").length(); i++) {
                JSONObject part = seed(seed.getJSONArray("parts").getString(i));
                for (java.util.Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    for (JSONObject item : list(part.getJSONArray(key))) {
                        seed.append(key, item);
                    }
                }
            }
            data = seed;
            settings = seed.getJSONObject("settings");
            for (JSONObject user : list(seed.getJSONArray("users"))) {
                users.put(user.getLong("id"), user);
            }
            for (JSONObject clazz : list(seed.getJSONArray("classes"))) {
                classes.put(clazz.getString("id"), clazz);
            }
            for (JSONObject school : list(seed.getJSONArray("schools"))) {
                schools.put(school.getString("id"), school);
            }
            subjects.addAll(list(seed.getJSONArray("subjects")));
            for (JSONObject homework : list(seed.getJSONArray("homeworks"))) {
                homeworks.put(homework.getString("id"), homework);
                // a question given by its id alone has the text and key of the question bank's of that id
                for (JSONObject question : ReportCalls.questions(homework)) {
                    for (JSONObject banked : list(seed.optJSONArray("questions"))) {
                        if (!question.has("content") && banked.getString("ID").equals(question.getString("id"))) {
                            question.put("content", banked.getString("Content")).put("answer", banked.optString("answer"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad seed", e);
        }
        AccountCalls.register(this);
        UserCalls.register(this);
        HomeworkCalls.register(this);
        FeedCalls.register(this);
        AssignCalls.register(this);
        PrepareCalls.register(this);
        EvaluationCalls.register(this);
        ReportCalls.register(this);
        ClassCalls.register(this);
        UploadCalls.register(this);
        zyt = ZytCalls.register(this);
        PaperSearchCalls.register(this);
        StudyCalls.register(this);
        CompositionCalls.register(this);
        // last: it answers some calls of paths that parts before it register, and hands them the others
        CorrectionCalls.register(this);
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttp.createContext("/", this::serve);
        mHttp.start();
    }

    private static JSONObject seed(String name) throws IOException, JSONException {
        try (InputStream in = CloudServer.class.getResourceAsStream(name)) {
            return new JSONObject(readBody(in));
        }
    }

    /**
     * Starts the stand-in on the port of the server that the system property cloud.server names,
     * or on a free port, which it then sets as cloud.server (and cloud.upload, the files host
     * cloud.files and the self-study page cloud.study, where unset).
     */
    public static CloudServer start() throws IOException {
        String setting = System.getProperty("cloud.server");
        CloudServer server = new CloudServer(setting != null ? URI.create(setting).getPort() : 0);
        if (setting == null) {
            System.setProperty("cloud.server", server.url());
        }
        if (System.getProperty("cloud.upload") == null) {
            System.setProperty("cloud.upload", server.url() + "/upload");
        }
        if (System.getProperty("cloud.files") == null) {
            System.setProperty("cloud.files", server.url() + "/files/");
        }
        if (System.getProperty("cloud.study") == null) {
            System.setProperty("cloud.study", server.url() + "/app/page/selfstudy");
        }
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Cloud server stand-in at " + start().url());
    }

    public String url() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    /** The last auth code sent to the mobile (what its text message would carry), or null. */
    public String sentAuthCode(String mobile) {
        return authCodes.get(mobile);
    }

    /** The homework published last (the seed's last one before any). */
    public JSONObject lastHomework() {
        return new ArrayList<>(homeworks.values()).get(homeworks.size() - 1);
    }

    /** The class of an id as the stand-in holds it now, or null (what the calls changed). */
    public JSONObject classOf(String id) {
        return classes.get(id);
    }

    /** The user of an id or user name as the stand-in holds it now, or null. */
    public JSONObject user(String idOrName) {
        return findUser(idOrName);
    }

    /** The homework of the id as the server holds it now (with its students' assignments), or null. */
    public JSONObject homework(String id) {
        return homeworks.get(id);
    }

    public void stop() {
        mHttp.stop(0);
    }

    /** Registers the handler of a path; one ending in "/" takes the paths under it, the rest as parameter "path". */
    public void route(String path, Handler handler) {
        mHandlers.put(path, handler);
    }

    /** Registers a call that registration screens make under /open and logged-in ones under /api. */
    public void routeOpenAndApi(String path, Handler handler) {
        route("/open" + path, handler);
        route("/api" + path, handler);
    }

    /** The handler of a path so far, or null (a part that answers some calls of a path hands the others on to it). */
    Handler handler(String path) {
        return mHandlers.get(path);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        boolean json = true;
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler = mHandlers.get(path);
            String rest = null;
            for (Map.Entry<String, Handler> route : mHandlers.entrySet()) {
                if (handler == null && route.getKey().endsWith("/") && path.startsWith(route.getKey())) {
                    handler = route.getValue();
                    rest = path.substring(route.getKey().length());
                }
            }
            if (handler == null) {
                throw new HttpError(404, "not_found", "No call " + path);
            }
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readBytes(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            if (rest != null) {
                params.put("path", rest);
            }
            JSONObject user = null;
            if (path.startsWith("/api/")) {
                user = tokenUser(exchange.getRequestHeaders().getFirst("X-TECHU-AUTH"),
                        exchange.getRequestHeaders().getFirst("X-TECHU-USER"));
            }
            Object result = handler.handle(new Call(params, body, user));
            json = result instanceof JSONObject;
            answer = result;
        } catch (HttpError e) {
            status = e.mStatus;
            answer = error(e.mError, e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error("server_error", String.valueOf(e));
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream"
                : (json ? "application/json" : "text/html") + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String error, String description) {
        return "{\"error\":" + JSONObject.quote(error) + ",\"error_description\":" + JSONObject.quote(description) + "}";
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    // ---- tokens

    /** Issues an access token and a refresh token to the user; the OAuth-style token reply. */
    JSONObject issueToken(JSONObject user) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        long seconds = settings.getLong("tokenSeconds");
        mTokens.put(access, new Token(user.getLong("id"), System.currentTimeMillis() + seconds * 1000, refresh));
        mRefreshTokens.put(refresh, access);
        return new JSONObject().put("access_token", access).put("token_type", "bearer")
                .put("refresh_token", refresh).put("expires_in", seconds).put("scope", "read write")
                .put("user_id", String.valueOf(user.getLong("id")))
                .put("user_username", user.getString("userName"))
                .put("user_mobile", user.optString("mobile"));
    }

    /** Ends the access token that the refresh token was issued with and issues a new pair. */
    JSONObject refreshToken(String refresh) throws Exception {
        String access = mRefreshTokens.remove(refresh);
        if (access == null) {
            throw new HttpError(401, "invalid_grant", "Invalid refresh token");
        }
        return issueToken(users.get(mTokens.remove(access).mUserId));
    }

    void revokeToken(String access) {
        Token token = mTokens.remove(access);
        if (token != null) {
            mRefreshTokens.remove(token.mRefresh);
        }
    }

    /** The user of a valid "<type> <token>" header that belongs to the user id sent, else 403. */
    private JSONObject tokenUser(String auth, String userId) throws HttpError {
        Token token = auth == null ? null : mTokens.get(auth.substring(auth.lastIndexOf(' ') + 1));
        if (token == null || token.mExpires < System.currentTimeMillis()
                || (userId != null && !userId.isEmpty() && !userId.equals(String.valueOf(token.mUserId)))) {
            throw new HttpError(403, "invalid_token", "Access token is missing, expired or not this user's");
        }
        return users.get(token.mUserId);
    }

    // ---- data shared by the calls

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 1);
    }

    /** A call that did not succeed: code 0 and the message the app shows. */
    static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", msg);
    }

    /** The user of an id or of a user name. */
    JSONObject findUser(String idOrName) {
        for (JSONObject user : users.values()) {
            if (idOrName.equals(user.optString("userName")) || idOrName.equals(String.valueOf(user.optLong("id")))) {
                return user;
            }
        }
        return null;
    }

    List<JSONObject> usersOfMobile(String mobile) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject user : users.values()) {
            if (!mobile.isEmpty() && mobile.equals(user.optString("mobile"))) {
                list.add(user);
            }
        }
        return list;
    }

    /** The user's classes: a teacher's, a student's own, a parent's children's. */
    List<JSONObject> classesOf(JSONObject user) {
        List<JSONObject> list = new ArrayList<>();
        long id = user.optLong("id");
        for (JSONObject clazz : classes.values()) {
            boolean member = contains(clazz.optJSONArray("students"), id);
            for (JSONObject teacher : list(clazz.optJSONArray("teachers"))) {
                member |= teacher.optLong("teacherId") == id;
            }
            JSONArray children = user.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++) {
                member |= contains(clazz.optJSONArray("students"), children.optLong(i));
            }
            if (member) {
                list.add(clazz);
            }
        }
        return list;
    }

    static boolean contains(JSONArray array, long value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    JSONObject subjectOfCode(int code) {
        for (JSONObject subject : subjects) {
            if (subject.optInt("code") == code) {
                return subject;
            }
        }
        return null;
    }

    /** The user as the app reads it (the columns of its user table); no password. */
    JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject school = schools.get(user.optString("schoolId"));
        StringBuilder classIds = new StringBuilder();
        for (JSONObject clazz : classesOf(user)) {
            classIds.append(classIds.length() > 0 ? "," : "").append(clazz.getString("id"));
        }
        JSONArray children = user.optJSONArray("children");
        StringBuilder childIds = new StringBuilder();
        for (int i = 0; children != null && i < children.length(); i++) {
            childIds.append(i > 0 ? "," : "").append(children.getLong(i));
        }
        JSONObject json = new JSONObject().put("id", user.getLong("id")).put("roleID", user.getInt("role"))
                .put("userName", user.getString("userName")).put("userNickName", user.optString("userNickName"))
                .put("phoneNumber", user.optString("mobile")).put("gender", user.optString("gender"))
                .put("avatar", user.optString("avatar")).put("stage", user.optString("stage"))
                .put("grade", user.optInt("grade")).put("status", user.optInt("status"))
                .put("classID", classIds.toString()).put("children", childIds.toString()).put("keypadId", user.optString("keypadId"))
                .put("subject", user.has("subjects") ? user.getJSONArray("subjects").toString() : "");
        if (school != null) {
            json.put("schoolID", school.getString("id")).put("schoolName", school.getString("name"))
                    .put("province", school.optString("province"))
                    .put("city", school.optString("city")).put("district", school.optString("district"))
                    .put("areaCode", school.optString("areaCode"));
        }
        return json;
    }

    /** A class with its teachers, as the app's class lists read it. */
    JSONObject classJson(JSONObject clazz) throws JSONException {
        JSONObject school = schools.get(clazz.optString("schoolId"));
        JSONArray teachers = new JSONArray();
        for (JSONObject member : list(clazz.optJSONArray("teachers"))) {
            teachers.put(teacherJson(member, clazz));
        }
        return new JSONObject().put("id", clazz.getString("id")).put("name", clazz.getString("name"))
                .put("classNumber", clazz.optString("classNumber")).put("boss", clazz.optString("boss"))
                .put("studentSize", clazz.optJSONArray("students") == null ? 0 : clazz.getJSONArray("students").length())
                .put("schoolId", clazz.optString("schoolId")).put("school", school == null ? "" : school.getString("name"))
                .put("type", clazz.optInt("type")).put("status", clazz.optInt("status"))
                .put("stage", clazz.optInt("stage")).put("grade", clazz.optInt("grade")).put("teachers", teachers);
    }

    /** A teacher of a class: the member entry (teacherId, subject, isPass) with the user's names; the subject as its code. */
    JSONObject teacherJson(JSONObject member, JSONObject clazz) throws JSONException {
        JSONObject user = users.get(member.getLong("teacherId"));
        String id = String.valueOf(member.getLong("teacherId"));
        return new JSONObject().put("id", id).put("teacherId", id).put("name", user.getString("userName"))
                .put("nickName", user.optString("userNickName")).put("subject", clazz.optInt("stage") + member.optString("subject"))
                .put("isBoss", id.equals(clazz.optString("boss"))).put("isPass", member.optInt("isPass"))
                .put("phoneNumber", user.optString("mobile")).put("classCount", classesOf(user).size());
    }

    /** The password check: the plain password, or its digest as the login screen sends it. */
    static boolean passwordMatches(JSONObject user, String sent) {
        String password = user.optString("password");
        return !sent.isEmpty() && (sent.equals(password) || sent.equalsIgnoreCase(md5("cloud_homework-" + password)));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
