package com.zendeza.cloud.stubserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): the practice service's account of a user
 * (/api/zyt/user), which the oral arithmetic and paper search screens get before their calls: its
 * user id, a token and the user's phone. The later calls send them as uid, token and mobile.
 * Oral arithmetic (seed-zyt.json): grades, their chapters, each chapter's sections (levels) with
 * their questions' ids. The question page (at its own address) judges each answer and tells the
 * app only; a level's result sends the id of every question that the app loaded (PassDetailFragment's
 * createJson), not only those answered, so the stand-in's score, the share of the section's
 * questions sent, is 100 for a whole level; it is timed from the user's questions call. It keeps each user's last result
 * of a section: a chapter's score is its sections' mean, its done count the sections scored 60 or more.
 */
class ZytCalls {
    private final CloudServer mServer;
    /** practice user id → token */
    private final Map<String, String> mTokens = new HashMap<>();
    /** practice user id and section id → the user's last result of the section (score, seconds) */
    private final Map<String, JSONObject> mResults = new HashMap<>();
    /** practice user id and section id → when the user last got the section's questions */
    private final Map<String, Long> mStarts = new HashMap<>();

    private ZytCalls(CloudServer server) {
        mServer = server;
    }

    static ZytCalls register(CloudServer server) {
        ZytCalls calls = new ZytCalls(server);
        server.route("/api/zyt/user", calls::user);
        server.route("/api/zyt/grades", calls::grades);
        server.route("/api/zyt/chapters", calls::chapters);
        server.route("/api/zyt/sections", calls::sections);
        server.route("/api/zyt/questions", calls::questions);
        server.route("/api/zyt/result", calls::result);
        return calls;
    }

    /** The practice account of the logged-in user named (made on the first call). */
    private Object user(CloudServer.Call call) throws JSONException {
        if (!call.user.getString("userName").equals(call.param("userName"))) {
            return CloudServer.fail("用户不存在");
        }
        String uid = "zyt" + call.user.getLong("id");
        mTokens.putIfAbsent(uid, UUID.randomUUID().toString());
        return CloudServer.ok().put("userId", uid).put("token", mTokens.get(uid)).put("phone", call.user.optString("mobile"));
    }

    /** The user of a practice call's uid, token and mobile, or null when they don't match. */
    JSONObject caller(CloudServer.Call call) {
        String uid = call.param("uid");
        if (!call.param("token").equals(mTokens.get(uid)) || !uid.startsWith("zyt")) {
            return null;
        }
        JSONObject user = mServer.users.get(Long.parseLong(uid.substring(3)));
        return user != null && user.optString("mobile").equals(call.param("mobile")) ? user : null;
    }

    private List<JSONObject> seedList(String key) {
        return CloudServer.list(mServer.data.optJSONArray(key));
    }

    /** The seed items of the list whose field has the value. */
    private List<JSONObject> seedOf(String key, String field, String value) {
        List<JSONObject> items = seedList(key);
        items.removeIf(item -> !item.optString(field).equals(value));
        return items;
    }

    private Object grades(CloudServer.Call call) throws JSONException {
        if (caller(call) == null) {
            return CloudServer.fail("请重新登录");
        }
        return CloudServer.ok().put("grades", new JSONArray(seedList("zytGrades")));
    }

    /** The grade's chapters, each with the caller's score and done count of its sections. */
    private Object chapters(CloudServer.Call call) throws JSONException {
        if (caller(call) == null) {
            return CloudServer.fail("请重新登录");
        }
        JSONArray chapters = new JSONArray();
        for (JSONObject chapter : seedOf("zytChapters", "gradeId", call.param("grade"))) {
            int sum = 0;
            int done = 0;
            List<JSONObject> sections = seedOf("zytSections", "chapterId", chapter.getString("id"));
            for (JSONObject section : sections) {
                int score = result(call, section).getInt("score");
                sum += score;
                done += score >= 60 ? 1 : 0;
            }
            chapters.put(new JSONObject().put("id", chapter.getString("id")).put("name", chapter.getString("name"))
                    .put("score", sections.isEmpty() ? 0 : sum / sections.size()).put("doneCount", done).put("subCount", sections.size()));
        }
        return CloudServer.ok().put("chapters", chapters);
    }

    /** The chapter's sections with the caller's last score and seconds of each. */
    private Object sections(CloudServer.Call call) throws JSONException {
        if (caller(call) == null) {
            return CloudServer.fail("请重新登录");
        }
        JSONArray sections = new JSONArray();
        for (JSONObject section : seedOf("zytSections", "chapterId", call.param("chapterId"))) {
            JSONObject result = result(call, section);
            sections.put(new JSONObject().put("id", section.getString("id")).put("name", section.getString("name"))
                    .put("score", result.getInt("score")).put("seconds", result.getInt("seconds")));
        }
        return CloudServer.ok().put("sections", sections);
    }

    /** The caller's last result of the section, or a zero one. */
    private JSONObject result(CloudServer.Call call, JSONObject section) throws JSONException {
        JSONObject result = mResults.get(call.param("uid") + " " + section.getString("id"));
        return result != null ? result : new JSONObject().put("score", 0).put("seconds", 0);
    }

    /** The seed section of the id, or null. */
    private JSONObject section(String id) {
        List<JSONObject> sections = seedOf("zytSections", "id", id);
        return sections.isEmpty() ? null : sections.get(0);
    }

    /** The section's questions (the ids the question page shows them by); the level's time starts. */
    private Object questions(CloudServer.Call call) throws JSONException {
        JSONObject section = section(call.param("sectionId"));
        if (caller(call) == null || section == null) {
            return CloudServer.fail(section == null ? "关卡不存在" : "请重新登录");
        }
        JSONArray questions = new JSONArray();
        for (int i = 0; i < section.getJSONArray("questions").length(); i++) {
            questions.put(new JSONObject().put("tikuId", section.getJSONArray("questions").getString(i)));
        }
        mStarts.put(call.param("uid") + " " + section.getString("id"), System.currentTimeMillis());
        return CloudServer.ok().put("questions", questions);
    }

    /**
     * Scores and keeps a level's result: the share of the section's questions among the qids sent,
     * and the seconds since the user got its questions.
     */
    private Object result(CloudServer.Call call) throws JSONException {
        JSONObject section = section(call.param("sectionId"));
        if (caller(call) == null || section == null || !section.getString("chapterId").equals(call.param("chapterId"))) {
            return CloudServer.fail(caller(call) == null ? "请重新登录" : "关卡不存在");
        }
        String sent = new JSONObject(call.param("json")).getJSONArray("qids").toString();
        JSONArray questions = section.getJSONArray("questions");
        int answered = 0;
        for (int i = 0; i < questions.length(); i++) {
            answered += sent.contains(JSONObject.quote(questions.getString(i))) ? 1 : 0;
        }
        String key = call.param("uid") + " " + section.getString("id");
        Long start = mStarts.get(key);
        int seconds = start == null ? 0 : (int) ((System.currentTimeMillis() - start) / 1000);
        mResults.put(key, new JSONObject().put("score", answered * 100 / questions.length()).put("seconds", seconds));
        return CloudServer.ok().put("section", new JSONObject().put("id", section.getString("id"))
                .put("score", answered * 100 / questions.length()).put("answerSeconds", seconds));
    }
}
