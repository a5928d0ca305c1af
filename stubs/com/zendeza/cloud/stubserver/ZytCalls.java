package com.zendeza.cloud.stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): the practice service's account of a user
 * (/api/zyt/user), which the oral arithmetic and paper search screens get before their calls: its
 * user id, a token and the user's phone. The later calls send them as uid, token and mobile.
 */
class ZytCalls {
    private final CloudServer mServer;
    /** practice user id → token */
    private final Map<String, String> mTokens = new HashMap<>();

    private ZytCalls(CloudServer server) {
        mServer = server;
    }

    static ZytCalls register(CloudServer server) {
        ZytCalls calls = new ZytCalls(server);
        server.route("/api/zyt/user", calls::user);
        return calls;
    }

    /** The practice account of the logged-in user named (made on the first call). */
    private Object user(CloudServer.Call call) throws JSONException {
        if (!call.user.getString("userName").equals(call.param("userName"))) {
            return CloudServer.fail("用户不存在");
        }
        String uid = "zyt" + call.user.getLong("id");
        mTokens.putIfAbsent(uid, UUID.randomUUID().toString());
        return CloudServer.ok().put("userId", uid).put("token", mTokens.get(uid)).put("phone", call.user.optString("mobile"));
    }

    /** The user of a practice call's uid, token and mobile, or null when they don't match. */
    JSONObject caller(CloudServer.Call call) {
        String uid = call.param("uid");
        if (!call.param("token").equals(mTokens.get(uid)) || !uid.startsWith("zyt")) {
            return null;
        }
        JSONObject user = mServer.users.get(Long.parseLong(uid.substring(3)));
        return user != null && user.optString("mobile").equals(call.param("mobile")) ? user : null;
    }
}
