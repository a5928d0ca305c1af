package com.zendeza.cloud.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): a teacher following, reminding, correcting
 * and re-timing the homeworks given, and the reports of them, computed from the homeworks and each
 * student's assignment (see HomeworkCalls). An assignment's status is 1 not done, 2 begun, 3
 * handed in, 4 expired, 5 corrected; it may keep "finishTime" (ms, when handed in), "reminded",
 * the "score" won in all (text), a message's picture answer "answerJson" ({url}) and its
 * correction "correctJson". Each answer may keep "right", "isCameraPic", the "score" won of the
 * question's, and once marked "corrected" with the teacher's "imgUrl" and "comment". A question's
 * "eqid" is its place in the homework, from 1. Paths that start with "/" are on this server.
 * seed-correction.json adds assignments ({homework, student, ...}) and a pen message.
 */
class CorrectionCalls {
    private final CloudServer mServer;

    CorrectionCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) throws IOException {
        try {
            for (JSONObject seeded : CloudServer.list(server.data.optJSONArray("assignments"))) {
                JSONObject homework = server.homeworks.get((String) seeded.remove("homework"));
                if (!homework.has("assignments")) {
                    homework.put("assignments", new JSONObject());
                }
                homework.getJSONObject("assignments").put(String.valueOf(seeded.remove("student")), seeded);
            }
        } catch (JSONException e) {
            throw new IOException("Bad seed", e);
        }
        CorrectionCalls calls = new CorrectionCalls(server);
        server.route("/api/report/general", calls::generalReport);
        server.route("/api/report/completion", calls::completion);
        server.route("/api/report/assignment", calls::assignmentReport);
        server.route("/api/report/paper/students", calls::paperStudents);
        server.route("/api/paper/structure", calls::paperStructure);
        // a paper homework's paper here, other papers (a library's) by the call this one follows
        CloudServer.Handler papers = server.handler("/api/paper/detail");
        server.route("/api/paper/detail", call -> server.homework(call.param("paperId")) != null ? calls.paperDetail(call) : handOn(papers, call));
        server.route("/api/paper/correct", calls::correctPaper);
        server.route("/api/message/correct", calls::correctMessage);
        // a student hands in through the call this one follows (HomeworkCalls), a teacher finishes a correction here
        CloudServer.Handler handIn = server.handler("/api/homework/status");
        server.route("/api/homework/status", call -> call.param("operatorId").isEmpty() ? handOn(handIn, call) : calls.finishCorrection(call));
        server.route("/api/homework/remind", calls::remind);
        server.route("/api/homework/time", calls::changeTime);
        server.route("/app/page/report/assignment", calls::questionPage);
        server.route("/app/page/report/assignment/teacher", calls::classQuestionPage);
        // the same page answers (HomeworkCalls) and, read only, shows a paper's marked answers
        CloudServer.Handler answering = server.handler("/app/page/exam/do");
        server.route("/app/page/exam/do", call -> "true".equals(call.param("readOnly")) ? calls.examPage(call) : handOn(answering, call));
    }

    private static Object handOn(CloudServer.Handler handler, CloudServer.Call call) throws Exception {
        if (handler == null) {
            throw new CloudServer.HttpError(404, "not_found", "No such call");
        }
        return handler.handle(call);
    }

    // ---- the data

    /** The student's assignment of the homework, stored (a new one is not done). */
    private static JSONObject stored(JSONObject homework, long student) throws JSONException {
        if (!homework.has("assignments")) {
            homework.put("assignments", new JSONObject());
        }
        JSONObject assignments = homework.getJSONObject("assignments");
        if (!assignments.has(String.valueOf(student))) {
            assignments.put(String.valueOf(student), new JSONObject().put("status", 1).put("answers", new JSONObject()));
        }
        return assignments.getJSONObject(String.valueOf(student));
    }

    /** The homework of the id when the user gave it, else null. */
    private JSONObject taught(String homeworkId, JSONObject user) {
        JSONObject homework = mServer.homeworks.get(homeworkId);
        return homework != null && user != null && homework.optLong("teacherId") == user.optLong("id") ? homework : null;
    }

    /** The students of the homework's classes. */
    private List<JSONObject> students(JSONObject homework) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < homework.getJSONArray("classes").length(); i++) {
            JSONObject clazz = mServer.classes.get(homework.getJSONArray("classes").getString(i));
            for (int s = 0; clazz != null && s < clazz.getJSONArray("students").length(); s++) {
                JSONObject student = mServer.users.get(clazz.getJSONArray("students").getLong(s));
                if (!list.contains(student)) {
                    list.add(student);
                }
            }
        }
        return list;
    }

    /** The student of an assignment id ("<homework id>-<student id>") when given the homework, else null. */
    private JSONObject studentOf(JSONObject homework, String assignmentId) throws JSONException {
        String[] ids = assignmentId.split("-");
        for (JSONObject student : students(homework)) {
            if (ids.length == 2 && ids[1].equals(String.valueOf(student.getLong("id")))) {
                return student;
            }
        }
        return null;
    }

    /** Whether the user may see the student's homework: the student, a parent, or the teacher who gave it. */
    private static boolean mayView(JSONObject user, JSONObject homework, JSONObject student) {
        long id = user == null ? -1 : user.optLong("id");
        return student != null && (id == student.optLong("id") || CloudServer.contains(user.optJSONArray("children"), student.optLong("id"))
                || id == homework.optLong("teacherId"));
    }

    /** The homework's questions in order: an exercise's (section code 0) or each paper section's. */
    private static List<JSONObject> questions(JSONObject homework) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject question : CloudServer.list(homework.optJSONArray("questions"))) {
            list.add(new JSONObject(question.toString()).put("sectionCode", 0).put("eqid", String.valueOf(list.size() + 1)));
        }
        for (JSONObject section : CloudServer.list(homework.optJSONArray("sections"))) {
            for (JSONObject question : CloudServer.list(section.getJSONArray("questions"))) {
                list.add(new JSONObject(question.toString()).put("sectionCode", section.getInt("code"))
                        .put("section", section.getString("title")).put("eqid", String.valueOf(list.size() + 1)));
            }
        }
        return list;
    }

    /** Choice (1) and blank (3) sections are marked when handed in; the others by the teacher. */
    private static boolean objective(JSONObject question) {
        return question.optInt("sectionCode") == 1 || question.optInt("sectionCode") == 3;
    }

    private static boolean marked(JSONObject answer, JSONObject question) {
        return answer != null && (question.optInt("sectionCode") == 0 || objective(question) || answer.optBoolean("corrected"));
    }

    /** The points the answer won: its score, else all of the question's when it is right. */
    static int won(JSONObject answer, JSONObject question) {
        return answer == null ? 0 : answer.optInt("score", answer.optBoolean("right") ? question.optInt("score") : 0);
    }

    private static boolean right(JSONObject answer, JSONObject question) {
        return marked(answer, question) && answer.optBoolean("right", won(answer, question) == question.optInt("score"));
    }

    private static JSONObject answer(JSONObject assignment, JSONObject question) throws JSONException {
        return assignment.getJSONObject("answers").optJSONObject(question.getString("id"));
    }

    /** A picture's url as this server hands it out: a path here, or a file uploaded here (under the storage's name), in full. */
    private String picture(String url) {
        String key = url.substring(url.lastIndexOf('/') + 1);
        return url.startsWith("/") ? mServer.url() + url : mServer.files.containsKey(key) ? mServer.url() + "/files/" + key : url;
    }

    /** What an answer shows: the teacher's marked picture of it once there is one, else the answer. */
    private String shownAnswer(JSONObject answer) {
        return answer == null ? "" : picture(answer.optString("imgUrl").isEmpty() ? answer.optString("answer") : answer.optString("imgUrl"));
    }

    // ---- a homework's reports

    /** Each question of an exercise with the number of students who handed in a wrong answer, then its videos. */
    private Object generalReport(CloudServer.Call call) throws JSONException {
        JSONObject homework = taught(call.param("exerciseId"), call.user);
        if (homework == null) {
            return CloudServer.fail("作业不存在");
        }
        JSONArray list = new JSONArray();
        for (JSONObject question : questions(homework)) {
            int wrong = 0;
            for (JSONObject student : students(homework)) {
                JSONObject assignment = stored(homework, student.getLong("id"));
                wrong += assignment.getInt("status") >= 3 && !right(answer(assignment, question), question) ? 1 : 0;
            }
            list.put(new JSONObject().put("id", question.getString("id")).put("index", question.getString("eqid"))
                    .put("wrong", String.valueOf(wrong)).put("video", new JSONObject()));
        }
        // a video is listed with index -1 (no question), its links full urls
        for (JSONObject video : CloudServer.list(homework.optJSONArray("videos"))) {
            JSONObject copy = new JSONObject(video.toString());
            for (String link : new String[] {"video", "html", "thumbnail"}) {
                copy.put(link, picture(copy.optString(link)));
            }
            list.put(new JSONObject().put("id", video.optString("ID")).put("index", "-1").put("wrong", "0").put("video", copy));
        }
        return CloudServer.ok().put("questions", list);
    }

    /** The students who handed the homework in (status 3 or 5) and the others, with their answers. */
    private Object completion(CloudServer.Call call) throws JSONException {
        JSONObject homework = taught(call.param("exerciseId"), call.user);
        if (homework == null) {
            return CloudServer.fail("作业不存在");
        }
        JSONArray done = new JSONArray();
        JSONArray notDone = new JSONArray();
        for (JSONObject student : students(homework)) {
            JSONObject assignment = stored(homework, student.getLong("id"));
            int right = 0;
            for (JSONObject question : questions(homework)) {
                right += right(answer(assignment, question), question) ? 1 : 0;
            }
            JSONObject answerJson = new JSONObject(assignment.optString("answerJson", "{}"));
            if (answerJson.has("url")) {
                answerJson.put("url", picture(answerJson.getString("url")));
            }
            int status = assignment.getInt("status");
            JSONObject entity = new JSONObject().put("id", homework.getString("id") + "-" + student.getLong("id"))
                    .put("userID", String.valueOf(student.getLong("id"))).put("studentName", student.optString("userNickName"))
                    .put("status", String.valueOf(status)).put("answerJson", answerJson.toString()).put("rightCount", right)
                    .put("reminded", assignment.optBoolean("reminded"));
            if (assignment.has("finishTime")) {
                entity.put("lastUpdateTime", FeedCalls.date(assignment.getLong("finishTime")));
            }
            (status == 3 || status == 5 ? done : notDone).put(entity);
        }
        return CloudServer.ok().put("done", done).put("notDone", notDone);
    }

    /** One student's homework as its report shows it: status, times, counts and each question's mark. */
    private Object assignmentReport(CloudServer.Call call) throws JSONException {
        JSONObject homework = mServer.homeworks.get(call.param("assignmentId").split("-")[0]);
        JSONObject student = homework == null ? null : studentOf(homework, call.param("assignmentId"));
        if (!mayView(call.user, homework, student)) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject assignment = stored(homework, student.getLong("id"));
        JSONArray list = new JSONArray();
        int right = 0;
        int wrong = 0;
        for (JSONObject question : questions(homework)) {
            JSONObject answer = answer(assignment, question);
            right += right(answer, question) ? 1 : 0;
            wrong += right(answer, question) || (answer != null && !marked(answer, question)) ? 0 : 1;
            list.put(new JSONObject().put("id", question.getString("eqid")).put("questionId", question.getString("id"))
                    .put("index", Integer.parseInt(question.getString("eqid"))).put("corrected", marked(answer, question))
                    .put("score", won(answer, question)).put("points", question.getInt("score"))
                    .put("sectionCode", question.getInt("sectionCode"))
                    .put("seconds", answer == null ? 0 : answer.optInt("seconds"))
                    .put("isCameraPic", answer != null && answer.optBoolean("isCameraPic"))
                    .put("answer", shownAnswer(answer)));
        }
        // an exercise is marked as it is handed in, so it is then done
        int status = homework.getInt("type") == 0 && assignment.getInt("status") == 3 ? 5 : assignment.getInt("status");
        return CloudServer.ok().put("name", homework.getString("name")).put("status", status)
                .put("finishTime", assignment.optLong("finishTime")).put("dueTime", homework.getLong("dueDate"))
                .put("stuName", student.optString("userNickName")).put("rightCount", right).put("wrongCount", wrong)
                .put("quesCount", list.length()).put("examId", homework.getString("id"))
                .put("subjectCode", homework.optString("subject")).put("questions", list);
    }

    /**
     * A paper's students: handed in ("done"), corrected ("finished") and the others, each with the
     * answers and the marks so far, and the paper's questions with their sections.
     */
    private Object paperStudents(CloudServer.Call call) throws JSONException {
        JSONObject homework = taught(call.param("exerciseId"), call.user);
        if (homework == null || homework.getInt("type") != 2) {
            return CloudServer.fail("作业不存在");
        }
        List<JSONObject> questions = questions(homework);
        JSONObject reply = CloudServer.ok().put("name", homework.getString("name")).put("subjectCode", homework.optString("subject"))
                .put("startDate", homework.getLong("startDate")).put("dueDate", homework.getLong("dueDate"))
                .put("done", new JSONArray()).put("finished", new JSONArray()).put("notDone", new JSONArray());
        for (JSONObject student : students(homework)) {
            JSONObject assignment = stored(homework, student.getLong("id"));
            JSONArray answers = new JSONArray();
            JSONArray corrects = new JSONArray();
            for (JSONObject question : questions) {
                JSONObject answer = answer(assignment, question);
                if (answer != null) {
                    answers.put(new JSONObject().put("answer", answer.optString("answer")).put("qid", question.getString("id"))
                            .put("eqid", question.getString("eqid")));
                }
                if (marked(answer, question)) {
                    corrects.put(new JSONObject().put("score", won(answer, question)).put("comment", answer.optString("comment"))
                            .put("qid", question.getString("id")).put("eqid", question.getString("eqid")));
                }
            }
            int status = assignment.getInt("status");
            reply.getJSONArray(status == 3 ? "done" : status == 5 ? "finished" : "notDone").put(new JSONObject()
                    .put("id", homework.getString("id") + "-" + student.getLong("id")).put("exerciseID", homework.getString("id"))
                    .put("userID", String.valueOf(student.getLong("id"))).put("studentName", student.optString("userNickName"))
                    .put("status", status).put("reminded", assignment.optBoolean("reminded"))
                    .put("answerJson", new JSONObject().put("count", answers.length()).put("answers", answers))
                    .put("scoreJson", new JSONObject().put("count", corrects.length()).put("corrects", corrects)));
        }
        JSONArray list = new JSONArray();
        for (JSONObject question : questions) {
            list.put(new JSONObject().put("id", question.getString("eqid")).put("questionID", question.getString("id"))
                    .put("exerciseID", homework.getString("id")).put("score", question.getInt("score"))
                    .put("sectionCode", question.getInt("sectionCode")).put("sectionName", question.getString("section")));
        }
        return reply.put("questions", list);
    }

    /** A paper's sections: their titles in order and each one's question ids, as the paper screens read them. */
    private static JSONObject paper(JSONObject homework) throws JSONException {
        JSONArray titles = new JSONArray();
        JSONObject table = new JSONObject();
        for (JSONObject section : CloudServer.list(homework.getJSONArray("sections"))) {
            JSONArray ids = new JSONArray();
            for (JSONObject question : CloudServer.list(section.getJSONArray("questions"))) {
                ids.put(new JSONObject().put("id", question.getString("id")));
            }
            titles.put(section.getString("title"));
            table.put(section.getString("title"), ids);
        }
        return new JSONObject().put("id", homework.getString("id")).put("seconds", homework.optInt("seconds"))
                .put("groupTitleList", titles).put("questionTable", table);
    }

    /** A paper the teacher gave: its dates, questions and sections (under "10000"). */
    private Object paperStructure(CloudServer.Call call) throws JSONException {
        JSONObject homework = taught(call.param("exerciseId"), call.user);
        if (homework == null || homework.getInt("type") != 2) {
            return CloudServer.fail("作业不存在");
        }
        JSONArray list = new JSONArray();
        for (JSONObject question : questions(homework)) {
            list.put(new JSONObject().put("id", question.getString("eqid")).put("questionId", question.getString("id"))
                    .put("index", Integer.parseInt(question.getString("eqid"))).put("points", question.getInt("score"))
                    .put("sectionCode", question.getInt("sectionCode")));
        }
        return CloudServer.ok().put("name", homework.getString("name")).put("startDate", homework.getLong("startDate"))
                .put("dueDate", homework.getLong("dueDate")).put("questions", list).put("10000", new JSONArray().put(paper(homework)));
    }

    /** The sections of a paper homework of the user's classes. */
    private Object paperDetail(CloudServer.Call call) throws JSONException {
        JSONObject homework = mServer.homeworks.get(call.param("paperId"));
        if (homework == null || homework.getInt("type") != 2 || !mServer.classesOf(call.user).contains(mServer.classes.get(homework.getJSONArray("classes").getString(0)))) {
            return CloudServer.fail("试卷不存在");
        }
        return CloudServer.ok().put("detail", paper(homework));
    }

    // ---- what the teacher changes

    /** Marks a handed-in paper: each correction's score, image and comment go to the answer. */
    private Object correctPaper(CloudServer.Call call) throws JSONException {
        JSONObject homework = taught(call.param("exerciseId"), call.user);
        JSONObject student = homework == null ? null : studentOf(homework, homework.getString("id") + "-" + call.param("studentId"));
        if (student == null || homework.getInt("type") != 2) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject assignment = stored(homework, student.getLong("id"));
        if (assignment.getInt("status") != 3) {
            return CloudServer.fail("作业没有提交");
        }
        for (JSONObject correct : CloudServer.list(new JSONObject(call.param("json")).getJSONArray("corrects"))) {
            JSONObject answers = assignment.getJSONObject("answers");
            if (!answers.has(correct.getString("qid"))) {
                answers.put(correct.getString("qid"), new JSONObject().put("answer", ""));
            }
            answers.getJSONObject(correct.getString("qid")).put("score", correct.getInt("score")).put("corrected", true)
                    .put("imgUrl", correct.optString("imgUrl")).put("comment", correct.optString("comment"));
        }
        return CloudServer.ok();
    }

    /** Keeps the teacher's corrected image of a handed-in pen message; the assignment is then corrected. */
    private Object correctMessage(CloudServer.Call call) throws JSONException {
        JSONObject homework = taught(call.param("exerciseId"), call.user);
        JSONObject student = homework == null ? null : studentOf(homework, homework.getString("id") + "-" + call.param("studentId"));
        if (student == null || homework.getInt("type") != 1) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject assignment = stored(homework, student.getLong("id"));
        if (assignment.getInt("status") != 3) {
            return CloudServer.fail("作业没有提交");
        }
        assignment.put("correctJson", new JSONObject(call.param("json"))).put("score", call.param("score")).put("status", 5);
        return CloudServer.ok();
    }

    /** The teacher who gave a handed-in paper finishes correcting it (status 5); the score won in all is kept. */
    private Object finishCorrection(CloudServer.Call call) throws JSONException {
        JSONObject homework = taught(call.param("exerciseId"), call.user);
        JSONObject student = homework == null ? null : studentOf(homework, homework.getString("id") + "-" + call.param("studentId"));
        if (student == null) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject assignment = stored(homework, student.getLong("id"));
        if (!"5".equals(call.param("status")) || assignment.getInt("status") != 3) {
            return CloudServer.fail("作业没有提交");
        }
        int score = 0;
        for (JSONObject question : questions(homework)) {
            score += won(answer(assignment, question), question);
        }
        assignment.put("status", 5).put("score", String.valueOf(score));
        return CloudServer.ok();
    }

    /** Reminds the students not done: all of a homework (type 1) or one assignment (type 2). */
    private Object remind(CloudServer.Call call) throws JSONException {
        boolean all = "1".equals(call.param("type"));
        JSONObject homework = taught(all ? call.param("id") : call.param("id").split("-")[0], call.user);
        if (homework == null) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject one = all ? null : studentOf(homework, call.param("id"));
        if (!all && one == null) {
            return CloudServer.fail("作业不存在");
        }
        for (JSONObject student : all ? students(homework) : java.util.Collections.singletonList(one)) {
            JSONObject assignment = stored(homework, student.getLong("id"));
            if (assignment.getInt("status") < 3) {
                assignment.put("reminded", true);
            }
        }
        return CloudServer.ok();
    }

    /** Moves a homework's start or due time (json {startDate} or {dueDate}); the due time stays after the start. */
    private Object changeTime(CloudServer.Call call) throws JSONException {
        JSONObject homework = taught(call.param("exerciseId"), call.user);
        if (homework == null) {
            return CloudServer.fail("作业不存在");
        }
        JSONObject json = new JSONObject(call.param("json"));
        long start = json.optLong("startDate", homework.getLong("startDate"));
        long due = json.optLong("dueDate", homework.getLong("dueDate"));
        if (due <= start) {
            return CloudServer.fail("截止时间要晚于开始时间");
        }
        homework.put("startDate", start).put("dueDate", due);
        return CloudServer.ok();
    }

    // ---- the pages of one question

    private static String html(String title, CharSequence body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body>" + body
                + "<p><button onclick=\"cloudApp.goBack()\">返回</button></p></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The answer as a page shows it: a picture (the marked one once there is one), else the text. */
    String shown(JSONObject answer) {
        String text = shownAnswer(answer);
        return text.isEmpty() ? "未作答" : text.startsWith("http") ? "<img style=\"width:100%\" src=\"" + escape(text) + "\">" : escape(text);
    }

    /** The mark as a page shows it: right or wrong for an exercise, else the score won of the question's. */
    private static String mark(JSONObject answer, JSONObject question) {
        if (!marked(answer, question)) {
            return answer == null ? "" : "待批改";
        }
        return question.optInt("sectionCode") == 0 ? (right(answer, question) ? "正确" : "错误")
                : won(answer, question) + "/" + question.optInt("score") + "分";
    }

    private static JSONObject at(List<JSONObject> questions, String index) {
        for (JSONObject question : questions) {
            if (question.optString("eqid").equals(index)) {
                return question;
            }
        }
        return null;
    }

    /** A student's question (the idx-th of the assignment aid): the answer (as marked), its mark and the time. */
    private Object questionPage(CloudServer.Call call) throws JSONException {
        JSONObject homework = mServer.homeworks.get(call.param("aid").split("-")[0]);
        JSONObject student = homework == null ? null : studentOf(homework, call.param("aid"));
        JSONObject question = student == null ? null : at(questions(homework), call.param("idx"));
        if (question == null || !mayView(mServer.findUser(call.param("userId")), homework, student)) {
            return html("没有这道题", "<p>没有这道题</p>");
        }
        JSONObject answer = answer(stored(homework, student.getLong("id")), question);
        StringBuilder body = new StringBuilder("<h3>").append(escape(homework.getString("name"))).append(" 第")
                .append(call.param("idx")).append("题</h3><p>答案：").append(shown(answer)).append("</p><p>")
                .append(mark(answer, question)).append("</p><p>用时：").append(answer == null ? 0 : answer.optInt("seconds")).append("秒</p>");
        return html(homework.getString("name"), body);
    }

    /** The idx-th question of a homework (eid) across the class: how many got it right, and each student's answer. */
    private Object classQuestionPage(CloudServer.Call call) throws JSONException {
        JSONObject homework = taught(call.param("eid"), mServer.findUser(call.param("userId")));
        JSONObject question = homework == null ? null : at(questions(homework), call.param("idx"));
        if (question == null) {
            return html("没有这道题", "<p>没有这道题</p>");
        }
        int right = 0;
        int handedIn = 0;
        StringBuilder rows = new StringBuilder();
        for (JSONObject student : students(homework)) {
            JSONObject assignment = stored(homework, student.getLong("id"));
            if (assignment.getInt("status") >= 3) {
                JSONObject answer = answer(assignment, question);
                handedIn++;
                right += right(answer, question) ? 1 : 0;
                rows.append("<tr><td>").append(escape(student.optString("userNickName"))).append("</td><td>").append(shown(answer))
                        .append("</td><td>").append(mark(answer, question)).append("</td></tr>");
            }
        }
        return html(homework.getString("name"), "<h3>" + escape(homework.getString("name")) + " 第" + call.param("idx") + "题</h3><p>"
                + handedIn + "人提交，" + right + "人答对</p><table>" + rows + "</table>");
    }

    /**
     * A paper's question (qid) of one student's assignment (aid), to answer or correct: the answer
     * and its mark, and buttons to the question before and after. It tells the app the question
     * shown (cloudApp.getQueCard: qid, sectionCode, isNext 0, or 1/2 going back/on).
     */
    private Object examPage(CloudServer.Call call) throws JSONException {
        JSONObject homework = mServer.homeworks.get(call.param("aid").split("-")[0]);
        JSONObject student = homework == null ? null : studentOf(homework, call.param("aid"));
        if (!mayView(mServer.findUser(call.param("userId")), homework, student)) {
            return html("没有这份试卷", "<p>没有这份试卷</p>");
        }
        List<JSONObject> questions = questions(homework);
        int at = 0;
        for (int i = 0; i < questions.size(); i++) {
            at = questions.get(i).getString("id").equals(call.param("qid")) ? i : at;
        }
        JSONObject question = questions.get(at);
        JSONObject answer = answer(stored(homework, student.getLong("id")), question);
        StringBuilder body = new StringBuilder("<script>function card(qid, code, next) {cloudApp.getQueCard(JSON.stringify({qid: qid, sectionCode: code, isNext: next}));}")
                .append("function go(qid, code, next) {card(qid, code, next); location.href = location.href.replace(/qid=[^&]*/, 'qid=' + qid);}</script>")
                .append("<h3>").append(escape(question.optString("section"))).append(" 第").append(question.getString("eqid"))
                .append("题（").append(question.getInt("score")).append("分）</h3><p>").append(shown(answer)).append("</p><p>")
                .append(mark(answer, question)).append("</p>");
        for (int step : new int[] {-1, 1}) {
            if (at + step >= 0 && at + step < questions.size()) {
                JSONObject next = questions.get(at + step);
                body.append("<button onclick=\"go('").append(next.getString("id")).append("', ").append(next.getInt("sectionCode"))
                        .append(", ").append(step < 0 ? 1 : 2).append(")\">").append(step < 0 ? "上一题" : "下一题").append("</button>");
            }
        }
        body.append("<script>card('").append(question.getString("id")).append("', ").append(question.getInt("sectionCode")).append(", 0);</script>");
        return html(homework.getString("name"), body);
    }
}
