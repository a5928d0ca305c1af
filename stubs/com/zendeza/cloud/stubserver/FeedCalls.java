package com.zendeza.cloud.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): what the main screen's tabs load when they
 * open, computed from the homework the server holds (seed key "exercises"; each one has id, name,
 * type, teacherId, subject code, term, termName, the ids of its classes and the dates the app
 * reads) and from each user's favourites (user key "favorites").
 */
class FeedCalls {
    private final CloudServer mServer;

    private FeedCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        FeedCalls calls = new FeedCalls(server);
        server.route("/api/home/track", calls::homeTrack);
        server.route("/api/report/teacher", calls::teacherReports);
        server.route("/api/report/student/subjects", calls::reportSubjects);
        server.route("/api/collection/list", calls::collections);
    }

    /** The page of the list that the parameters page (from 0) and page size name; size 0 is all. */
    private static JSONArray page(List<JSONObject> list, String page, String size) {
        int count = size.isEmpty() || "0".equals(size) ? list.size() : Integer.parseInt(size);
        int from = Math.min(list.size(), (page.isEmpty() ? 0 : Integer.parseInt(page)) * count);
        return new JSONArray(list.subList(from, Math.min(list.size(), from + count)));
    }

    /** The homework given to one of the classes. */
    private List<JSONObject> exercisesOf(List<JSONObject> classes) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject exercise : mServer.exercises) {
            for (JSONObject clazz : classes) {
                if (CloudServer.contains(exercise.optJSONArray("classes"), clazz.optLong("id")) && !list.contains(exercise)) {
                    list.add(exercise);
                }
            }
        }
        return list;
    }

    /** The students whose homework the user follows: a student, a parent's children (or the one asked for). */
    private List<JSONObject> studentsOf(JSONObject user, String childId) {
        List<JSONObject> students = new ArrayList<>();
        if (user.optInt("role") == 2) {
            students.add(user);
        }
        JSONArray children = user.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            if (childId.isEmpty() || childId.equals(String.valueOf(children.optLong(i)))) {
                students.add(mServer.users.get(children.optLong(i)));
            }
        }
        return students;
    }

    /** The home feed: a teacher's homework, or each followed student's homework with the student. */
    private Object homeTrack(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("uid"));
        if (user == null) {
            return CloudServer.fail("用户不存在");
        }
        List<JSONObject> list = new ArrayList<>();
        List<JSONObject> students = "teacher".equals(call.param("role"))
                ? new ArrayList<JSONObject>() : studentsOf(user, call.param("childID"));
        List<JSONObject> owners = students.isEmpty() ? Collections.singletonList(user) : students;
        for (JSONObject owner : owners) {
            for (JSONObject exercise : exercisesOf(mServer.classesOf(owner))) {
                if ((!call.param("classID").isEmpty() && !CloudServer.contains(exercise.optJSONArray("classes"), Long.parseLong(call.param("classID"))))
                        || (!call.param("subject").isEmpty() && !call.param("subject").equals(exercise.optString("subject")))
                        || (students.isEmpty() && exercise.optLong("teacherId") != user.optLong("id"))) {
                    continue;
                }
                JSONObject subject = mServer.subjectOfCode(exercise.optInt("subject"));
                list.add(students.isEmpty() ? exercise : new JSONObject().put("id", exercise.getString("id") + "-" + owner.getLong("id"))
                        .put("userID", String.valueOf(owner.getLong("id"))).put("exerciseID", exercise.getString("id"))
                        .put("studentName", owner.optString("userNickName")).put("status", 0)
                        .put("subjectName", subject == null ? "" : subject.optString("name")).put("exercise", exercise));
            }
        }
        return CloudServer.ok().put("list", page(list, call.param("p"), call.param("ps")));
    }

    /** A teacher's term reports: one for each class, subject and term the teacher gave homework in. */
    private Object teacherReports(CloudServer.Call call) throws JSONException {
        JSONObject teacher = mServer.findUser(call.param("uid"));
        if (teacher == null) {
            return CloudServer.fail("用户不存在");
        }
        Map<String, JSONObject> reports = new LinkedHashMap<>();
        for (JSONObject clazz : mServer.classesOf(teacher)) {
            for (JSONObject exercise : exercisesOf(Collections.singletonList(clazz))) {
                if (exercise.optLong("teacherId") != teacher.optLong("id")) {
                    continue;
                }
                String key = clazz.getString("id") + "/" + exercise.optString("subject") + "/" + ReportCalls.term(exercise);
                JSONObject subject = mServer.subjectOfCode(exercise.optInt("subject"));
                if (!reports.containsKey(key)) {
                    reports.put(key, new JSONObject().put("classID", clazz.getString("id")).put("className", clazz.getString("name"))
                            .put("subjectID", exercise.optString("subject")).put("subjectName", subject == null ? "" : subject.optString("name"))
                            .put("term", ReportCalls.term(exercise))
                            .put("assignStuCount", clazz.getJSONArray("students").length()).put("assignTotal", 0));
                }
                reports.get(key).put("assignTotal", reports.get(key).getInt("assignTotal") + 1);
            }
        }
        return CloudServer.ok().put("reports", ReportCalls.withFigures(mServer, teacher, reports.values()));
    }

    /** The subjects a student (the child asked for) has been given homework in. */
    private Object reportSubjects(CloudServer.Call call) throws JSONException {
        JSONObject student = mServer.findUser(call.param("childID"));
        if (student == null) {
            return CloudServer.fail("用户不存在");
        }
        JSONArray subjects = new JSONArray();
        List<Integer> codes = new ArrayList<>();
        for (JSONObject exercise : exercisesOf(mServer.classesOf(student))) {
            JSONObject subject = mServer.subjectOfCode(exercise.optInt("subject"));
            if (subject != null && !codes.contains(exercise.optInt("subject"))) {
                codes.add(exercise.optInt("subject"));
                subjects.put(subject);
            }
        }
        return CloudServer.ok().put("subjects", subjects);
    }

    /** A page of the user's favourites of a type, with their count. */
    private Object collections(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("uid"));
        if (user == null) {
            return CloudServer.fail("用户不存在");
        }
        List<JSONObject> favorites = new ArrayList<>();
        for (JSONObject favorite : CloudServer.list(user.optJSONArray("favorites"))) {
            if (call.param("type").isEmpty() || call.param("type").equals(favorite.optString("type"))) {
                favorites.add(favorite);
            }
        }
        return CloudServer.ok().put("count", favorites.size())
                .put("favorites", page(favorites, call.param("page"), call.param("pageSize")));
    }
}
