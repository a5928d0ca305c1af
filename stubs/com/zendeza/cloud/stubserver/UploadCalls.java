package com.zendeza.cloud.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer), in place of the storage host the app uploads
 * files to (cloud.upload, see UploadHelper): /api/upload/token gives the key a file is to be stored
 * under and a token for it; /upload takes the multipart form of the file with that key and token,
 * keeps the file and answers its key; each kept file is then served at /files/&lt;key&gt;.
 */
class UploadCalls {
    private final CloudServer mServer;
    /** token → the key it lets a file be stored under */
    private final Map<String, String> mTokens = new HashMap<>();

    private UploadCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        UploadCalls calls = new UploadCalls(server);
        server.route("/api/upload/token", calls::token);
        server.route("/upload", calls::upload);
    }

    /** A key for the file name (the name itself when it is to be kept) and a token to upload it. */
    private Object token(CloudServer.Call call) throws JSONException {
        String name = call.param("fileName");
        if (name.isEmpty() || name.contains("/")) {
            return CloudServer.fail("文件名无效");
        }
        String key = "true".equals(call.param("keepFileName")) ? name : UUID.randomUUID() + "-" + name;
        String token = UUID.randomUUID().toString();
        mTokens.put(token, key);
        return CloudServer.ok().put("file", key).put("result", token);
    }

    /** Keeps the "file" part of the form under the key that its token was given for. */
    private Object upload(CloudServer.Call call) throws Exception {
        Map<String, byte[]> parts = multipart(call);
        String key = parts.containsKey("token") ? mTokens.remove(new String(parts.get("token"), StandardCharsets.UTF_8)) : null;
        if (key == null || !parts.containsKey("file") || !key.equals(new String(parts.get("key"), StandardCharsets.UTF_8))) {
            throw new CloudServer.HttpError(401, "bad_token", "No upload token for this key");
        }
        mServer.files.put(key, parts.get("file"));
        return new JSONObject().put("key", key).put("hash", CloudServer.md5(key));
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(CloudServer.Call call) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] body = call.bytes;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + text.substring(0, Math.max(0, text.indexOf("\r\n"))).replaceFirst("^--", "");
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int head = start + boundary.length() + 2;
            int next = text.indexOf("\r\n" + boundary, head);
            int bodyStart = text.indexOf("\r\n\r\n", head);
            if (next < 0 || bodyStart < 0 || bodyStart > next) {
                break;
            }
            String headers = text.substring(head, bodyStart);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                byte[] value = new byte[next - bodyStart - 4];
                System.arraycopy(body, bodyStart + 4, value, 0, value.length);
                parts.put(headers.substring(name + 6, headers.indexOf('"', name + 6)), value);
            }
            start = next + 2;
        }
        return parts;
    }
}
