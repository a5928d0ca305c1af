package com.zendeza.cloud.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): creating and joining classes, a class's
 * members (the head teacher, teachers waiting for approval, students and their passwords),
 * handing a class's subject to another teacher, the school system, stopping, quitting and
 * deleting a class, and a school's teachers of a subject. A class's number is its id; a member
 * teacher is {teacherId, subject (index), isPass}. The stages' grades count on from the one
 * before: stage 1 grades 1-6, stage 2 grades 7-9, stage 3 grades 10-12.
 */
class ClassCalls {
    private static final String[] GRADES = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级",
            "七年级", "八年级", "九年级", "高一", "高二", "高三"};
    private static final int[] FIRST_GRADE = {0, 1, 7, 10};

    private final CloudServer mServer;

    private ClassCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        ClassCalls calls = new ClassCalls(server);
        server.route("/api/class/precheck", calls::preCheck);
        server.route("/api/class/join", calls::teacherJoin);
        server.route("/api/class/student/join", calls::studentJoin);
        server.route("/api/class/teacher/check", calls::checkTeachers);
        server.route("/api/class/stop", calls::stop);
        server.route("/api/class/quit", calls::quit);
        server.route("/api/class/delete", calls::delete);
        server.route("/api/class/system", calls::system);
        server.route("/api/class/teacher/change", calls::transfer);
        server.route("/api/class/boss", calls::setBoss);
        server.route("/api/class/teacher/remove", calls::removeTeachers);
        server.route("/api/class/student/password", calls::resetPasswords);
        server.route("/api/class/student/remove", calls::removeStudents);
        server.route("/api/school/teachers", calls::schoolTeachers);
        server.route("/api/user/modify", calls::modifyUser);
    }

    /** The grade (1 to 12) of the stage's grade that the grade wheel numbers from 1. */
    static int grade(String stage, String gradeOfStage) {
        return FIRST_GRADE[Integer.parseInt(stage)] + Integer.parseInt(gradeOfStage) - 1;
    }

    private static JSONObject member(JSONObject clazz, long teacherId) {
        for (JSONObject member : CloudServer.list(clazz.optJSONArray("teachers"))) {
            if (member.optLong("teacherId") == teacherId) {
                return member;
            }
        }
        return null;
    }

    private static boolean isBoss(JSONObject clazz, JSONObject user) {
        return clazz.optString("boss").equals(String.valueOf(user.optLong("id")));
    }

    private static void remove(JSONArray array, Object item) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (String.valueOf(array.opt(i)).equals(String.valueOf(item))) {
                array.remove(i);
            }
        }
    }

    /** The ids of a JSON body {"ids":[...]}. */
    private static JSONArray ids(CloudServer.Call call) throws JSONException {
        return new JSONObject(call.body).getJSONArray("ids");
    }

    /**
     * Why the user may not change the class with the password sent (wrong password, not its
     * teacher, not its head teacher when bossOnly), or null when the change is allowed.
     */
    private JSONObject refusal(CloudServer.Call call, JSONObject clazz, boolean bossOnly) throws JSONException {
        if (clazz == null) {
            return CloudServer.fail("班级不存在");
        } else if (call.param("password").isEmpty() || !CloudServer.passwordMatches(call.user, call.param("password"))) {
            return CloudServer.fail("密码错误");
        } else if (member(clazz, call.user.getLong("id")) == null) {
            return CloudServer.fail("你不是该班级的老师");
        }
        return bossOnly && !isBoss(clazz, call.user) ? CloudServer.fail("只有班主任可以操作") : null;
    }

    private String subjectName(int code) throws JSONException {
        JSONObject subject = mServer.subjectOfCode(code);
        return subject == null ? String.valueOf(code) : subject.getString("name");
    }

    private JSONObject clazz(CloudServer.Call call) {
        return mServer.classes.get(call.param("classID"));
    }

    /** Why the teacher can't join the class, or null: a class has one teacher of each subject. */
    private String joinRefusal(JSONObject clazz, JSONObject teacher) throws JSONException {
        if (clazz.optInt("status") == 1) {
            return "该班级已停用";
        } else if (member(clazz, teacher.getLong("id")) != null) {
            return "你已在" + clazz.getString("name");
        }
        String subject = teacher.getJSONArray("subjects").getString(0);
        for (JSONObject member : CloudServer.list(clazz.optJSONArray("teachers"))) {
            if (subject.equals(member.optString("subject"))) {
                return "该班级已有" + subjectName(clazz.getInt("stage") * 10 + Integer.parseInt(subject)) + "老师";
            }
        }
        return null;
    }

    private void addTeacher(JSONObject clazz, JSONObject teacher, int isPass) throws JSONException {
        String subject = teacher.getJSONArray("subjects").getString(0);
        clazz.getJSONArray("teachers").put(new JSONObject().put("teacherId", teacher.getLong("id"))
                .put("subject", subject).put("isPass", isPass));
        int code = clazz.getInt("stage") * 10 + Integer.parseInt(subject);
        if (!CloudServer.contains(clazz.getJSONArray("subjects"), code)) {
            clazz.getJSONArray("subjects").put(code);
        }
    }

    /**
     * Creates the named classes of the school's grade that don't exist yet, with the teacher as
     * head teacher ("classes"); those that exist are offered to join ("existing").
     */
    private Object preCheck(CloudServer.Call call) throws JSONException {
        int stage = Integer.parseInt(call.param("stage"));
        int grade = grade(call.param("stage"), call.param("grade"));
        JSONArray existing = new JSONArray();
        JSONArray created = new JSONArray();
        for (String name : call.param("names").split(",")) {
            String full = GRADES[grade - 1] + name.trim();
            JSONObject clazz = null;
            for (JSONObject other : mServer.classes.values()) {
                if (other.optString("schoolId").equals(call.param("schoolId")) && other.optInt("grade") == grade
                        && other.optString("name").equals(full)) {
                    clazz = other;
                }
            }
            if (clazz != null) {
                if (member(clazz, call.user.getLong("id")) == null) {
                    existing.put(mServer.classJson(clazz));
                }
                continue;
            }
            String prefix = call.param("schoolId") + String.format("%02d", grade);
            int number = 1;
            while (mServer.classes.containsKey(prefix + String.format("%03d", number))) {
                number++;
            }
            String id = prefix + String.format("%03d", number);
            clazz = new JSONObject().put("id", id).put("name", full).put("classNumber", id)
                    .put("schoolId", call.param("schoolId")).put("boss", String.valueOf(call.user.getLong("id")))
                    .put("stage", stage).put("grade", grade).put("type", 0).put("status", 0)
                    .put("subjects", new JSONArray()).put("teachers", new JSONArray()).put("students", new JSONArray());
            addTeacher(clazz, call.user, 1);
            mServer.classes.put(id, clazz);
            created.put(mServer.classJson(clazz));
        }
        return CloudServer.ok().put("existing", existing).put("classes", created);
    }

    /** The teacher joins the classes, waiting for the head teacher's approval. */
    private Object teacherJoin(CloudServer.Call call) throws JSONException {
        List<JSONObject> classes = new ArrayList<>();
        for (String id : call.param("classIds").split(",")) {
            JSONObject clazz = mServer.classes.get(id.trim());
            String refusal = clazz == null ? "班级不存在" : joinRefusal(clazz, call.user);
            if (refusal != null) {
                return CloudServer.fail(refusal);
            }
            classes.add(clazz);
        }
        for (JSONObject clazz : classes) {
            addTeacher(clazz, call.user, 0);
        }
        return CloudServer.ok();
    }

    /** A student joins one class, by its number. */
    private Object studentJoin(CloudServer.Call call) throws JSONException {
        JSONObject clazz = clazz(call);
        if (clazz == null) {
            return CloudServer.fail("班级不存在");
        } else if (clazz.optInt("status") == 1) {
            return CloudServer.fail("该班级已停用");
        } else if (!mServer.classesOf(call.user).isEmpty()) {
            return CloudServer.fail("你已加入" + mServer.classesOf(call.user).get(0).getString("name"));
        }
        clazz.getJSONArray("students").put(call.user.getLong("id"));
        return CloudServer.ok();
    }

    /** The head teacher lets waiting teachers in (isPass) or turns them away: {"data":[{uid,cid,isPass}]}. */
    private Object checkTeachers(CloudServer.Call call) throws JSONException {
        for (JSONObject check : CloudServer.list(new JSONObject(call.body).getJSONArray("data"))) {
            JSONObject clazz = mServer.classes.get(check.optString("cid"));
            JSONObject member = clazz == null ? null : member(clazz, check.optLong("uid"));
            if (member == null || !isBoss(clazz, call.user)) {
                return CloudServer.fail("只有班主任可以审核");
            } else if (check.optBoolean("isPass")) {
                member.put("isPass", 1);
            } else {
                clazz.getJSONArray("teachers").remove(CloudServer.list(clazz.getJSONArray("teachers")).indexOf(member));
            }
        }
        return CloudServer.ok();
    }

    private Object stop(CloudServer.Call call) throws JSONException {
        JSONObject refusal = refusal(call, clazz(call), true);
        if (refusal == null) {
            clazz(call).put("status", 1);
        }
        return refusal != null ? refusal : CloudServer.ok();
    }

    /** A teacher leaves the class; the head teacher hands that role on first. */
    private Object quit(CloudServer.Call call) throws JSONException {
        JSONObject clazz = clazz(call);
        JSONObject refusal = refusal(call, clazz, false);
        if (refusal != null) {
            return refusal;
        } else if (isBoss(clazz, call.user)) {
            return CloudServer.fail("你是班主任，请先将班主任转给其他老师");
        }
        clazz.getJSONArray("teachers").remove(CloudServer.list(clazz.getJSONArray("teachers"))
                .indexOf(member(clazz, call.user.getLong("id"))));
        return CloudServer.ok();
    }

    /** Deletes a stopped class with its data. */
    private Object delete(CloudServer.Call call) throws JSONException {
        JSONObject refusal = refusal(call, clazz(call), true);
        if (refusal != null) {
            return refusal;
        } else if (clazz(call).optInt("status") != 1) {
            return CloudServer.fail("请先停用班级");
        }
        mServer.classes.remove(call.param("classID"));
        return CloudServer.ok();
    }

    /** Sets the school system: 1 six-three, 2 five-four. */
    private Object system(CloudServer.Call call) throws JSONException {
        JSONObject refusal = refusal(call, clazz(call), true);
        if (refusal != null) {
            return refusal;
        } else if (!call.param("type").matches("[12]")) {
            return CloudServer.fail("学制不正确");
        }
        clazz(call).put("type", Integer.parseInt(call.param("type")));
        return CloudServer.ok();
    }

    /** Hands the teacher's subject in the class (and the head teacher's role) to another teacher. */
    private Object transfer(CloudServer.Call call) throws JSONException {
        JSONObject clazz = clazz(call);
        JSONObject refusal = refusal(call, clazz, false);
        JSONObject teacher = mServer.findUser(call.param("teacherId"));
        if (refusal != null) {
            return refusal;
        } else if (teacher == null || teacher.optInt("role") != 3 || member(clazz, teacher.getLong("id")) != null) {
            return CloudServer.fail("不能转给该老师");
        }
        member(clazz, call.user.getLong("id")).put("teacherId", teacher.getLong("id")).put("isPass", 1);
        if (isBoss(clazz, call.user)) {
            clazz.put("boss", String.valueOf(teacher.getLong("id")));
        }
        return CloudServer.ok();
    }

    /** The head teacher makes another approved teacher of the class head teacher. */
    private Object setBoss(CloudServer.Call call) throws JSONException {
        JSONObject clazz = clazz(call);
        JSONObject refusal = refusal(call, clazz, true);
        JSONObject member = refusal != null ? null : member(clazz, Long.parseLong(call.param("teacherId")));
        if (refusal == null && (member == null || member.optInt("isPass") != 1)) {
            refusal = CloudServer.fail("该老师不在班级中");
        }
        if (refusal == null) {
            clazz.put("boss", call.param("teacherId"));
        }
        return refusal != null ? refusal : CloudServer.ok();
    }

    /** The head teacher's refusal of a change of the class's members, or null. */
    private JSONObject bossRefusal(CloudServer.Call call) throws JSONException {
        JSONObject clazz = clazz(call);
        return clazz == null ? CloudServer.fail("班级不存在")
                : isBoss(clazz, call.user) ? null : CloudServer.fail("只有班主任可以操作");
    }

    private Object removeTeachers(CloudServer.Call call) throws JSONException {
        JSONObject refusal = bossRefusal(call);
        if (refusal != null) {
            return refusal;
        }
        JSONArray ids = ids(call);
        for (int i = 0; i < ids.length(); i++) {
            JSONObject member = member(clazz(call), ids.getLong(i));
            if (member != null && !clazz(call).optString("boss").equals(ids.getString(i))) {
                clazz(call).getJSONArray("teachers").remove(CloudServer.list(clazz(call).getJSONArray("teachers")).indexOf(member));
            }
        }
        return CloudServer.ok();
    }

    /** Sets the password (the call's "password") of the class's students given. */
    private Object resetPasswords(CloudServer.Call call) throws JSONException {
        JSONObject refusal = bossRefusal(call);
        if (refusal != null) {
            return refusal;
        } else if (call.param("password").isEmpty()) {
            return CloudServer.fail("密码不能为空");
        }
        JSONArray ids = ids(call);
        for (int i = 0; i < ids.length(); i++) {
            if (CloudServer.contains(clazz(call).getJSONArray("students"), ids.getLong(i))) {
                mServer.users.get(ids.getLong(i)).put("password", call.param("password"));
            }
        }
        return CloudServer.ok();
    }

    private Object removeStudents(CloudServer.Call call) throws JSONException {
        JSONObject refusal = bossRefusal(call);
        if (refusal != null) {
            return refusal;
        }
        JSONArray ids = ids(call);
        for (int i = 0; i < ids.length(); i++) {
            remove(clazz(call).getJSONArray("students"), ids.getLong(i));
        }
        return CloudServer.ok();
    }

    /** The school's teachers of a subject code (stage and subject index), with their class counts. */
    private Object schoolTeachers(CloudServer.Call call) throws JSONException {
        int code = Integer.parseInt(call.param("subject"));
        JSONArray teachers = new JSONArray();
        for (JSONObject user : mServer.users.values()) {
            JSONArray subjects = user.optJSONArray("subjects");
            if (user.optInt("role") == 3 && user.optString("schoolId").equals(call.param("schoolId"))
                    && user.optString("stage").equals(String.valueOf(code / 10))
                    && subjects != null && subjects.toString().contains("\"" + code % 10 + "\"")) {
                String id = String.valueOf(user.getLong("id"));
                teachers.put(new JSONObject().put("id", id).put("teacherId", id).put("name", user.getString("userName"))
                        .put("nickName", user.optString("userNickName")).put("subject", subjectName(code))
                        .put("phoneNumber", user.optString("mobile")).put("classCount", mServer.classesOf(user).size()));
            }
        }
        return CloudServer.ok().put("teachers", teachers).put("maxClassCount", mServer.settings.getInt("classLimit"));
    }

    /** Changes a user's name: the user's own, or by a head teacher a student's of the class. */
    private Object modifyUser(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("uid"));
        boolean allowed = user == call.user;
        for (JSONObject clazz : user == null ? new ArrayList<JSONObject>() : mServer.classesOf(user)) {
            allowed |= Boolean.parseBoolean(call.param("byTeacher")) && isBoss(clazz, call.user);
        }
        if (!allowed) {
            return CloudServer.fail("不能修改该用户");
        }
        String name = new JSONObject(call.body).optString("userNickName");
        if (!name.isEmpty()) {
            user.put("userNickName", name);
        }
        return CloudServer.ok();
    }
}
