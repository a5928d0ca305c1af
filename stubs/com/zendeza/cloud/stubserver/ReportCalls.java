package com.zendeza.cloud.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): the term reports of classes and students,
 * computed from the homeworks and their students' assignments (HomeworkCalls), and the report
 * pages the app shows in a WebView (a student's wrong questions, the class's answers to one
 * question). A homework's term is its "term", else the term its startDate falls in: "<year>01"
 * the spring term (February to July), "<year>02" the autumn term (August to January). An
 * assignment counts from status 3 (submitted) on; an answer is right as its "right" says, else
 * when its score is the question's full score, else when it is the question's key ("answer").
 */
class ReportCalls {
    private final CloudServer mServer;

    private ReportCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        ReportCalls calls = new ReportCalls(server);
        server.route("/api/report/class/students", calls::classStudents);
        server.route("/api/report/class/assignments", calls::classAssignments);
        server.route("/api/report/student/subject", calls::studentTerms);
        server.route("/api/report/student/history", calls::studentHistory);
        server.route("/app/page/wrongNote", calls::wrongNotePage);
        server.route("/app/page/report/question/teacher", calls::questionPage);
    }

    static String term(JSONObject homework) {
        if (homework.has("term")) {
            return homework.optString("term");
        }
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(homework.optLong("startDate"));
        int month = date.get(Calendar.MONTH);
        int year = date.get(Calendar.YEAR) - (month == Calendar.JANUARY ? 1 : 0);
        return year + (month >= Calendar.FEBRUARY && month <= Calendar.JULY ? "01" : "02");
    }

    static String termName(String term) {
        return term.length() < 6 ? term : term.substring(0, 4) + (term.endsWith("01") ? "年春季学期" : "年秋季学期");
    }

    /** The questions of a homework: its own, or its sections' (a paper's). */
    static List<JSONObject> questions(JSONObject homework) {
        List<JSONObject> list = CloudServer.list(homework.optJSONArray("questions"));
        for (JSONObject section : CloudServer.list(homework.optJSONArray("sections"))) {
            list.addAll(CloudServer.list(section.optJSONArray("questions")));
        }
        return list;
    }

    /** The student's assignment of the homework once it is submitted, else null. */
    private static JSONObject done(JSONObject homework, long studentId) {
        JSONObject assignments = homework.optJSONObject("assignments");
        JSONObject assignment = assignments == null ? null : assignments.optJSONObject(String.valueOf(studentId));
        return assignment != null && assignment.optInt("status") >= 3 ? assignment : null;
    }

    private static JSONObject answer(JSONObject assignment, JSONObject question) {
        JSONObject answers = assignment.optJSONObject("answers");
        return answers == null ? null : answers.optJSONObject(question.optString("id"));
    }

    private static boolean right(JSONObject question, JSONObject answer) {
        return answer != null && (answer.has("right") ? answer.optBoolean("right")
                : answer.has("score") ? answer.optInt("score") >= question.optInt("score")
                : !question.optString("answer").isEmpty() && question.optString("answer").equals(answer.optString("answer")));
    }

    /** Sums over submitted assignments: their count, scores, seconds, questions and wrong answers. */
    private static class Totals {
        int done;
        int score;
        int seconds;
        int questions;
        int wrong;

        void add(JSONObject homework, JSONObject assignment) {
            done++;
            for (JSONObject question : questions(homework)) {
                JSONObject answer = answer(assignment, question);
                boolean right = right(question, answer);
                questions++;
                wrong += right ? 0 : 1;
                score += answer != null && answer.has("score") ? answer.optInt("score") : right ? question.optInt("score") : 0;
                seconds += answer == null ? 0 : answer.optInt("seconds");
            }
        }

        double average(int sum) {
            return done == 0 ? 0 : (double) sum / done;
        }
    }

    /** The homeworks given to the class ("" any) in the subject ("" any) and term ("" any), newest first. */
    private List<JSONObject> homeworks(Collection<JSONObject> classes, String subject, String term) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject homework : mServer.homeworks.values()) {
            boolean given = false;
            for (JSONObject clazz : classes) {
                given |= CloudServer.contains(homework.optJSONArray("classes"), clazz.optLong("id"));
            }
            if (given && (subject.isEmpty() || subject.equals(homework.optString("subject")))
                    && (term.isEmpty() || term.equals(term(homework)))) {
                list.add(homework);
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("startDate"), a.optLong("startDate")));
        return list;
    }

    private static JSONArray page(List<JSONObject> list, CloudServer.Call call) {
        int size = call.param("pageSize").isEmpty() ? list.size() : Integer.parseInt(call.param("pageSize"));
        int from = Math.min(list.size(), (call.param("page").isEmpty() ? 0 : Integer.parseInt(call.param("page"))) * size);
        return new JSONArray(list.subList(from, Math.min(list.size(), from + size)));
    }

    /**
     * A teacher's term reports (one for each class, subject and term, with classID, subjectID and
     * term set) with their figures over the teacher's homework in them, newest term first.
     */
    static JSONArray withFigures(CloudServer server, JSONObject teacher, Collection<JSONObject> reports) throws JSONException {
        ReportCalls calls = new ReportCalls(server);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject report : reports) {
            JSONObject clazz = server.classes.get(report.getString("classID"));
            JSONArray students = clazz.getJSONArray("students");
            Totals totals = new Totals();
            int given = 0;
            for (JSONObject homework : calls.homeworks(java.util.Collections.singletonList(clazz),
                    report.getString("subjectID"), report.getString("term"))) {
                if (homework.optLong("teacherId") == teacher.optLong("id")) {
                    given++;
                    for (int i = 0; i < students.length(); i++) {
                        JSONObject assignment = done(homework, students.getLong(i));
                        if (assignment != null) {
                            totals.add(homework, assignment);
                        }
                    }
                }
            }
            list.add(report.put("termName", termName(report.getString("term"))).put("assignTotal", given)
                    .put("assignStuCount", students.length()).put("completeStuCount", totals.done)
                    .put("avgComplete", given == 0 ? 0 : (double) totals.done / given)
                    .put("avgCompletePercent", given * students.length() == 0 ? 0 : (double) totals.done / (given * students.length()))
                    .put("avgScore", totals.average(totals.score)).put("avgDuration", totals.average(totals.seconds)));
        }
        list.sort((a, b) -> b.optString("term").compareTo(a.optString("term")));
        return new JSONArray(list);
    }

    private JSONObject teachersClass(CloudServer.Call call) {
        JSONObject clazz = mServer.classes.get(call.param("classID"));
        JSONObject teacher = mServer.findUser(call.param("uid"));
        return clazz != null && teacher != null && mServer.classesOf(teacher).contains(clazz) ? clazz : null;
    }

    /** The students of a class, a page of them, for the teacher's term summary. */
    private Object classStudents(CloudServer.Call call) throws JSONException {
        JSONObject clazz = teachersClass(call);
        if (clazz == null) {
            return CloudServer.fail("班级不存在");
        }
        List<JSONObject> students = new ArrayList<>();
        for (int i = 0; i < clazz.getJSONArray("students").length(); i++) {
            JSONObject student = mServer.users.get(clazz.getJSONArray("students").getLong(i));
            students.add(new JSONObject().put("id", String.valueOf(student.getLong("id")))
                    .put("studentName", student.optString("userNickName")));
        }
        return CloudServer.ok().put("page", call.param("page")).put("pageSize", call.param("pageSize"))
                .put("studentCount", students.size()).put("studentReports", page(students, call));
    }

    /**
     * The questions of the teacher's homework to a class in a term that some of its students
     * answered wrong, newest homework first, a page of them; with each the number of students
     * who submitted it and who answered it right.
     */
    private Object classAssignments(CloudServer.Call call) throws JSONException {
        JSONObject clazz = teachersClass(call);
        if (clazz == null) {
            return CloudServer.fail("班级不存在");
        }
        JSONArray students = clazz.getJSONArray("students");
        List<JSONObject> reports = new ArrayList<>();
        for (JSONObject homework : homeworks(java.util.Collections.singletonList(clazz), "", call.param("term"))) {
            if (!call.param("uid").equals(homework.optString("teacherId"))) {
                continue;
            }
            for (JSONObject question : questions(homework)) {
                int complete = 0;
                int correct = 0;
                for (int i = 0; i < students.length(); i++) {
                    JSONObject assignment = done(homework, students.getLong(i));
                    complete += assignment == null ? 0 : 1;
                    correct += assignment != null && right(question, answer(assignment, question)) ? 1 : 0;
                }
                if (correct < complete) {
                    reports.add(new JSONObject().put("questionId", question.getString("id"))
                            .put("exerciseId", homework.getString("id")).put("exerciseType", homework.optString("type"))
                            .put("content", question.optString("content")).put("assignTime", homework.optLong("startDate"))
                            .put("completeStuCount", complete).put("correctStuCount", correct));
                }
            }
        }
        return CloudServer.ok().put("questionTotal", reports.size()).put("qusReports", page(reports, call));
    }

    /** A student's (the child asked for) reports in a subject, one for each term, newest first. */
    private Object studentTerms(CloudServer.Call call) throws JSONException {
        JSONObject student = mServer.findUser(call.param("childID"));
        if (student == null) {
            return CloudServer.fail("用户不存在");
        }
        Map<String, Totals> terms = new LinkedHashMap<>();
        Map<String, Integer> given = new LinkedHashMap<>();
        for (JSONObject homework : homeworks(mServer.classesOf(student), call.param("subject"), "")) {
            String term = term(homework);
            given.put(term, given.containsKey(term) ? given.get(term) + 1 : 1);
            terms.putIfAbsent(term, new Totals());
            JSONObject assignment = done(homework, student.getLong("id"));
            if (assignment != null) {
                terms.get(term).add(homework, assignment);
            }
        }
        List<JSONObject> reports = new ArrayList<>();
        for (Map.Entry<String, Totals> term : terms.entrySet()) {
            Totals totals = term.getValue();
            reports.add(new JSONObject().put("term", term.getKey()).put("termName", termName(term.getKey()))
                    .put("assignTotal", given.get(term.getKey())).put("assignComplete", totals.done)
                    .put("avgScore", totals.average(totals.score)).put("avgDuration", totals.average(totals.seconds))
                    .put("questionTotal", totals.questions).put("questionWrong", totals.wrong));
        }
        reports.sort((a, b) -> b.optString("term").compareTo(a.optString("term")));
        return CloudServer.ok().put("reports", new JSONArray(reports));
    }

    /**
     * A student's submitted homework in a subject and term, newest first: those given between
     * startTime and endTime (ms), or the last count of them; with each its questions answered and
     * right.
     */
    private Object studentHistory(CloudServer.Call call) throws JSONException {
        JSONObject student = mServer.findUser(call.param("childID"));
        if (student == null) {
            return CloudServer.fail("用户不存在");
        }
        JSONArray history = new JSONArray();
        for (JSONObject homework : homeworks(mServer.classesOf(student), call.param("subject"), call.param("term"))) {
            JSONObject assignment = done(homework, student.getLong("id"));
            long given = homework.optLong("startDate");
            if (assignment == null || (!call.param("startTime").isEmpty() && given < Long.parseLong(call.param("startTime")))
                    || (!call.param("endTime").isEmpty() && given > Long.parseLong(call.param("endTime")))
                    || (!call.param("count").isEmpty() && history.length() >= Integer.parseInt(call.param("count")))) {
                continue;
            }
            int answered = 0;
            int right = 0;
            for (JSONObject question : questions(homework)) {
                JSONObject answer = answer(assignment, question);
                answered += answer == null || answer.optString("answer").isEmpty() ? 0 : 1;
                right += right(question, answer) ? 1 : 0;
            }
            history.put(new JSONObject().put("exerciseID", homework.getString("id")).put("exercise", homework.optString("name"))
                    .put("assignTime", given).put("status", assignment.optInt("status"))
                    .put("completeCount", answered).put("rightCount", right).put("wrongCount", answered - right));
        }
        return CloudServer.ok().put("history", history);
    }

    private static String page(String title, CharSequence body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<script>function checkGoBack(){return false;}function goBack(){}</script></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The wrong-question notebook: the questions a student (cid, else uid) answered wrong in the
     * submitted homework of a subject (sid) and term, newest first, with the student's answer (as
     * the correction pages show it: a picture answer as a picture) and the key (HTML, as the
     * question's text).
     */
    private Object wrongNotePage(CloudServer.Call call) throws Exception {
        JSONObject student = mServer.findUser(call.param("cid").isEmpty() ? call.param("uid") : call.param("cid"));
        if (student == null) {
            throw new CloudServer.HttpError(404, "not_found", "No student");
        }
        StringBuilder body = new StringBuilder();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (JSONObject homework : homeworks(mServer.classesOf(student), call.param("sid"), call.param("term"))) {
            JSONObject assignment = done(homework, student.getLong("id"));
            for (JSONObject question : assignment == null ? new ArrayList<JSONObject>() : questions(homework)) {
                JSONObject answer = answer(assignment, question);
                if (!right(question, answer)) {
                    body.append("<div class=\"question\"><p>").append(escape(homework.optString("name"))).append(' ')
                            .append(day.format(new Date(homework.optLong("startDate")))).append("</p>")
                            .append(question.optString("content")).append("<p>我的答案：")
                            .append(new CorrectionCalls(mServer).shown(answer)).append("</p><p>正确答案：")
                            .append(question.optString("answer")).append("</p></div>");
                }
            }
        }
        return page(escape(student.optString("userNickName")) + " 错题本 " + termName(call.param("term")),
                body.length() == 0 ? "<p>没有错题</p>" : body);
    }

    /** One question of a homework (eid, qid) with each student's answer to it, for its teacher. */
    private Object questionPage(CloudServer.Call call) throws Exception {
        JSONObject homework = mServer.homeworks.get(call.param("eid"));
        JSONObject question = null;
        for (JSONObject each : homework == null ? new ArrayList<JSONObject>() : questions(homework)) {
            question = call.param("qid").equals(each.optString("id")) ? each : question;
        }
        if (question == null) {
            throw new CloudServer.HttpError(404, "not_found", "No question");
        }
        StringBuilder body = new StringBuilder(question.optString("content"))
                .append("<p>正确答案：").append(escape(question.optString("answer"))).append("</p><table>");
        for (int c = 0; c < homework.getJSONArray("classes").length(); c++) {
            JSONObject clazz = mServer.classes.get(homework.getJSONArray("classes").getString(c));
            for (int i = 0; clazz != null && i < clazz.getJSONArray("students").length(); i++) {
                JSONObject student = mServer.users.get(clazz.getJSONArray("students").getLong(i));
                JSONObject assignment = done(homework, student.getLong("id"));
                JSONObject answer = assignment == null ? null : answer(assignment, question);
                body.append("<tr><td>").append(escape(student.optString("userNickName"))).append("</td><td>")
                        .append(escape(answer == null ? "" : answer.optString("answer"))).append("</td><td>")
                        .append(assignment == null ? "未完成" : right(question, answer) ? "对" : "错").append("</td></tr>");
            }
        }
        return page(escape(homework.optString("name")), body.append("</table>"));
    }
}
