package com.zendeza.cloud.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): a teacher's evaluations of students, from
 * seed-evaluation.json. "abilityQuestions" are the learning-ability questions (sectionCode 3
 * positivity, 4 attention, 5 reading, 2 memory, 1 logic; answer is the letter that counts),
 * "knowledgeQuestions" the subject test's questions by subject index (0 math, 4 chinese, 6
 * english), "evaluations" what was evaluated: the teacher (uid), the student's details, the time
 * and the sections, each with its type (1-5, or 200 for a subject test with its subjectCode), score
 * and answers. A submit scores the answers against the questions and adds its sections to the
 * teacher's evaluation of the same student (name and phone), or starts a new one.
 */
class EvaluationCalls {
    private final CloudServer mServer;

    private EvaluationCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        EvaluationCalls calls = new EvaluationCalls(server);
        server.route("/api/evaluation/ability", calls::ability);
        server.route("/api/evaluation/submit", calls::submit);
        server.route("/api/evaluation/reports", calls::reports);
        server.route("/api/evaluation/report", calls::report);
        server.route("/app/page/evaluation/do", calls::testPage);
        server.route("/app/page/report/evaluation", calls::reportPage);
    }

    private List<JSONObject> seedList(String key) {
        return CloudServer.list(mServer.data.optJSONArray(key));
    }

    /** The learning-ability questions of one section. */
    private Object ability(CloudServer.Call call) throws JSONException {
        JSONArray questions = new JSONArray();
        for (JSONObject question : seedList("abilityQuestions")) {
            if (call.param("type").equals(question.optString("sectionCode"))) {
                questions.put(question);
            }
        }
        return CloudServer.ok().put("questions", questions);
    }

    /** The question of the id in the seed list, or null. */
    private JSONObject question(String key, String id) {
        for (JSONObject question : seedList(key)) {
            if (question.optString("id").equals(id)) {
                return question;
            }
        }
        return null;
    }

    /** Scores the answered sections and keeps them in the teacher's evaluation of the student. */
    private Object submit(CloudServer.Call call) throws JSONException {
        if (mServer.findUser(call.param("uid")) == null) {
            return CloudServer.fail("用户不存在");
        }
        List<JSONObject> scored = new ArrayList<>();
        for (JSONObject section : CloudServer.list(new JSONObject(call.param("results")).optJSONArray("sections"))) {
            int type = section.getInt("type");
            JSONArray answers = new JSONArray();
            int right = 0;
            for (JSONObject answer : CloudServer.list(section.optJSONArray("questions"))) {
                JSONObject question = question(type == 200 ? "knowledgeQuestions" : "abilityQuestions", answer.optString("id"));
                if (question != null) {
                    right += question.getString("answer").equals(answer.optString("userAnswer")) ? 1 : 0;
                    answers.put(new JSONObject().put("id", answer.getString("id")).put("userAnswer", answer.optString("userAnswer")));
                }
            }
            if (answers.length() > 0) {
                scored.add(new JSONObject().put("type", type).put("subjectCode", type == 200 ? section.optString("subject") : "")
                        .put("score", Math.round(100f * right / answers.length())).put("questions", answers));
            }
        }
        if (scored.isEmpty()) {
            return CloudServer.fail("没有答题结果");
        }
        JSONObject evaluation = null;
        long lastId = 900000;
        for (JSONObject e : seedList("evaluations")) {
            lastId = Math.max(lastId, e.getLong("id"));
            if (e.optString("uid").equals(call.param("uid")) && e.optString("studentName").equals(call.param("name"))
                    && e.optString("phoneNumber").equals(call.param("phone"))) {
                evaluation = e;
            }
        }
        if (evaluation == null) {
            evaluation = new JSONObject().put("id", String.valueOf(lastId + 1)).put("uid", Long.parseLong(call.param("uid")))
                    .put("studentName", call.param("name")).put("phoneNumber", call.param("phone")).put("sections", new JSONArray());
            mServer.data.append("evaluations", evaluation);
        }
        evaluation.put("gender", call.param("gender")).put("age", call.param("age")).put("school", call.param("school"))
                .put("gradeNo", call.param("grade")).put("gradeName", call.param("gradeName")).put("time", System.currentTimeMillis());
        JSONArray sections = new JSONArray();
        for (JSONObject old : CloudServer.list(evaluation.getJSONArray("sections"))) {
            boolean replaced = false;
            for (JSONObject section : scored) {
                replaced |= section.getInt("type") == old.getInt("type") && section.getString("subjectCode").equals(old.optString("subjectCode"));
            }
            if (!replaced) {
                sections.put(old);
            }
        }
        for (JSONObject section : scored) {
            sections.put(section);
        }
        evaluation.put("sections", sections);
        return CloudServer.ok().put("id", evaluation.getString("id"));
    }

    /** An evaluation as the app reads it: the student, the time and which tests are done. */
    private static JSONObject evaluationJson(JSONObject evaluation) throws JSONException {
        boolean competence = true;
        boolean subject = false;
        for (int type = 1; type <= 5; type++) {
            competence &= section(evaluation, type, null) != null;
        }
        for (JSONObject section : CloudServer.list(evaluation.getJSONArray("sections"))) {
            subject |= section.getInt("type") == 200;
        }
        JSONObject json = new JSONObject().put("competenceDone", competence).put("subjectDone", subject)
                .put("evalueTime", new JSONObject().put("time", evaluation.getLong("time")));
        for (String key : new String[] {"id", "studentName", "gender", "age", "phoneNumber", "school", "gradeNo", "gradeName"}) {
            json.put(key, evaluation.optString(key));
        }
        return json;
    }

    /** The evaluation's section of the type (and, for a subject test, the subject code), or null. */
    private static JSONObject section(JSONObject evaluation, int type, String subjectCode) throws JSONException {
        for (JSONObject section : CloudServer.list(evaluation.getJSONArray("sections"))) {
            if (section.getInt("type") == type && (subjectCode == null || subjectCode.equals(section.optString("subjectCode")))) {
                return section;
            }
        }
        return null;
    }

    /** A page of the teacher's evaluations, the latest first. */
    private Object reports(CloudServer.Call call) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject evaluation : seedList("evaluations")) {
            if (evaluation.optString("uid").equals(call.param("uid"))) {
                list.add(evaluation);
            }
        }
        list.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        int size = call.param("pageSize").isEmpty() ? 10 : Integer.parseInt(call.param("pageSize"));
        int from = Math.min(list.size(), (call.param("page").isEmpty() ? 0 : Integer.parseInt(call.param("page"))) * size);
        JSONArray page = new JSONArray();
        for (JSONObject evaluation : list.subList(from, Math.min(list.size(), from + size))) {
            page.put(evaluationJson(evaluation));
        }
        return CloudServer.ok().put("evaluations", page);
    }

    /** The user's evaluation of the id, or null. */
    private JSONObject evaluationOf(String id, JSONObject user) {
        for (JSONObject evaluation : seedList("evaluations")) {
            if (evaluation.optString("id").equals(id) && (user == null || evaluation.optLong("uid") == user.optLong("id"))) {
                return evaluation;
            }
        }
        return null;
    }

    /** One evaluation with each section's type, subject code and score. */
    private Object report(CloudServer.Call call) throws JSONException {
        JSONObject evaluation = evaluationOf(call.param("id"), call.user);
        if (evaluation == null) {
            return CloudServer.fail("报告不存在");
        }
        JSONArray sections = new JSONArray();
        for (JSONObject section : CloudServer.list(evaluation.getJSONArray("sections"))) {
            sections.put(new JSONObject().put("type", section.getInt("type")).put("score", section.getInt("score"))
                    .put("subjectCode", section.optString("subjectCode")));
        }
        return CloudServer.ok().put("evaluation", evaluationJson(evaluation)).put("sections", sections);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    /** The subject's name of a code (stage and subject index, e.g. 20 is math), or "". */
    private static String subjectName(String code) {
        String[] names = {"数学", "物理", "化学", "生物", "语文", "地理", "英语", "政治", "历史", "科学"};
        return code.matches("\\d+") ? names[Integer.parseInt(code) % 10] : "";
    }

    /**
     * The subject test page: the subject's questions with their choices; submitting hands each
     * answer ({"id", "userAnswer"}) to the app's cloudApp.finish, returning goes to cloudApp.goBack.
     */
    private Object testPage(CloudServer.Call call) throws JSONException {
        String code = call.param("subject");
        StringBuilder body = new StringBuilder();
        int n = 0;
        for (JSONObject question : seedList("knowledgeQuestions")) {
            if (!code.matches("\\d+") || question.getInt("subject") != Integer.parseInt(code) % 10) {
                continue;
            }
            String id = question.getString("id");
            body.append("<div class=\"q\" data-id=\"").append(id).append("\"><p>").append(++n).append(". ")
                    .append(question.getString("content")).append("</p>");
            JSONArray options = question.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                char letter = (char) ('A' + i);
                body.append("<label><input type=\"radio\" name=\"").append(id).append("\" value=\"").append(letter)
                        .append("\">").append(letter).append(". ").append(options.getString(i)).append("</label><br>");
            }
            body.append("</div>");
        }
        if (n == 0) {
            return page("学科测评", "<p>暂无该学科的测评题目</p><button onclick=\"cloudApp.goBack()\">返回</button>");
        }
        body.append("<button onclick=\"cloudApp.goBack()\">返回</button> <button onclick=\"submitTest()\">提交</button>")
                .append("<script>function submitTest(){var r=[],qs=document.querySelectorAll('.q');")
                .append("for(var i=0;i<qs.length;i++){var id=qs[i].getAttribute('data-id'),")
                .append("c=document.querySelector('input[name=\"'+id+'\"]:checked');")
                .append("if(!c){alert('第'+(i+1)+'题还没有作答');return;}r.push(JSON.stringify({id:id,userAnswer:c.value}));}")
                .append("cloudApp.finish(r);}</script>");
        return page(subjectName(code) + "测评", body.toString());
    }

    /** A subject test's report: the score and each answer against the right one; export calls cloudApp.exportReport. */
    private Object reportPage(CloudServer.Call call) throws JSONException {
        JSONObject evaluation = evaluationOf(call.param("eid"), null);
        JSONObject section = evaluation == null || !evaluation.optString("uid").equals(call.param("uid"))
                ? null : section(evaluation, 200, call.param("subject"));
        if (section == null) {
            return page("测评报告", "<p>报告不存在</p>");
        }
        StringBuilder body = new StringBuilder("<p>得分：").append(section.getInt("score")).append("</p><ol>");
        for (JSONObject answer : CloudServer.list(section.optJSONArray("questions"))) {
            JSONObject question = question("knowledgeQuestions", answer.getString("id"));
            String right = question == null ? "" : question.getString("answer");
            body.append("<li>").append(question == null ? "" : question.getString("content")).append(" 作答：")
                    .append(answer.optString("userAnswer")).append(" 正确答案：").append(right)
                    .append(right.equals(answer.optString("userAnswer")) ? " ✓" : " ✗").append("</li>");
        }
        body.append("</ol><button onclick=\"cloudApp.exportReport()\">导出报告</button>");
        return page(subjectName(call.param("subject")) + "测评报告", body.toString());
    }
}
