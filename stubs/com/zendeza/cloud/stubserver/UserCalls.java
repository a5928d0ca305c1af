package com.zendeza.cloud.stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): users, a parent's children, classes,
 * subjects, and the points of check-ins and finished tasks.
 */
class UserCalls {
    private final CloudServer mServer;

    private UserCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        UserCalls calls = new UserCalls(server);
        server.routeOpenAndApi("/user/info", calls::userInfo);
        server.route("/api/user/children", calls::children);
        server.routeOpenAndApi("/user/children/add", calls::addChildren);
        server.route("/api/user/checkin", calls::checkIn);
        server.route("/api/user/bonus", calls::bonus);
        server.route("/api/user/classes", calls::userClasses);
        server.routeOpenAndApi("/subjects", calls::subjects);
        server.route("/api/class/list", calls::classList);
        server.routeOpenAndApi("/class/info", calls::classInfo);
        server.route("/api/class/detail", calls::classDetail);
    }

    private Object userInfo(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("userName"));
        return user == null ? CloudServer.fail("用户不存在") : CloudServer.ok().put("user", mServer.userJson(user));
    }

    private Object children(CloudServer.Call call) throws JSONException {
        JSONObject parent = mServer.findUser(call.param("parentID"));
        if (parent == null) {
            return CloudServer.fail("用户不存在");
        }
        JSONArray children = new JSONArray();
        JSONArray ids = parent.optJSONArray("children");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject child = mServer.users.get(ids.getLong(i));
            JSONObject json = mServer.userJson(child);
            children.put(new JSONObject().put("id", String.valueOf(child.getLong("id")))
                    .put("userName", child.getString("userName")).put("userNickName", child.optString("userNickName"))
                    .put("schoolName", json.optString("schoolName")).put("avatar", child.optString("avatar")));
        }
        return CloudServer.ok().put("children", children);
    }

    /** Binds students, named by user name or id and joined by commas, to the parent. */
    private Object addChildren(CloudServer.Call call) throws JSONException {
        JSONObject parent = mServer.findUser(call.param("parentID"));
        if (parent == null || parent.optInt("role") != 5) {
            return CloudServer.fail("家长账号不存在");
        }
        List<Long> ids = new ArrayList<>();
        for (String name : call.param("children").split(",")) {
            JSONObject child = mServer.findUser(name.trim());
            if (child == null || child.optInt("role") != 2) {
                return CloudServer.fail("学生账号不存在：" + name);
            }
            ids.add(child.getLong("id"));
        }
        if (!parent.has("children")) {
            parent.put("children", new JSONArray());
        }
        for (long id : ids) {
            if (!CloudServer.contains(parent.getJSONArray("children"), id)) {
                parent.getJSONArray("children").put(id);
            }
        }
        return CloudServer.ok();
    }

    /** Adds points to the user; the toast the app shows. */
    private String addPoints(JSONObject user, int points) throws JSONException {
        user.put("points", user.optInt("points") + points);
        return "积分+" + points;
    }

    /** The first check-in of a day earns points. */
    private Object checkIn(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("uid"));
        if (user == null) {
            return CloudServer.fail("用户不存在");
        }
        long today = LocalDate.now().toEpochDay();
        if (user.optLong("checkInDay") == today) {
            return CloudServer.ok();
        }
        user.put("checkInDay", today);
        return CloudServer.ok().put("toast", "签到成功，" + addPoints(user, mServer.settings.getInt("checkInPoints")));
    }

    /** A task (order type, exam, class) earns its points once. */
    private Object bonus(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("uid"));
        if (user == null) {
            return CloudServer.fail("用户不存在");
        }
        String task = call.param("orderType") + "/" + call.param("examId") + "/" + call.param("courseId");
        JSONArray done = user.optJSONArray("tasksDone");
        for (int i = 0; done != null && i < done.length(); i++) {
            if (task.equals(done.getString(i))) {
                return CloudServer.ok();
            }
        }
        user.put("tasksDone", (done == null ? new JSONArray() : done).put(task));
        return CloudServer.ok().put("toast", addPoints(user, mServer.settings.getInt("taskPoints")));
    }

    /** A teacher's classes, class limit and subjects; another user's (first) class. */
    private Object userClasses(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("uid"));
        if (user == null) {
            return CloudServer.fail("用户不存在");
        }
        List<JSONObject> classes = mServer.classesOf(user);
        JSONObject reply = CloudServer.ok();
        if ("3".equals(call.param("role"))) {
            JSONArray array = new JSONArray();
            for (JSONObject clazz : classes) {
                array.put(mServer.classJson(clazz));
            }
            JSONArray subjects = new JSONArray();
            JSONArray digits = user.optJSONArray("subjects");
            for (int i = 0; digits != null && i < digits.length(); i++) {
                JSONObject subject = mServer.subjectOfCode(Integer.parseInt(user.optString("stage", "0") + digits.getString(i)));
                if (subject != null) {
                    // a teacher's own subjects by their digit, which the app puts after the stage
                    subjects.put(new JSONObject(subject.toString()).put("code", digits.getInt(i)));
                }
            }
            reply.put("classes", array).put("classLimit", mServer.settings.getInt("classLimit")).put("subjects", subjects);
        } else if (!classes.isEmpty()) {
            reply.put("class", mServer.classJson(classes.get(0)));
        }
        return reply;
    }

    /** The subjects taught in the classes given (ids joined by commas), else in the user's classes. */
    private Object subjects(CloudServer.Call call) throws JSONException {
        List<JSONObject> classes = new ArrayList<>();
        for (String id : call.param("classID").split(",")) {
            if (mServer.classes.containsKey(id.trim())) {
                classes.add(mServer.classes.get(id.trim()));
            }
        }
        JSONObject user = mServer.findUser(call.param("uid"));
        if (classes.isEmpty() && user != null) {
            classes = mServer.classesOf(user);
        }
        List<Integer> codes = new ArrayList<>();
        for (JSONObject clazz : classes) {
            JSONArray array = clazz.optJSONArray("subjects");
            for (int i = 0; array != null && i < array.length(); i++) {
                if (!codes.contains(array.getInt(i))) {
                    codes.add(array.getInt(i));
                }
            }
        }
        JSONArray subjects = new JSONArray();
        for (int code : codes) {
            subjects.put(mServer.subjectOfCode(code));
        }
        return CloudServer.ok().put("subjects", subjects);
    }

    /** A page (from 0) of the school's classes of a stage and grade (of the stage) that the teacher is not in. */
    private Object classList(CloudServer.Call call) throws JSONException {
        List<JSONObject> matching = new ArrayList<>();
        JSONObject teacher = mServer.findUser(call.param("teacherId"));
        for (JSONObject clazz : mServer.classes.values()) {
            if (clazz.optString("schoolId").equals(call.param("schoolId"))
                    && clazz.optString("stage").equals(call.param("stage"))
                    && clazz.optInt("grade") == ClassCalls.grade(call.param("stage"), call.param("grade"))
                    && (teacher == null || !mServer.classesOf(teacher).contains(clazz))) {
                matching.add(clazz);
            }
        }
        int size = call.param("pageSize").isEmpty() ? 10 : Integer.parseInt(call.param("pageSize"));
        int from = (call.param("page").isEmpty() ? 0 : Integer.parseInt(call.param("page"))) * size;
        JSONArray classes = new JSONArray();
        for (JSONObject clazz : matching.subList(Math.min(from, matching.size()), Math.min(from + size, matching.size()))) {
            classes.put(mServer.classJson(clazz));
        }
        return CloudServer.ok().put("classes", classes);
    }

    private Object classInfo(CloudServer.Call call) throws JSONException {
        JSONObject clazz = mServer.classes.get(call.param("classID"));
        if (clazz == null) {
            return CloudServer.fail("班级不存在");
        }
        JSONObject json = mServer.classJson(clazz);
        JSONObject boss = mServer.findUser(clazz.optString("boss"));
        return CloudServer.ok().put("id", json.get("id")).put("name", json.get("name")).put("boss", boss == null ? "" : boss.optString("userNickName"))
                .put("school", json.get("school")).put("schoolId", json.get("schoolId")).put("status", json.get("status"));
    }

    /** A class with its students (and their parents' mobiles) and teachers. */
    private Object classDetail(CloudServer.Call call) throws JSONException {
        JSONObject clazz = mServer.classes.get(call.param("classID"));
        if (clazz == null) {
            return CloudServer.fail("班级不存在");
        }
        JSONArray students = new JSONArray();
        JSONArray ids = clazz.optJSONArray("students");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject student = mServer.users.get(ids.getLong(i));
            String parentNumber = "";
            for (JSONObject user : mServer.users.values()) {
                if (parentNumber.isEmpty() && CloudServer.contains(user.optJSONArray("children"), ids.getLong(i))) {
                    parentNumber = user.optString("mobile");
                }
            }
            students.put(new JSONObject().put("id", String.valueOf(ids.getLong(i)))
                    .put("userName", student.getString("userName")).put("userNickName", student.optString("userNickName"))
                    .put("parentNumber", parentNumber));
        }
        JSONObject json = mServer.classJson(clazz);
        // the member lists show a teacher's subject as it comes: by its name
        for (JSONObject teacher : CloudServer.list(json.getJSONArray("teachers"))) {
            JSONObject subject = mServer.subjectOfCode(teacher.getInt("subject"));
            teacher.put("subject", subject == null ? teacher.getString("subject") : subject.getString("name"));
        }
        return CloudServer.ok().put("id", json.get("id")).put("name", json.get("name"))
                .put("number", json.get("classNumber")).put("bossId", json.get("boss"))
                .put("schoolId", json.get("schoolId")).put("studentSize", json.get("studentSize"))
                .put("students", students).put("teachers", json.get("teachers"));
    }
}
