package com.zendeza.cloud.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): lesson preparation. A prepared lesson is a
 * homework of type 103 (seed part seed-prepare.json, or published by a teacher) given to the
 * teacher's classes of its subject. Its students answer it in class; as for other homeworks, each
 * student's assignment keeps a status (3 or more when handed in) and the answers by question id
 * (answer, seconds, right). The reports and question pages are counted from those answers; the
 * pages show each question's content and key from the seed's question bank ("questions": ID, Content, answer).
 */
class PrepareCalls {
    static final int LESSON = 103;
    private static final String[] STAGES = {"", "小学", "初中", "高中"};
    /** A published lesson's exercise is due three days later, as the app's own default. */
    private static final long DUE_MILLIS = 3 * 24 * 3600 * 1000L;

    private final CloudServer mServer;

    private PrepareCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        PrepareCalls calls = new PrepareCalls(server);
        server.route("/api/prepare/subjects", calls::subjects);
        server.route("/api/prepare/list", calls::lessonList);
        server.route("/api/prepare/publish", calls::publish);
        server.route("/api/prepare/report", calls::questionReport);
        server.route("/api/prepare/report/class", calls::classReport);
        server.route("/api/prepare/report/assignment", calls::studentReport);
        server.route("/app/page/test/ques", calls::questionPage);
        server.route("/app/page/test/report/assignment/teacher", calls::questionPage);
        server.route("/app/page/test/report/assignment", calls::answerPage);
    }

    /** The ids of the teacher's classes where the teacher teaches the subject (code stage * 10 + index). */
    private List<String> classesOf(JSONObject teacher, int subject) throws JSONException {
        List<String> classes = new ArrayList<>();
        for (JSONObject clazz : mServer.classesOf(teacher)) {
            for (JSONObject member : CloudServer.list(clazz.optJSONArray("teachers"))) {
                if (member.optLong("teacherId") == teacher.optLong("id") && clazz.optInt("stage") * 10 + member.optInt("subject") == subject) {
                    classes.add(clazz.getString("id"));
                }
            }
        }
        return classes;
    }

    /** A subject's name with its stage, e.g. 初中数学. */
    private String subjectName(int code) {
        JSONObject subject = mServer.subjectOfCode(code);
        return subject == null ? "" : STAGES[subject.optInt("stage")] + subject.optString("name");
    }

    /** The subjects the teacher can prepare lessons in: those the teacher teaches a class. */
    private Object subjects(CloudServer.Call call) throws JSONException {
        JSONArray subjects = new JSONArray();
        for (JSONObject subject : mServer.subjects) {
            if (!classesOf(call.user, subject.getInt("code")).isEmpty()) {
                subjects.put(new JSONObject(subject.toString()).put("name", subjectName(subject.getInt("code"))));
            }
        }
        return CloudServer.ok().put("subjects", subjects);
    }

    /** A page (from 0) of the teacher's lessons, newest first; each is published (status 1, a draft would be 0). */
    private Object lessonList(CloudServer.Call call) throws JSONException {
        List<JSONObject> lessons = new ArrayList<>();
        for (JSONObject homework : mServer.homeworks.values()) {
            if (homework.optInt("type") == LESSON && String.valueOf(homework.optLong("teacherId")).equals(call.param("uid"))) {
                lessons.add(homework);
            }
        }
        lessons.sort((a, b) -> Long.compare(b.optLong("startDate"), a.optLong("startDate")));
        int size = Integer.parseInt(call.param("pageSize"));
        JSONArray tests = new JSONArray();
        for (int i = Integer.parseInt(call.param("page")) * size; i < lessons.size() && tests.length() < size; i++) {
            JSONObject lesson = lessons.get(i);
            tests.put(new JSONObject().put("id", lesson.getString("id")).put("name", lesson.getString("name"))
                    .put("subjectName", subjectName(lesson.getInt("subject"))).put("status", "1")
                    .put("createTime", String.valueOf(lesson.getLong("startDate")))
                    .put("quesCount", String.valueOf(lesson.getJSONArray("questions").length())));
        }
        return new JSONObject().put("code", 200).put("tests", tests);
    }

    /** Publishes a lesson of the chosen questions to the teacher's classes of its subject. */
    private Object publish(CloudServer.Call call) throws JSONException {
        int subject = Integer.parseInt(call.param("subject"));
        List<String> classes = classesOf(call.user, subject);
        JSONArray questions = new JSONObject(call.param("json")).getJSONArray("questions");
        if (!call.param("teacherId").equals(String.valueOf(call.user.getLong("id"))) || classes.isEmpty()) {
            return CloudServer.fail("你没有教这个学科的班级");
        }
        if (questions.length() == 0) {
            return CloudServer.fail("请选择题目");
        }
        long now = System.currentTimeMillis();
        long last = 0;
        for (String key : mServer.homeworks.keySet()) {
            last = Math.max(last, Long.parseLong(key));
        }
        String id = String.valueOf(last + 1);
        mServer.homeworks.put(id, new JSONObject().put("id", id).put("type", LESSON).put("name", call.param("name"))
                .put("teacherId", call.user.getLong("id")).put("subject", subject).put("classes", new JSONArray(classes))
                .put("sectionCode", call.param("sectionCode")).put("startDate", now).put("dueDate", now + DUE_MILLIS)
                .put("createTime", now).put("questions", questions));
        return CloudServer.ok().put("id", id);
    }

    // ---- reports

    /** The lesson of the id, or null. */
    private JSONObject lesson(String id) {
        JSONObject lesson = mServer.homeworks.get(id);
        return lesson != null && lesson.optInt("type") == LESSON ? lesson : null;
    }

    /** The students of the lesson's classes. */
    private List<JSONObject> students(JSONObject lesson) {
        List<JSONObject> students = new ArrayList<>();
        for (JSONObject clazz : mServer.classes.values()) {
            JSONArray ids = clazz.optJSONArray("students");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject student = mServer.users.get(ids.optLong(i));
                if (CloudServer.contains(lesson.optJSONArray("classes"), clazz.optLong("id")) && !students.contains(student)) {
                    students.add(student);
                }
            }
        }
        return students;
    }

    /** The student a user's report is of: the student, or the parent's child in the lesson's classes. */
    private JSONObject studentOf(JSONObject lesson, String uid) {
        JSONObject user = mServer.findUser(uid);
        for (JSONObject student : students(lesson)) {
            if (user != null && (student == user || CloudServer.contains(user.optJSONArray("children"), student.optLong("id")))) {
                return student;
            }
        }
        return null;
    }

    /** A student's answers to a lesson: each question's answer ("" when none) and whether it is right. */
    private static class Result {
        final boolean done;
        final List<String> answers = new ArrayList<>();
        final List<Boolean> rights = new ArrayList<>();
        int right;
        int wrong;
        int seconds;

        Result(JSONObject lesson, JSONObject student) throws JSONException {
            JSONObject assignment = HomeworkCalls.assignment(lesson, String.valueOf(student.getLong("id")));
            done = assignment.getInt("status") >= 3;
            for (JSONObject question : CloudServer.list(lesson.getJSONArray("questions"))) {
                JSONObject answer = assignment.getJSONObject("answers").optJSONObject(question.getString("id"));
                answers.add(answer == null ? "" : answer.optString("answer"));
                rights.add(answer != null && answer.optBoolean("right"));
                right += answer != null && answer.optBoolean("right") ? 1 : 0;
                wrong += answer != null && !answer.optBoolean("right") ? 1 : 0;
                seconds += answer == null ? 0 : answer.optInt("seconds");
            }
        }
    }

    private static String duration(int seconds) {
        return seconds / 60 + "分" + seconds % 60 + "秒";
    }

    /** Each question of a lesson with its order and how many students answered it wrong. */
    private Object questionReport(CloudServer.Call call) throws JSONException {
        JSONObject lesson = lesson(call.param("exerciseId"));
        if (lesson == null) {
            return CloudServer.fail("备课不存在");
        }
        int[] wrong = new int[lesson.getJSONArray("questions").length()];
        for (JSONObject student : students(lesson)) {
            Result result = new Result(lesson, student);
            for (int i = 0; i < wrong.length; i++) {
                wrong[i] += result.answers.get(i).isEmpty() || result.rights.get(i) ? 0 : 1;
            }
        }
        JSONArray quests = new JSONArray();
        for (int i = 0; i < wrong.length; i++) {
            quests.put(new JSONObject().put("id", lesson.getJSONArray("questions").getJSONObject(i).getString("id"))
                    .put("index", String.valueOf(i + 1)).put("wrongCount", String.valueOf(wrong[i])));
        }
        return CloudServer.ok().put("quests", quests);
    }

    /** Each student's right, wrong and unanswered counts and time, with the averages of those who handed it in. */
    private Object classReport(CloudServer.Call call) throws JSONException {
        JSONObject lesson = lesson(call.param("exerciseId"));
        if (lesson == null || lesson.getLong("teacherId") != call.user.getLong("id")) {
            return CloudServer.fail("备课不存在");
        }
        int count = lesson.getJSONArray("questions").length();
        JSONArray reports = new JSONArray();
        int done = 0;
        int wrongs = 0;
        int rights = 0;
        int seconds = 0;
        for (JSONObject student : students(lesson)) {
            Result result = new Result(lesson, student);
            if (result.done) {
                done++;
                wrongs += result.wrong;
                rights += result.right;
                seconds += result.seconds;
            }
            reports.put(new JSONObject().put("studentId", String.valueOf(student.getLong("id")))
                    .put("studentName", student.optString("userNickName")).put("rightCount", String.valueOf(result.right))
                    .put("wrongCount", String.valueOf(result.wrong))
                    .put("unfinishCount", String.valueOf(count - result.right - result.wrong))
                    .put("timeLong", result.done ? duration(result.seconds) : "未完成"));
        }
        JSONObject report = new JSONObject().put("stuCount", reports.length()).put("answerStuCount", done)
                .put("avgWrongCount", done == 0 ? 0 : wrongs / done)
                .put("avgRightPercent", (done == 0 ? 0 : rights * 100 / (done * count)) + "%")
                .put("avgTimeLong", duration(done == 0 ? 0 : seconds / done)).put("reports", reports);
        return CloudServer.ok().put("result", report);
    }

    /** One student's result: the lesson, the right count, and whether each question was right. */
    private Object studentReport(CloudServer.Call call) throws JSONException {
        JSONObject lesson = lesson(call.param("assignmentId"));
        JSONObject student = lesson == null ? null : studentOf(lesson, call.param("uid"));
        if (student == null) {
            return CloudServer.fail("备课不存在");
        }
        Result result = new Result(lesson, student);
        JSONArray quests = new JSONArray();
        for (int i = 0; i < result.answers.size(); i++) {
            quests.put(new JSONObject().put("id", lesson.getJSONArray("questions").getJSONObject(i).getString("id")).put("index", i + 1));
        }
        JSONObject test = new JSONObject().put("name", lesson.getString("name")).put("quesCount", String.valueOf(quests.length()))
                .put("endTime", new JSONObject().put("time", lesson.getLong("dueDate")));
        return CloudServer.ok().put("classTest", test).put("answerInfo", new JSONObject().put("rightCount", String.valueOf(result.right)))
                .put("quests", quests).put("resultList", new JSONArray(result.rights));
    }

    // ---- question pages

    /** The question of the order idx (from 1) in the lesson, as the seed's question list holds it, or null. */
    private JSONObject question(JSONObject lesson, String idx) {
        JSONObject question = lesson == null ? null : lesson.optJSONArray("questions").optJSONObject(Integer.parseInt(idx) - 1);
        for (JSONObject known : CloudServer.list(mServer.data.optJSONArray("questions"))) {
            if (question != null && known.optString("ID").equals(question.optString("id"))) {
                return known;
            }
        }
        return question;
    }

    /** A question of a lesson for the class: each answer given, how many students gave it, and the key. */
    private Object questionPage(CloudServer.Call call) throws JSONException {
        JSONObject lesson = lesson(call.param(call.params.containsKey("testId") ? "testId" : "eid"));
        JSONObject question = question(lesson, call.param("idx"));
        if (question == null) {
            return page("题目不存在");
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (JSONObject student : students(lesson)) {
            String answer = new Result(lesson, student).answers.get(Integer.parseInt(call.param("idx")) - 1);
            counts.merge(answer.isEmpty() ? "未答" : answer, 1, Integer::sum);
        }
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            rows.append("<li>").append(count.getKey()).append("：").append(count.getValue()).append("人</li>");
        }
        return page("<h3>第" + call.param("idx") + "题</h3><p>" + question.optString("Content") + "</p><p>正确答案："
                + question.optString("answer") + "</p><ul>" + rows + "</ul>");
    }

    /** A student's answer to a question of a lesson, with the key. */
    private Object answerPage(CloudServer.Call call) throws JSONException {
        JSONObject lesson = lesson(call.param("classTestId"));
        JSONObject student = lesson == null ? null : studentOf(lesson, call.param("studentId"));
        JSONObject question = question(lesson, call.param("idx"));
        if (student == null || question == null) {
            return page("题目不存在");
        }
        Result result = new Result(lesson, student);
        int index = Integer.parseInt(call.param("idx")) - 1;
        String answer = result.answers.get(index);
        return page("<h3>第" + call.param("idx") + "题</h3><p>" + question.optString("Content") + "</p><p>"
                + student.optString("userNickName") + "的答案：" + (answer.isEmpty() ? "未答" : answer)
                + (result.rights.get(index) ? "（正确）" : "（错误）") + "</p><p>正确答案：" + question.optString("answer") + "</p>");
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }
}
