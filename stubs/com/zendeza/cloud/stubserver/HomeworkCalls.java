package com.zendeza.cloud.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): the homeworks published to classes (type 0
 * exercises and videos, 1 messages, 2 papers) as their screens open them. A student's assignment
 * of a homework has the id "<homework id>-<student id>"; its state (status; answers by question
 * id, each with its answer and seconds spent) is kept under the homework's "assignments" by
 * student id; a new one is not done (status 1).
 * Answering and handing in (see the handlers below) go on from there: status 2 once begun, 3 when
 * handed in (with "finishTime", ms), 5 when corrected (or a paper of choices only handed in); a
 * paper's written question has its picture's url as answer (and "isCameraPic"); a message
 * answered with a picture keeps it as "answerJson" ({url, isCameraPic}). Students answer on the
 * stand-in's pages (homework-page.html), which send their answers to /app/page/answer.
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
        server.route("/app/page/exercise/do", calls::page);
        server.route("/app/page/exam/do", calls::page);
        server.route("/app/page/answer", calls::answer);
        server.route("/api/homework/commit", calls::commit);
        server.route("/api/homework/status", calls::status);
        for (JSONObject homework : server.homeworks.values()) {
            for (JSONObject video : CloudServer.list(homework.optJSONArray("videos"))) {
                server.route(video.optString("html"), call -> "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + video.optString("title") + "</title></head><body><video controls src=\"" + video.optString("video")
                        + "\" poster=\"" + video.optString("thumbnail") + "\"></video></body></html>");
            }
        }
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

    /** An exercise homework as its student (or the student's parent) sees it: questions ("1", with answers so far; none when it has none), videos ("0") and the score that its judged answers earned. */
    private Object questions(CloudServer.Call call) throws JSONException {
        String[] ids = call.param("assignmentId").split("-");
        JSONObject student = ids.length == 2 ? mServer.findUser(ids[1]) : null;
        JSONObject homework = student != null && mayAnswerFor(call.user, student) ? homeworkOf(ids[0], ids[1]) : null;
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
            total += CorrectionCalls.won(answered, question);
            details.put(new JSONObject().put("id", question.getString("id")).put("score", question.getInt("score"))
                    .put("answer", answer));
        }
        return CloudServer.ok().put("name", homework.getString("name"))
                .put("dueDate", String.valueOf(homework.getLong("dueDate"))).put("totalScore", String.valueOf(total))
                .put("status", assignment.getInt("status")).put("count", details.length()).put("doneCount", done)
                .put("1", details.length() > 0 ? details : null).put("0", absolute(homework.optJSONArray("videos"), "html", "video", "thumbnail"));
    }

    /** A message homework: its text and media. */
    private Object messageDetail(CloudServer.Call call) throws JSONException {
        JSONObject homework = homeworkOf(call.param("exerciseId"), call.param("uid"));
        if (homework == null || homework.getInt("type") != 1) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject reply = CloudServer.ok().put("assignmentID", homework.getString("id") + "-" + call.param("uid"))
                .put("name", homework.getString("name")).put("startDate", homework.getLong("startDate"))
                .put("msgAbstract", homework.optString("msgAbstract")).put("usePen", homework.optBoolean("usePen"))
                .put("answerJson", assignment(homework, call.param("uid")).optJSONObject("answerJson"));
        for (String media : new String[] {"speeches", "images"}) {
            reply.put(media, homework.optJSONArray(media) == null ? new JSONArray() : homework.getJSONArray(media));
        }
        return reply.put("documents", absolute(homework.optJSONArray("documents"), "originalUrl"));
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

    /** Copies of the items whose given fields, where they are paths on this server, become its full urls. */
    private JSONArray absolute(JSONArray items, String... fields) throws JSONException {
        JSONArray copies = new JSONArray();
        for (JSONObject item : CloudServer.list(items)) {
            JSONObject copy = new JSONObject(item.toString());
            for (String field : fields) {
                if (copy.optString(field).startsWith("/")) {
                    copy.put(field, mServer.url() + copy.getString(field));
                }
            }
            copies.put(copy);
        }
        return copies;
    }

    /** The homework and student of an assignment id ("<homework id>-<student id>") that is the user's, else null. */
    private JSONObject[] assignmentOf(String assignmentId, String uid) throws JSONException {
        String[] ids = assignmentId.split("-");
        JSONObject homework = ids.length == 2 && ids[1].equals(uid) ? homeworkOf(ids[0], uid) : null;
        return homework == null ? null : new JSONObject[] {homework, mServer.findUser(uid)};
    }

    /** The student's assignment, kept under the homework from now on. */
    private JSONObject kept(JSONObject homework, String uid) throws JSONException {
        if (!homework.has("assignments")) {
            homework.put("assignments", new JSONObject());
        }
        JSONObject assignment = assignment(homework, uid);
        homework.getJSONObject("assignments").put(uid, assignment);
        return assignment;
    }

    /** The questions of a homework in order: an exercise's, or a paper's with their order ("order") and section code ("code"). */
    private static List<JSONObject> questionsOf(JSONObject homework) throws JSONException {
        List<JSONObject> questions = new ArrayList<>();
        for (JSONObject section : CloudServer.list(homework.optJSONArray("sections"))) {
            for (JSONObject question : CloudServer.list(section.getJSONArray("questions"))) {
                questions.add(new JSONObject(question.toString()).put("code", section.getInt("code")));
            }
        }
        for (JSONObject question : CloudServer.list(homework.optJSONArray("questions"))) {
            questions.add(new JSONObject(question.toString()).put("code", 0));
        }
        for (int i = 0; i < questions.size(); i++) {
            questions.get(i).put("order", String.valueOf(i + 1));
        }
        return questions;
    }

    /**
     * The page a student answers on (homework-page.html): an exercise's questions (all at once), or
     * a paper's one at a time, from question qid of exam eid, or those of orders qids from idx.
     */
    private Object page(CloudServer.Call call) throws Exception {
        JSONObject[] found = assignmentOf(call.param("aid"), call.param("userId"));
        if (found == null) {
            throw new CloudServer.HttpError(404, "not_found", "No assignment " + call.param("aid"));
        }
        JSONObject answers = assignment(found[0], call.param("userId")).getJSONObject("answers");
        List<String> orders = call.param("qids").isEmpty() ? null : java.util.Arrays.asList(call.param("qids").split(","));
        JSONArray questions = new JSONArray();
        int index = 0;
        for (JSONObject question : questionsOf(found[0])) {
            if (orders == null || orders.contains(question.getString("order"))) {
                JSONObject answer = answers.optJSONObject(question.getString("id"));
                index = question.getString("id").equals(call.param("qid")) ? questions.length() : index;
                questions.put(question.put("choice", question.getInt("code") == 1 || question.getInt("code") == 3)
                        .put("answer", answer == null ? "" : answer.optString("answer")));
            }
        }
        boolean paper = found[0].getInt("type") == 2;
        JSONObject page = new JSONObject().put("aid", call.param("aid")).put("userId", call.param("userId"))
                .put("paper", paper).put("readOnly", "true".equals(call.param("readOnly"))).put("questions", questions)
                .put("index", call.param("eid").isEmpty() ? Math.max(0, Integer.parseInt("0" + call.param("idx"))) : index);
        try (java.io.InputStream in = HomeworkCalls.class.getResourceAsStream("homework-page.html")) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replace("##page##", page.toString());
        }
    }

    /**
     * What the page sends: the answers so far ("q.<question id>"); the assignment is then begun
     * (status 2), or handed in (3) when the page finishes an exercise with every question answered.
     */
    private Object answer(CloudServer.Call call) throws Exception {
        JSONObject[] found = assignmentOf(call.param("aid"), call.param("userId"));
        if (found == null) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject assignment = kept(found[0], call.param("userId"));
        if (assignment.getInt("status") >= 3) {
            return CloudServer.fail("作业已提交");
        }
        int done = 0;
        List<JSONObject> questions = questionsOf(found[0]);
        for (JSONObject question : questions) {
            String answer = call.param("q." + question.getString("id"));
            if (!answer.isEmpty()) {
                assignment.getJSONObject("answers").put(question.getString("id"), new JSONObject().put("answer", answer).put("seconds", 0));
            }
            done += assignment.getJSONObject("answers").has(question.getString("id")) ? 1 : 0;
        }
        boolean finished = "true".equals(call.param("finish")) && done == questions.size() && found[0].getInt("type") == 0;
        return CloudServer.ok().put("status", (finished ? handIn(found[0], assignment, 3) : assignment.put("status", 2)).getInt("status"));
    }

    /**
     * A student hands in (or a parent for the child): an exercise's videos seen ({"sections":[]}),
     * a message read ({}) or answered with a picture ({"url", "isCameraPic"}, kept as
     * "answerJson"), each handed in (status 3); or a paper's pictures
     * ({"sections":[{"code","questions":[{"id","qid","seconds","answer","isCameraPic"}]}]}), kept
     * as the answers of their questions until the paper's status is changed.
     */
    private Object commit(CloudServer.Call call) throws JSONException {
        JSONObject[] found = assignmentOf(call.param("assignmentId"), call.param("uid"));
        if (found == null || !mayAnswerFor(call.user, found[1])) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject json = new JSONObject(call.param("json").isEmpty() ? "{}" : call.param("json"));
        JSONObject assignment = kept(found[0], call.param("uid"));
        if (found[0].getInt("type") == 2) {
            for (JSONObject section : CloudServer.list(json.optJSONArray("sections"))) {
                for (JSONObject question : CloudServer.list(section.getJSONArray("questions"))) {
                    assignment.getJSONObject("answers").put(question.getString("id"), new JSONObject()
                            .put("answer", question.getString("answer")).put("seconds", question.optInt("seconds"))
                            .put("isCameraPic", question.optBoolean("isCameraPic")));
                }
            }
            return CloudServer.ok();
        }
        if (json.has("url")) {
            assignment.put("answerJson", json);
        }
        return CloudServer.ok().put("status", (assignment.getInt("status") < 3 ? handIn(found[0], assignment, 3) : assignment).getInt("status"));
    }

    /**
     * Changes a student's status of a homework: the student hands in a paper (3, or 5 when it has
     * only choice questions), or a teacher of it (operatorId) sets it.
     */
    private Object status(CloudServer.Call call) throws JSONException {
        JSONObject homework = homeworkOf(call.param("exerciseId"), call.param("studentId"));
        JSONObject student = mServer.findUser(call.param("studentId"));
        boolean teacher = !call.param("operatorId").isEmpty() && call.param("operatorId").equals(String.valueOf(call.user.getLong("id")))
                && homework != null && homeworkOf(homework.getString("id"), call.param("operatorId")) != null && call.user.getInt("role") == 3;
        int status = Integer.parseInt("0" + call.param("status"));
        if (homework == null || student == null || !(teacher || mayAnswerFor(call.user, student) && (status == 3 || status == 5))) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject assignment = kept(homework, call.param("studentId"));
        if (teacher) {
            assignment.put("status", status);
        } else {
            handIn(homework, assignment, status);
        }
        return CloudServer.ok();
    }

    /**
     * The assignment handed in now (its "finishTime"), with the status; each answer to a question
     * with a key that is marked when handed in (an exercise's, a choice's or a blank's) and not yet
     * judged is judged against the key ("right"), as the reports compare them.
     */
    private static JSONObject handIn(JSONObject homework, JSONObject assignment, int status) throws JSONException {
        for (JSONObject question : questionsOf(homework)) {
            JSONObject answer = assignment.getJSONObject("answers").optJSONObject(question.getString("id"));
            int code = question.getInt("code");
            if (answer != null && !answer.has("right") && !question.optString("answer").isEmpty() && (code == 0 || code == 1 || code == 3)) {
                answer.put("right", question.getString("answer").equals(answer.optString("answer")));
            }
        }
        return assignment.put("status", status).put("finishTime", System.currentTimeMillis());
    }

    /** Whether the user is the student or the student's parent. */
    private static boolean mayAnswerFor(JSONObject user, JSONObject student) throws JSONException {
        return user.getLong("id") == student.getLong("id") || CloudServer.contains(user.optJSONArray("children"), student.getLong("id"));
    }
}
