package com.zendeza.cloud.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): the homeworks published to classes (type 0
 * exercises and videos, 1 messages, 2 papers) as their screens open them. A student's assignment
 * of a homework has the id "<homework id>-<student id>"; its state (status; answers by question
 * id, each with its answer and seconds spent) is kept under the homework's "assignments" by
 * student id; a new one is not done (status 1).
 */
class HomeworkCalls {
    private final CloudServer mServer;

    private HomeworkCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        HomeworkCalls calls = new HomeworkCalls(server);
        server.route("/api/homework/exercise", calls::exerciseDetail);
        server.route("/api/homework/questions", calls::questions);
        server.route("/api/message/detail", calls::messageDetail);
        server.route("/api/paper/info", calls::paperInfo);
    }

    /** The homework of the id when the user (id or name) is in one of its classes, else null. */
    private JSONObject homeworkOf(String homeworkId, String uid) throws JSONException {
        JSONObject homework = mServer.homeworks.get(homeworkId);
        JSONObject user = mServer.findUser(uid);
        if (homework == null || user == null) {
            return null;
        }
        JSONArray classes = homework.getJSONArray("classes");
        for (JSONObject clazz : mServer.classesOf(user)) {
            for (int i = 0; i < classes.length(); i++) {
                if (clazz.optString("id").equals(classes.optString(i))) {
                    return homework;
                }
            }
        }
        return null;
    }

    /** The student's assignment of the homework: its state so far, or a new one. */
    static JSONObject assignment(JSONObject homework, String uid) throws JSONException {
        JSONObject assignments = homework.optJSONObject("assignments");
        JSONObject assignment = assignments == null ? null : assignments.optJSONObject(uid);
        return assignment != null ? assignment : new JSONObject().put("status", 1).put("answers", new JSONObject());
    }

    /** The assignment of a student to a homework: its id and status. */
    private Object exerciseDetail(CloudServer.Call call) throws JSONException {
        JSONObject homework = homeworkOf(call.param("exerciseId"), call.param("uid"));
        if (homework == null) {
            return CloudServer.fail("作业不存在");
        }
        return CloudServer.ok().put("aid", homework.getString("id") + "-" + call.param("uid"))
                .put("status", assignment(homework, call.param("uid")).getInt("status")).put("type", homework.getInt("type"));
    }

    /** An exercise homework as its student does it: questions ("1", with answers so far) and videos ("0"). */
    private Object questions(CloudServer.Call call) throws JSONException {
        String[] ids = call.param("assignmentId").split("-");
        JSONObject homework = ids.length == 2 && ids[1].equals(call.param("userId")) ? homeworkOf(ids[0], ids[1]) : null;
        if (homework == null) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject assignment = assignment(homework, ids[1]);
        JSONArray details = new JSONArray();
        int total = 0;
        int done = 0;
        for (JSONObject question : CloudServer.list(homework.optJSONArray("questions"))) {
            JSONObject answered = assignment.getJSONObject("answers").optJSONObject(question.getString("id"));
            String answer = answered == null ? "" : answered.optString("answer");
            done += answer.isEmpty() ? 0 : 1;
            total += question.getInt("score");
            details.put(new JSONObject().put("id", question.getString("id")).put("score", question.getInt("score"))
                    .put("answer", answer));
        }
        return CloudServer.ok().put("name", homework.getString("name"))
                .put("dueDate", String.valueOf(homework.getLong("dueDate"))).put("totalScore", String.valueOf(total))
                .put("status", assignment.getInt("status")).put("count", details.length()).put("doneCount", done)
                .put("1", details).put("0", homework.optJSONArray("videos") == null ? new JSONArray() : homework.getJSONArray("videos"));
    }

    /** A message homework: its text and media. */
    private Object messageDetail(CloudServer.Call call) throws JSONException {
        JSONObject homework = homeworkOf(call.param("exerciseId"), call.param("uid"));
        if (homework == null || homework.getInt("type") != 1) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject reply = CloudServer.ok().put("assignmentID", homework.getString("id") + "-" + call.param("uid"))
                .put("name", homework.getString("name")).put("startDate", homework.getLong("startDate"))
                .put("msgAbstract", homework.optString("msgAbstract")).put("usePen", homework.optBoolean("usePen"));
        for (String media : new String[] {"speeches", "images", "documents"}) {
            reply.put(media, homework.optJSONArray(media) == null ? new JSONArray() : homework.getJSONArray(media));
        }
        return reply;
    }

    /**
     * A paper before its student answers: the questions under their section codes (each with its
     * order as "id", the student's answer and time so far) and, under "10000", the paper's time
     * limit, section titles and each section's question ids.
     */
    private Object paperInfo(CloudServer.Call call) throws JSONException {
        JSONObject homework = homeworkOf(call.param("exerciseId"), call.param("uid"));
        if (homework == null || homework.getInt("type") != 2) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject assignment = assignment(homework, call.param("uid"));
        JSONObject reply = CloudServer.ok().put("name", homework.getString("name"));
        JSONArray titles = new JSONArray();
        JSONObject table = new JSONObject();
        int count = 0;
        for (JSONObject section : CloudServer.list(homework.getJSONArray("sections"))) {
            String code = String.valueOf(section.getInt("code"));
            JSONArray ids = new JSONArray();
            for (JSONObject question : CloudServer.list(section.getJSONArray("questions"))) {
                String id = question.getString("id");
                JSONObject answer = assignment.getJSONObject("answers").optJSONObject(id);
                reply.put(code, (reply.has(code) ? reply.getJSONArray(code) : new JSONArray())
                        .put(new JSONObject().put("questionID", id).put("id", String.valueOf(++count))
                                .put("score", question.getInt("score")).put("sectionCode", section.getInt("code"))
                                .put("seconds", answer == null ? 0 : answer.optInt("seconds"))
                                .put("answer", answer == null ? "" : answer.optString("answer"))));
                ids.put(new JSONObject().put("id", id));
            }
            titles.put(section.getString("title"));
            table.put(section.getString("title"), ids);
        }
        JSONObject exam = new JSONObject().put("id", homework.getString("id")).put("seconds", homework.getInt("seconds"))
                .put("groupTitleList", titles).put("questionTable", table);
        return reply.put("count", String.valueOf(count)).put("10000", new JSONArray().put(exam));
    }
}
