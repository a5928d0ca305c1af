package com.zendeza.cloud.stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): the file storage that the app uploads to
 * (a token for one file key from /api/upload/token, then a multipart POST of the file with its key
 * and token to /upload, the path cloud.upload names), which keeps each file; and /files/<key>,
 * which hands out a kept file, one of the seed's "files" ({key, text}), or a picture beside this class
 * (the files host cloud.files, which the app puts before an uploaded file's key).
 */
class UploadCalls {
    private final CloudServer mServer;
    /** upload token → the file key it allows */
    private final Map<String, String> mTokens = new HashMap<>();

    private UploadCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        UploadCalls calls = new UploadCalls(server);
        server.route("/api/upload/token", calls::token);
        server.route("/upload", calls::upload);
        server.route("/files/", calls::file);
        for (JSONObject file : CloudServer.list(server.data.optJSONArray("files"))) {
            server.files.put(file.optString("key"), file.optString("text").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A token for one file: under its own name when asked to keep it, else under a new name with its extension. */
    private Object token(CloudServer.Call call) throws JSONException {
        String name = call.param("fileName");
        String key = "true".equals(call.param("keepFileName")) ? name
                : UUID.randomUUID() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        String token = UUID.randomUUID().toString();
        mTokens.put(token, key);
        return CloudServer.ok().put("file", key).put("result", token);
    }

    /** Keeps the form's "file" under the key that its token allows (each token once) and answers with the key. */
    private Object upload(CloudServer.Call call) throws Exception {
        Map<String, byte[]> parts = multipart(call.bytes);
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
        if (key == null || !parts.containsKey("file") || !key.equals(mTokens.remove(new String(parts.get("token"), StandardCharsets.UTF_8)))) {
            throw new CloudServer.HttpError(401, "bad_token", "The upload token is not for this key");
        }
        mServer.files.put(key, parts.get("file"));
        return new JSONObject().put("key", key).put("hash", CloudServer.md5(call.body));
    }

    private Object file(CloudServer.Call call) throws Exception {
        String name = call.param("path");
        if (mServer.files.containsKey(name)) {
            return mServer.files.get(name);
        }
        try (InputStream in = name.matches("[\\w-]+\\.png") ? UploadCalls.class.getResourceAsStream(name) : null) {
            if (in == null) {
                throw new CloudServer.HttpError(404, "not_found", "No file " + name);
            }
            return in.readAllBytes();
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = text.substring(0, Math.max(0, text.indexOf("\r\n")));
        for (int start = text.indexOf(boundary); !boundary.isEmpty() && start >= 0; ) {
            int head = start + boundary.length() + 2;
            int end = text.indexOf("\r\n" + boundary, head);
            int content = text.indexOf("\r\n\r\n", head);
            if (end < 0 || content < 0 || content > end) {
                break;
            }
            String headers = text.substring(head, content);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                byte[] value = new byte[end - content - 4];
                System.arraycopy(body, content + 4, value, 0, value.length);
                parts.put(headers.substring(name + 6, headers.indexOf('"', name + 6)), value);
            }
            start = end + 2;
        }
        return parts;
    }
}
