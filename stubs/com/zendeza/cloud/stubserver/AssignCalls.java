/*
 * Answers the teacher's assigning paths that register binds on the given CloudServer. Lookups read
 * the seed lists in the server's data through data(key), filter them by the call's parameters and
 * cut one page with page(); tree filters take a node with everything under it, found by walking
 * children in both the chapter and knowledge trees. The three publish paths share homework(),
 * which checks the teacher and classes and takes an id one past the largest numeric homework key,
 * at least 700001, then add() keeps the result in homeworks. Favourites change the user's own JSON
 * in place, each pair of type and paper id kept at most once.
 */
package com.zendeza.cloud.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): what teachers assign from, and the
 * publishing that adds a homework to "homeworks" for the chosen classes. Its data is in
 * seed-assign.json: textbooks by subject ("books": versions and their volumes), the chapter trees
 * of each volume ("categories") and the knowledge trees of each subject ("knowledge"), the question
 * bank ("questions": ID, Title, Content, Difficulty, type, score, the tree nodes it belongs to),
 * videos ("videos", likewise), question types ("questionTypes"), papers ("papers": sections of
 * question ids), paper types ("paperTypes") and provinces. A teacher's favourites are kept under
 * the user's "favorites" ({type, targetId, subjectCode}).
 */
class AssignCalls {
    private final CloudServer mServer;

    private AssignCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        AssignCalls calls = new AssignCalls(server);
        server.route("/api/book/tree", calls::bookTree);
        server.route("/api/book/category", calls::categoryTree);
        server.route("/api/knowledge/tree", calls::knowledgeTree);
        server.route("/api/subject/cates", calls::questionTypes);
        server.route("/api/video/list", calls::videos);
        server.route("/api/question/single", calls::singleQuestions);
        server.route("/api/question/find", calls::findQuestions);
        server.route("/api/homework/preview", calls::preview);
        server.route("/wap/ques/detail/", calls::questionPage);
        server.route("/api/homework/publish", calls::publishExercise);
        server.route("/api/message/publish", calls::publishMessage);
        server.route("/api/provinces", calls::provinces);
        server.route("/api/paper/list", calls::papers);
        server.route("/api/paper/types", calls::paperTypes);
        server.route("/api/paper/detail", calls::paperDetail);
        server.route("/app/page/exam/preview", calls::paperPage);
        server.route("/api/paper/publish", calls::publishPaper);
        server.route("/api/collection/check", calls::isFavorite);
        server.route("/api/collection/add", calls::addFavorite);
        server.route("/api/collection/delete", calls::deleteFavorite);
    }

    private List<JSONObject> data(String key) {
        return CloudServer.list(mServer.data.optJSONArray(key));
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The page of the list; pages count from the first one given. */
    private static JSONArray page(List<JSONObject> list, String page, int first, String size) {
        int count = number(size, 10);
        int from = Math.min(list.size(), Math.max(0, number(page, first) - first) * count);
        return new JSONArray(list.subList(from, Math.min(list.size(), from + count)));
    }

    // ---- textbooks, trees, questions, videos

    /** The textbook versions of a subject, each with its volumes (ID, Name, Seq). */
    private Object bookTree(CloudServer.Call call) throws JSONException {
        JSONArray books = new JSONArray();
        for (JSONObject book : data("books")) {
            if (call.param("subject").equals(book.optString("subject"))) {
                books.put(new JSONObject().put("id", book.getString("id")).put("name", book.getString("name"))
                        .put("grades", book.getJSONArray("grades")));
            }
        }
        return CloudServer.ok().put("books", books);
    }

    /** The chapter tree of a volume (nodes ID, Name, parent_code, isPoint, children). */
    private Object categoryTree(CloudServer.Call call) throws JSONException {
        return CloudServer.ok().put("tree", tree("categories", "textbook", call.param("textbook")));
    }

    private Object knowledgeTree(CloudServer.Call call) throws JSONException {
        return CloudServer.ok().put("tree", tree("knowledge", "subject", call.param("subject")));
    }

    private JSONArray tree(String key, String owner, String value) {
        JSONArray tree = new JSONArray();
        for (JSONObject node : data(key)) {
            if (value.equals(node.optString(owner))) {
                tree.put(node);
            }
        }
        return tree;
    }

    /** The ids of the node and all nodes under it, in the chapter and knowledge trees. */
    private List<String> under(String id) {
        List<String> ids = new ArrayList<>();
        List<JSONObject> trees = data("categories");
        trees.addAll(data("knowledge"));
        under(trees, id, false, ids);
        return ids;
    }

    private static void under(List<JSONObject> nodes, String id, boolean inside, List<String> ids) {
        for (JSONObject node : nodes) {
            boolean in = inside || id.equals(node.optString("ID"));
            if (in) {
                ids.add(node.optString("ID"));
            }
            under(CloudServer.list(node.optJSONArray("children")), id, in, ids);
        }
    }

    /** Whether the question or video belongs to one of the nodes. */
    private static boolean in(JSONObject item, List<String> nodes) {
        JSONArray categories = item.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            if (nodes.contains(categories.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private Object questionTypes(CloudServer.Call call) throws JSONException {
        return CloudServer.ok().put("cateList", new JSONArray(data("questionTypes")));
    }

    /** The videos of a node, or of the resource point under it when one is given. */
    private Object videos(CloudServer.Call call) throws JSONException {
        List<String> nodes = under(call.param("point").isEmpty() ? call.param("k") : call.param("point"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject video : data("videos")) {
            if (in(video, nodes) && call.param("subject").equals(video.optString("subject"))) {
                list.add(new JSONObject().put("ID", video.getString("ID")).put("title", video.getString("title"))
                        .put("video", video.getString("video")).put("html", video.optString("html"))
                        .put("thumbnail", video.optString("thumbnail")).put("site", video.optString("site")));
            }
        }
        return CloudServer.ok().put("quests", page(list, call.param("page"), 0, call.param("pageSize")));
    }

    /** The subject's questions of the nodes, of the difficulty and type asked for (empty: any). */
    private List<JSONObject> questions(List<String> nodes, String subject, String difficulty, String type) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject question : data("questions")) {
            if (in(question, nodes) && subject.equals(question.optString("subject"))
                    && (difficulty.isEmpty() || difficulty.equals(question.optString("Difficulty")))
                    && (type.isEmpty() || type.equals(question.optString("type")))) {
                list.add(new JSONObject().put("ID", question.getString("ID")).put("Title", question.getString("Title"))
                        .put("Content", question.getString("Content")).put("Difficulty", question.getInt("Difficulty"))
                        .put("Parent", question.optString("Parent")));
            }
        }
        return list;
    }

    private Object singleQuestions(CloudServer.Call call) throws JSONException {
        List<JSONObject> list = questions(under(call.param("qid")), call.param("subject"), call.param("difficulty"), call.param("type"));
        return CloudServer.ok().put("quests", page(list, call.param("page"), 0, call.param("pageSize")));
    }

    /** The questions of the knowledge nodes in the body's query, a page of ten. */
    private Object findQuestions(CloudServer.Call call) throws JSONException {
        JSONObject tree = new JSONObject(call.body);
        List<String> nodes = new ArrayList<>();
        for (JSONObject node : CloudServer.list(tree.optJSONArray("query"))) {
            nodes.addAll(under(node.optString("id")));
        }
        List<JSONObject> list = questions(nodes, call.param("subject"), call.param("difficulty"), call.param("type"));
        return CloudServer.ok().put("quests", page(list, tree.optString("page"), 0, "10"));
    }

    private JSONObject question(String id) {
        for (JSONObject question : data("questions")) {
            if (id.equals(question.optString("ID"))) {
                return question;
            }
        }
        return null;
    }

    /** The page of one question of a homework being put together: the idx-th (from 1) of its json. */
    private Object preview(CloudServer.Call call) throws Exception {
        JSONArray questions = new JSONObject(call.param("json")).optJSONArray("questions");
        int idx = number(call.param("idx"), 0);
        return page(questions == null || idx < 1 || idx > questions.length()
                ? null : question(questions.getJSONObject(idx - 1).optString("id")), idx + ". ", false);
    }

    /** The page of a question of the bank, /wap/ques/detail/<id>/<subject>, with its answer. */
    private Object questionPage(CloudServer.Call call) throws Exception {
        return page(question(call.param("path").split("/")[0]), "", true);
    }

    private static String page(JSONObject question, String number, boolean answer) throws Exception {
        if (question == null) {
            throw new CloudServer.HttpError(404, "not_found", "No such question");
        }
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + number + question.getString("Title")
                + "</h3>" + question.getString("Content") + (answer ? "<p>" + question.optString("answer") + "</p>" : "")
                + "</body></html>";
    }

    // ---- publishing

    /**
     * A new homework of the teacher's (the user of the call) for the classes (class numbers
     * joined by commas), the subject code and the times sent; the failure to answer (with a
     * code) when a class is not theirs or the name or times don't do.
     */
    private JSONObject homework(CloudServer.Call call, int type, String name, long start, long due) throws Exception {
        if (call.user == null || !String.valueOf(call.user.getLong("id")).equals(call.param("teacherId"))) {
            return CloudServer.fail("老师不存在");
        }
        JSONArray classes = new JSONArray();
        for (String number : call.param("classes").split(",")) {
            JSONObject found = null;
            for (JSONObject clazz : mServer.classesOf(call.user)) {
                found = number.trim().equals(clazz.optString("classNumber")) ? clazz : found;
            }
            if (found == null) {
                return CloudServer.fail("请选择您的班级");
            }
            classes.put(found.getString("id"));
        }
        if (name.trim().isEmpty() || due < start) {
            return CloudServer.fail(name.trim().isEmpty() ? "请填写作业名称" : "截止时间不能早于开始时间");
        }
        long id = 700000;
        for (String key : mServer.homeworks.keySet()) {
            id = Math.max(id, number(key, 0));
        }
        return new JSONObject().put("id", String.valueOf(id + 1)).put("type", type).put("name", name.trim())
                .put("teacherId", call.user.getLong("id")).put("subject", number(call.param("subject"), 0))
                .put("classes", classes).put("startDate", start).put("dueDate", due)
                .put("createTime", System.currentTimeMillis());
    }

    /** Adds the new homework. */
    private JSONObject add(JSONObject homework) throws JSONException {
        mServer.homeworks.put(homework.getString("id"), homework);
        return CloudServer.ok().put("id", homework.getString("id"));
    }

    private static long time(String millis) {
        try {
            return Long.parseLong(millis);
        } catch (NumberFormatException e) {
            return System.currentTimeMillis();
        }
    }

    /** A question of the bank as a homework holds it: id, score, type, content and key. */
    private static JSONObject asked(JSONObject question, int score) throws JSONException {
        return new JSONObject().put("id", question.getString("ID")).put("score", score).put("type", question.optInt("type"))
                .put("content", question.getString("Content")).put("answer", question.optString("answer"));
    }

    /** Exercises and videos: the json's questions (with their bank scores) and videos. */
    private Object publishExercise(CloudServer.Call call) throws Exception {
        JSONObject homework = homework(call, 0, call.param("name"), time(call.param("startTime")), time(call.param("dueTime")));
        if (homework.has("code")) {
            return homework;
        }
        JSONObject json = new JSONObject(call.param("json"));
        JSONArray questions = new JSONArray();
        for (JSONObject chosen : CloudServer.list(json.optJSONArray("questions"))) {
            JSONObject question = question(chosen.optString("id"));
            if (question == null) {
                return CloudServer.fail("题目不存在");
            }
            questions.put(asked(question, question.optInt("score", 10)));
        }
        JSONArray videos = new JSONArray();
        for (JSONObject video : CloudServer.list(json.optJSONArray("videos"))) {
            videos.put(new JSONObject().put("ID", video.optString("ID")).put("title", video.optString("title"))
                    .put("video", video.optString("rawUrl")).put("html", video.optString("html"))
                    .put("thumbnail", video.optString("thumbnail")).put("site", video.optString("site")));
        }
        if (questions.length() + videos.length() == 0) {
            return CloudServer.fail("请选择题目或微课");
        }
        return add(homework.put("questions", questions).put("videos", videos));
    }

    /** A message with its text, pictures, recordings and files, due when it is sent. */
    private Object publishMessage(CloudServer.Call call) throws Exception {
        long time = time(call.param("time"));
        JSONObject homework = homework(call, 1, call.param("name"), time, time);
        if (homework.has("code")) {
            return homework;
        }
        JSONObject json = new JSONObject(call.param("json"));
        JSONArray documents = new JSONArray();
        for (JSONObject document : CloudServer.list(json.optJSONArray("documents"))) {
            documents.put(new JSONObject().put("originalUrl", document.optString("url"))
                    .put("fileName", document.optString("fileName")).put("fileLength", document.optString("fileLength")));
        }
        return add(homework.put("msgAbstract", json.optString("abstract")).put("html", json.optString("html"))
                .put("usePen", json.optBoolean("pen")).put("images", media(json.optJSONArray("images")))
                .put("speeches", media(json.optJSONArray("speeches"))).put("documents", documents));
    }

    /** Pictures or recordings as the message screen reads them: an id, their url as latest and original, a recording's seconds. */
    private static JSONArray media(JSONArray sent) throws JSONException {
        JSONArray media = new JSONArray();
        for (JSONObject item : CloudServer.list(sent)) {
            media.put(new JSONObject().put("id", String.valueOf(media.length() + 1)).put("latestUrl", item.optString("url"))
                    .put("originalUrl", item.optString("url")).put("duration", item.optString("second")));
        }
        return media;
    }

    /** A paper: its sections with the chosen questions and their scores, and the time allowed. */
    private Object publishPaper(CloudServer.Call call) throws Exception {
        JSONObject homework = homework(call, 2, call.param("name"), time(call.param("startTime")), time(call.param("dueTime")));
        if (homework.has("code")) {
            return homework;
        }
        JSONObject json = new JSONObject(call.param("json"));
        JSONObject paper = paper(json.getJSONObject("exam").optString("id"));
        if (paper == null) {
            return CloudServer.fail("试卷不存在");
        }
        JSONArray sections = new JSONArray();
        for (JSONObject section : CloudServer.list(paper.getJSONArray("sections"))) {
            JSONArray questions = new JSONArray();
            for (JSONObject chosen : CloudServer.list(json.optJSONArray("questions"))) {
                if (CloudServer.contains(section.getJSONArray("questions"), chosen.optLong("id"))) {
                    questions.put(asked(question(chosen.getString("id")), chosen.optInt("score")));
                }
            }
            if (questions.length() > 0) {
                sections.put(new JSONObject().put("title", section.getString("title")).put("code", section.getInt("code"))
                        .put("questions", questions));
            }
        }
        if (sections.length() == 0) {
            return CloudServer.fail("请选择题目");
        }
        return add(homework.put("seconds", json.getJSONObject("exam").optInt("seconds", 3600)).put("sections", sections));
    }

    // ---- papers and favourites

    private Object provinces(CloudServer.Call call) throws JSONException {
        return CloudServer.ok().put("data", new JSONArray(data("provinces")));
    }

    private JSONObject paper(String id) {
        for (JSONObject paper : data("papers")) {
            if (id.equals(paper.optString("id"))) {
                return paper;
            }
        }
        return null;
    }

    /** The subject's papers of the grade, area, year and type asked for ("0": any), pages from 1. */
    private Object papers(CloudServer.Call call) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject paper : data("papers")) {
            if (call.param("subject").equals(paper.optString("subject"))
                    && any(call.param("grade"), paper.optString("grade")) && any(call.param("area"), paper.optString("area"))
                    && any(call.param("application"), paper.optString("year"))
                    && any(call.param("questionType"), paper.optString("type"))) {
                list.add(new JSONObject().put("id", paper.getString("id")).put("title", paper.getString("title")));
            }
        }
        return CloudServer.ok().put("exams", page(list, call.param("page"), 1, call.param("pageSize")));
    }

    private static boolean any(String asked, String value) {
        return asked.isEmpty() || "0".equals(asked) || asked.equals(value);
    }

    private Object paperTypes(CloudServer.Call call) throws JSONException {
        return CloudServer.ok().put("types", new JSONArray(data("paperTypes")));
    }

    /** A paper's title and structure (section titles, their question ids) and its questions by id. */
    private Object paperDetail(CloudServer.Call call) throws JSONException {
        JSONObject paper = paper(call.param("paperId"));
        if (paper == null) {
            return CloudServer.fail("试卷不存在");
        }
        JSONArray titles = new JSONArray();
        JSONObject table = new JSONObject();
        JSONObject quests = new JSONObject();
        int count = 0;
        for (JSONObject section : CloudServer.list(paper.getJSONArray("sections"))) {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < section.getJSONArray("questions").length(); i++) {
                JSONObject question = question(section.getJSONArray("questions").getString(i));
                ids.put(new JSONObject().put("id", question.getString("ID")));
                quests.put(question.getString("ID"), new JSONObject().put("content", question.getString("Content"))
                        .put("type", question.getInt("type")));
                count++;
            }
            titles.put(section.getString("title"));
            table.put(section.getString("title"), ids);
        }
        return CloudServer.ok().put("quests", quests).put("detail", new JSONObject().put("id", paper.getString("id"))
                .put("title", paper.getString("title")).put("questionCount", count)
                .put("groupTitleList", titles).put("questionTable", table));
    }

    /**
     * The paper as the preview page shows it: every question with a box, all chosen at first;
     * its script does what the screen asks (select all, show answers, go to a question) and its
     * button hands the chosen ids to the screen (cloudApp.publish); read only, neither is shown.
     */
    private Object paperPage(CloudServer.Call call) throws Exception {
        JSONObject paper = paper(call.param("id"));
        if (paper == null) {
            throw new CloudServer.HttpError(404, "not_found", "No paper " + call.param("id"));
        }
        String box = "true".equals(call.param("readOnly")) ? "hidden" : "checkbox";
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><script>"
                + "function boxes(){return document.querySelectorAll('input.q');}"
                + "function chosen(){var a=[];boxes().forEach(function(b){if(b.checked)a.push(b.value);});return a;}"
                + "function count(){cloudApp.setSelectCount(chosen().length);}"
                + "function selectAll(){boxes().forEach(function(b){b.checked=true;});count();}"
                + "function deSelectAll(){boxes().forEach(function(b){b.checked=false;});count();}"
                + "function setEditable(e){}"
                + "function toggleAnswer(s){document.querySelectorAll('.answer').forEach(function(a){a.style.display=s?'block':'none';});}"
                + "function jumpToQuestion(id){document.getElementById('q'+id).scrollIntoView();}"
                + "function goBack(){}"
                + "</script></head><body><h2>").append(paper.getString("title")).append("</h2>");
        for (JSONObject section : CloudServer.list(paper.getJSONArray("sections"))) {
            html.append("<h3>").append(section.getString("title")).append("</h3>");
            for (int i = 0; i < section.getJSONArray("questions").length(); i++) {
                JSONObject question = question(section.getJSONArray("questions").getString(i));
                html.append("<div id=\"q").append(question.getString("ID")).append("\"><input class=\"q\" type=\"").append(box).append("\" checked value=\"")
                        .append(question.getString("ID")).append("\" onchange=\"count()\">").append(question.getString("Content"))
                        .append("<div class=\"answer\" style=\"display:none\">").append(question.optString("answer")).append("</div></div>");
            }
        }
        return html.append(box.equals("hidden") ? "" : "<button onclick=\"cloudApp.publish(chosen())\">布置</button>")
                .append("</body></html>").toString();
    }

    private JSONObject user(String uid) throws CloudServer.HttpError {
        JSONObject user = mServer.findUser(uid);
        if (user == null) {
            throw new CloudServer.HttpError(404, "not_found", "No user " + uid);
        }
        return user;
    }

    private static int favorite(JSONObject user, String type, String paperId) {
        List<JSONObject> favorites = CloudServer.list(user.optJSONArray("favorites"));
        for (int i = 0; i < favorites.size(); i++) {
            if (type.equals(favorites.get(i).optString("type")) && paperId.equals(favorites.get(i).optString("targetId"))) {
                return i;
            }
        }
        return -1;
    }

    /** Code 1 when the paper is one of the user's favourites of the type, else 0. */
    private Object isFavorite(CloudServer.Call call) throws Exception {
        return favorite(user(call.param("uid")), call.param("type"), call.param("paperId")) < 0
                ? new JSONObject().put("code", 0) : CloudServer.ok();
    }

    private Object addFavorite(CloudServer.Call call) throws Exception {
        JSONObject user = user(call.param("uid"));
        if (paper(call.param("paperId")) == null) {
            return CloudServer.fail("试卷不存在");
        }
        if (favorite(user, call.param("type"), call.param("paperId")) < 0) {
            user.append("favorites", new JSONObject().put("type", call.param("type"))
                    .put("targetId", call.param("paperId")).put("subjectCode", call.param("subject")));
        }
        return CloudServer.ok();
    }

    private Object deleteFavorite(CloudServer.Call call) throws Exception {
        JSONObject user = user(call.param("uid"));
        int at = favorite(user, call.param("type"), call.param("paperId"));
        if (at >= 0) {
            user.getJSONArray("favorites").remove(at);
        }
        return CloudServer.ok();
    }
}
