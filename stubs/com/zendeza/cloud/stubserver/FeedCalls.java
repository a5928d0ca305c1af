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
 * open, computed from the homeworks the server holds (see HomeworkCalls; the term reports group
 * them by term, see ReportCalls) and from each user's favourites (user key "favorites").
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
        for (JSONObject exercise : mServer.homeworks.values()) {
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
                        || (students.isEmpty() && exercise.optLong("teacherId") != user.optLong("id"))
                        || (!students.isEmpty() && exercise.getLong("startDate") > System.currentTimeMillis())) {
                    continue;
                }
                list.add(students.isEmpty() ? teacherTrack(exercise) : studentTrack(exercise, owner));
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(created(b), created(a)));
        return CloudServer.ok().put("list", page(list, call.param("p"), call.param("ps")));
    }

    /** When the item's homework was published (its start when the seed gives no time). */
    private static long created(JSONObject track) {
        JSONObject date = track.has("createTime") ? track.optJSONObject("createTime") : track.optJSONObject("exercise").optJSONObject("startDate");
        return Long.parseLong(date.optString("time"));
    }

    /** A date as the app reads it: the time in ms as text, the year from 1900 and the month from 0. */
    static JSONObject date(long millis) throws JSONException {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return new JSONObject().put("time", String.valueOf(millis))
                .put("year", calendar.get(java.util.Calendar.YEAR) - 1900).put("month", calendar.get(java.util.Calendar.MONTH));
    }

    /** The homework's question count: its exercise questions or all its paper's. */
    private static int questionCount(JSONObject homework) throws JSONException {
        int count = homework.has("questions") ? homework.getJSONArray("questions").length() : 0;
        for (JSONObject section : CloudServer.list(homework.optJSONArray("sections"))) {
            count += section.getJSONArray("questions").length();
        }
        return count;
    }

    /** The ids of a message's images: the last part of each image's url. */
    private static JSONArray images(JSONObject homework) throws JSONException {
        JSONArray ids = new JSONArray();
        for (JSONObject image : CloudServer.list(homework.optJSONArray("images"))) {
            String url = image.optString("url");
            ids.put(url.substring(url.lastIndexOf('/') + 1));
        }
        return ids;
    }

    /** The fields that a teacher's and a student's item of a homework share. */
    private static JSONObject track(JSONObject homework) throws JSONException {
        int attachments = 0;
        for (String media : new String[] {"speeches", "images", "documents"}) {
            attachments += homework.has(media) ? homework.getJSONArray(media).length() : 0;
        }
        return new JSONObject().put("name", homework.getString("name")).put("type", homework.getInt("type"))
                .put("usePen", homework.optBoolean("usePen")).put("msgAbstract", homework.optString("msgAbstract"))
                .put("quesCount", questionCount(homework)).put("attachmentCount", attachments)
                .put("startDate", date(homework.getLong("startDate"))).put("dueDate", date(homework.getLong("dueDate")));
    }

    /**
     * A teacher's item: the homework with its classes, the students given it, those who handed it
     * in (status 3 or more) and those corrected (5); status 2 while it has not started, else 1.
     */
    private JSONObject teacherTrack(JSONObject homework) throws JSONException {
        StringBuilder names = new StringBuilder();
        List<Long> students = new ArrayList<>();
        for (int i = 0; i < homework.getJSONArray("classes").length(); i++) {
            JSONObject clazz = mServer.classes.get(homework.getJSONArray("classes").getString(i));
            names.append(names.length() > 0 ? "，" : "").append(clazz.getString("name"));
            for (int s = 0; s < clazz.getJSONArray("students").length(); s++) {
                if (!students.contains(clazz.getJSONArray("students").getLong(s))) {
                    students.add(clazz.getJSONArray("students").getLong(s));
                }
            }
        }
        int complete = 0;
        int corrected = 0;
        for (long student : students) {
            int status = HomeworkCalls.assignment(homework, String.valueOf(student)).getInt("status");
            complete += status >= 3 ? 1 : 0;
            corrected += status == 5 ? 1 : 0;
        }
        return track(homework).put("id", homework.getString("id")).put("assignClasses", names.toString())
                .put("status", homework.getLong("startDate") > System.currentTimeMillis() ? 2 : 1)
                .put("videoCount", homework.has("videos") ? homework.getJSONArray("videos").length() : 0)
                .put("assignStuCount", students.size()).put("completeStuCount", complete).put("correctionCount", corrected)
                .put("images", images(homework)).put("createTime", date(homework.optLong("createTime", homework.getLong("startDate"))));
    }

    /**
     * A student's item (for the student or a parent): the assignment's id and status (1 not done,
     * 3 handed in, 5 corrected), its right answers and score, and the homework under "exercise".
     */
    private JSONObject studentTrack(JSONObject homework, JSONObject student) throws JSONException {
        JSONObject assignment = HomeworkCalls.assignment(homework, String.valueOf(student.getLong("id")));
        int right = 0;
        for (java.util.Iterator<String> ids = assignment.getJSONObject("answers").keys(); ids.hasNext(); ) {
            right += assignment.getJSONObject("answers").getJSONObject(ids.next()).optBoolean("right") ? 1 : 0;
        }
        JSONObject subject = mServer.subjectOfCode(homework.optInt("subject"));
        String stage = subject == null ? "" : new String[] {"", "小学", "初中", "高中"}[subject.optInt("stage")];
        JSONObject track = new JSONObject().put("id", homework.getString("id") + "-" + student.getLong("id"))
                .put("userID", String.valueOf(student.getLong("id"))).put("exerciseID", homework.getString("id"))
                .put("studentName", student.optString("userNickName")).put("status", assignment.getInt("status"))
                .put("subjectName", subject == null ? "" : stage + subject.optString("name")).put("rightCount", right)
                .put("images", images(homework)).put("exercise", track(homework));
        return assignment.has("score") ? track.put("totalScore", assignment.getString("score")) : track;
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

    /** A page of the user's favourites of a type (-1: all), with their count. */
    private Object collections(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("uid"));
        if (user == null) {
            return CloudServer.fail("用户不存在");
        }
        List<JSONObject> favorites = new ArrayList<>();
        for (JSONObject favorite : CloudServer.list(user.optJSONArray("favorites"))) {
            if (call.param("type").isEmpty() || "-1".equals(call.param("type")) || call.param("type").equals(favorite.optString("type"))) {
                favorites.add(favorite);
            }
        }
        return CloudServer.ok().put("count", favorites.size())
                .put("favorites", page(favorites, call.param("page"), call.param("pageSize")));
    }
}
