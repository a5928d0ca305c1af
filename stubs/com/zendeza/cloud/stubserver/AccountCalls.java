/*
 * Answers the account paths that register binds on the given CloudServer; each handler reads the
 * call's parameters and changes the server's users, classes and authCodes in place. An account is
 * found by user name or mobile with a matching password, and one with role 0 gets code 3 instead
 * of a login reply. Logins, binds, registrations and host-app lookups end in loginReply, which
 * adds the user's class ids and subjects. New users take an id one past the largest key in users,
 * from 1. An auth code lasts until a reset uses it or a new send replaces it.
 */
package com.zendeza.cloud.stubserver;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): logging in, tokens, passwords and the
 * auth codes that a text message would carry (here printed to the server's output).
 */
class AccountCalls {
    private final CloudServer mServer;
    private final Random mRandom = new Random();

    private AccountCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        AccountCalls calls = new AccountCalls(server);
        server.route("/open/login/app", calls::login);
        server.route("/open/login", calls::login);
        server.route("/open/login/secured", calls::login);
        server.route("/op/user/find", calls::findUserByVirtualId);
        server.route("/op/user/save", calls::addOrUpdateOpUser);
        server.route("/op/user/login", calls::loginByUserId);
        server.route("/oauth/token", calls::token);
        server.route("/oauth/revoke", calls::revoke);
        server.route("/open/user/password", calls::originPassword);
        server.route("/open/user/mobile", calls::usersOfMobile);
        server.route("/open/authcode/send", calls::sendAuthCode);
        server.route("/open/authcode/check", calls::checkAuthCode);
        server.route("/open/user/password/reset", calls::resetPassword);
        server.route("/api/user/password/update", calls::updatePassword);
        server.route("/open/user/register", calls::register);
        server.route("/open/user/bind", calls::bind);
    }

    /** The user of an account (user name or mobile) whose password is the one sent, or null. */
    private JSONObject account(String account, String password) {
        for (JSONObject user : mServer.users.values()) {
            if ((account.equals(user.optString("userName")) || account.equals(user.optString("mobile")))
                    && CloudServer.passwordMatches(user, password)) {
                return user;
            }
        }
        return null;
    }

    /** What a login answers: the user, a teacher's subjects and the ids of the user's classes. */
    private JSONObject loginReply(JSONObject user) throws JSONException {
        JSONArray classIds = new JSONArray();
        for (JSONObject clazz : mServer.classesOf(user)) {
            classIds.put(clazz.getString("id"));
        }
        JSONArray subjects = user.optJSONArray("subjects");
        return CloudServer.ok().put("user", mServer.userJson(user)).put("classes", classIds)
                .put("subject", subjects == null ? new JSONArray() : subjects);
    }

    private Object login(CloudServer.Call call) throws JSONException {
        JSONObject user = account(call.param("account"), call.param("password"));
        if (user != null && user.optInt("role") == 0) {
            // an account with no role yet (made elsewhere): the app has it bound as a student or parent
            return new JSONObject().put("code", 3).put("msg", "请选择身份并绑定账号");
        }
        return user == null ? CloudServer.fail("账号或密码错误") : loginReply(user);
    }

    private JSONObject userOfVirtualId(String virtualId) {
        for (JSONObject user : mServer.users.values()) {
            if (!virtualId.isEmpty() && virtualId.equals(user.optString("virtualId"))) {
                return user;
            }
        }
        return null;
    }

    private Object findUserByVirtualId(CloudServer.Call call) throws JSONException {
        JSONObject user = userOfVirtualId(call.param("name"));
        return user == null ? CloudServer.fail("用户不存在") : CloudServer.ok().put("uid", String.valueOf(user.getLong("id")));
    }

    /** A host app's user: made on first sight with a new password, its role and city kept up to date. */
    private Object addOrUpdateOpUser(CloudServer.Call call) throws JSONException {
        String virtualId = call.param("name");
        if (virtualId.isEmpty()) {
            return CloudServer.fail("缺少用户标识");
        }
        JSONObject user = userOfVirtualId(virtualId);
        if (user == null) {
            long id = 1;
            for (long used : mServer.users.keySet()) {
                id = Math.max(id, used + 1);
            }
            user = new JSONObject().put("id", id).put("userName", "op" + id).put("virtualId", virtualId)
                    .put("password", UUID.randomUUID().toString().substring(0, 8)).put("userNickName", virtualId);
            mServer.users.put(id, user);
        }
        user.put("role", call.param("role").matches("[235]") ? Integer.parseInt(call.param("role")) : user.optInt("role", 2));
        user.put("cityId", call.param("cityId"));
        return loginReply(user).put("password", user.getString("password"));
    }

    private Object loginByUserId(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("uid"));
        return user == null ? CloudServer.fail("用户不存在") : loginReply(user).put("password", user.getString("password"));
    }

    private Object token(CloudServer.Call call) throws Exception {
        switch (call.param("grant_type")) {
            case "password":
                JSONObject user = account(call.param("username"), call.param("password"));
                if (user == null) {
                    throw new CloudServer.HttpError(401, "invalid_grant", "Bad credentials");
                }
                return mServer.issueToken(user);
            case "refresh_token":
                return mServer.refreshToken(call.param("refresh_token"));
            default:
                throw new CloudServer.HttpError(400, "unsupported_grant_type", "Unsupported grant type");
        }
    }

    private Object revoke(CloudServer.Call call) throws JSONException {
        mServer.revokeToken(call.param("token"));
        return CloudServer.ok();
    }

    /** The password that a 403 makes the app ask for again to get a new token. */
    private Object originPassword(CloudServer.Call call) throws JSONException {
        JSONObject user = mServer.findUser(call.param("uid"));
        return user == null ? CloudServer.fail("用户不存在") : CloudServer.ok().put("password", user.getString("password"));
    }

    private JSONArray usersJson(List<JSONObject> users) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject user : users) {
            array.put(mServer.userJson(user));
        }
        return array;
    }

    private Object usersOfMobile(CloudServer.Call call) throws JSONException {
        return CloudServer.ok().put("users", usersJson(mServer.usersOfMobile(call.param("mobile"))));
    }

    private Object sendAuthCode(CloudServer.Call call) throws JSONException {
        String mobile = call.param("mobile");
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mServer.authCodes.put(mobile, code);
        System.out.println("Cloud server stand-in: auth code for " + mobile + " is " + code);
        return CloudServer.ok();
    }

    private boolean authCodeMatches(CloudServer.Call call) {
        String code = mServer.authCodes.get(call.param("mobile"));
        return code != null && code.equals(call.param("code"));
    }

    private Object checkAuthCode(CloudServer.Call call) throws JSONException {
        if (!authCodeMatches(call)) {
            return CloudServer.fail("验证码错误");
        }
        return CloudServer.ok().put("users", usersJson(mServer.usersOfMobile(call.param("mobile"))));
    }

    /** A new student or parent account, with a user name made here; a mobile that has an account is refused. */
    private Object register(CloudServer.Call call) throws JSONException {
        if (!mServer.usersOfMobile(call.param("mobile")).isEmpty()) {
            return CloudServer.fail("该手机号已注册");
        }
        long id = 1;
        for (long used : mServer.users.keySet()) {
            id = Math.max(id, used + 1);
        }
        String name = ("2".equals(call.param("role")) ? "student" : "parent") + id;
        return complete(new JSONObject().put("id", id).put("userName", name).put("password", call.param("password")), call);
    }

    /** The account of the user name and password that has no role yet, made a student or parent. */
    private Object bind(CloudServer.Call call) throws JSONException {
        JSONObject user = account(call.param("userName"), call.param("password"));
        return user == null || user.optInt("role") != 0 ? CloudServer.fail("没有待绑定的账号") : complete(user, call);
    }

    /**
     * Gives the account the role, mobile and name sent, a student the class and its
     * school, a parent the children (user names or ids, joined by commas); keeps it; the login reply.
     */
    private Object complete(JSONObject user, CloudServer.Call call) throws JSONException {
        int role = Integer.parseInt(call.param("role"));
        JSONObject clazz = mServer.classes.get(call.param("classID"));
        JSONArray children = new JSONArray();
        for (String name : role == 5 ? call.param("children").split(",") : new String[0]) {
            JSONObject child = mServer.findUser(name.trim());
            if (child == null || child.optInt("role") != 2) {
                return CloudServer.fail("学生账号不存在：" + name);
            }
            children.put(child.getLong("id"));
        }
        if (role != 2 && role != 5) {
            return CloudServer.fail("只能注册学生或家长");
        } else if (role == 2 && clazz == null) {
            return CloudServer.fail("班级不存在");
        }
        user.put("role", role).put("mobile", call.param("mobile")).put("userNickName", call.param("nickName"));
        if (role == 2) {
            clazz.append("students", user.getLong("id"));
            user.put("schoolId", clazz.optString("schoolId")).put("stage", clazz.optString("stage")).put("grade", clazz.optInt("grade"));
        } else {
            user.put("children", children);
        }
        mServer.users.put(user.getLong("id"), user);
        return loginReply(user);
    }

    private Object resetPassword(CloudServer.Call call) throws Exception {
        List<JSONObject> users = mServer.usersOfMobile(call.param("mobile"));
        if (!authCodeMatches(call)) {
            throw new CloudServer.HttpError(400, "invalid_code", "验证码错误");
        } else if (users.isEmpty()) {
            throw new CloudServer.HttpError(400, "invalid_mobile", "该手机号未绑定账号");
        } else if (call.param("password").isEmpty()) {
            throw new CloudServer.HttpError(400, "invalid_password", "密码不能为空");
        }
        for (JSONObject user : users) {
            user.put("password", call.param("password"));
        }
        mServer.authCodes.remove(call.param("mobile"));
        return CloudServer.ok();
    }

    private Object updatePassword(CloudServer.Call call) throws Exception {
        if (!call.param("uid").equals(String.valueOf(call.user.getLong("id")))) {
            throw new CloudServer.HttpError(403, "access_denied", "只能修改自己的密码");
        } else if (!CloudServer.passwordMatches(call.user, call.param("oldPassword"))) {
            throw new CloudServer.HttpError(400, "invalid_password", "原密码错误");
        } else if (call.param("newPassword").isEmpty()) {
            throw new CloudServer.HttpError(400, "invalid_password", "密码不能为空");
        }
        call.user.put("password", call.param("newPassword"));
        return CloudServer.ok();
    }
}
