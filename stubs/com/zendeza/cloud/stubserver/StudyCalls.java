package com.zendeza.cloud.stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): self-study. Its data is in seed-study.json:
 * the exercises of each textbook volume ("studyExercises": id, textbook, subject, name) and the
 * scores that students made in them ("studyResults": uid, exercise, score). A student's list marks
 * the exercises that have a score of theirs as done. The exercise page that the app opens (the
 * setting cloud.study) is study-page.html, whose buttons call the app's bridge cloudApp.
 */
class StudyCalls {
    private final CloudServer mServer;

    private StudyCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        server.route("/api/selfstudy/exercises", new StudyCalls(server)::exercises);
        server.route("/app/page/selfstudy", call -> {
            try (InputStream in = StudyCalls.class.getResourceAsStream("study-page.html")) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
    }

    /** The exercises of the textbook volume and subject, with the user's score where there is one. */
    private Object exercises(CloudServer.Call call) throws JSONException {
        JSONArray exercises = new JSONArray();
        for (JSONObject exercise : CloudServer.list(mServer.data.optJSONArray("studyExercises"))) {
            if (call.param("textbook").equals(exercise.optString("textbook"))
                    && call.param("subject").equals(exercise.optString("subject"))) {
                JSONObject result = null;
                for (JSONObject r : CloudServer.list(mServer.data.optJSONArray("studyResults"))) {
                    if (call.param("uid").equals(r.optString("uid")) && exercise.getString("id").equals(r.optString("exercise"))) {
                        result = r;
                    }
                }
                exercises.put(new JSONObject().put("id", exercise.getString("id")).put("name", exercise.getString("name"))
                        .put("done", result != null).put("score", result == null ? 0 : result.getInt("score")));
            }
        }
        return CloudServer.ok().put("exercises", exercises);
    }
}
