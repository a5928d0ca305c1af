package com.zendeza.cloud.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): the model compositions' search
 * (/api/composition/search) over the seed's "compositions" (seed-composition.json), a few of each
 * school level (grade 1-6 primary, 7-9 junior high, 10-12 senior high). A keyword matches the
 * compositions whose title, abstract, tags, theme or genre hold it; a grade, a theme's code
 * (subject, the seed's subjectCode) and a length (words: the class of 100 to 600, 800 or 1000
 * words that the word count falls in) narrow it where sent. Pages count from 0. The reply has its
 * own form: Error.msg 0, Count (all that match) and Data (the page), each composition's url being
 * its page here (/composition/page?id=), which the detail screen loads.
 */
class CompositionCalls {
    private static final int[] WORD_CLASSES = {100, 200, 300, 400, 500, 600, 800, 1000};

    private final CloudServer mServer;

    private CompositionCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        CompositionCalls calls = new CompositionCalls(server);
        server.route("/api/composition/search", calls::search);
        server.route("/composition/page", calls::page);
    }

    private Object search(CloudServer.Call call) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject compo : CloudServer.list(mServer.data.optJSONArray("compositions"))) {
            String text = compo.optString("title") + " " + compo.optString("abstra") + " " + compo.optString("tags")
                    + " " + compo.optString("Subject") + " " + compo.optString("Genre");
            if (text.contains(call.param("keyword").trim()) && narrows(call, "grade", compo.optString("grade"))
                    && narrows(call, "subject", compo.optString("subjectCode"))
                    && narrows(call, "words", String.valueOf(wordClass(compo.optInt("wordcnt"))))) {
                found.add(compo);
            }
        }
        int page = Integer.parseInt(call.param("page"));
        int size = Integer.parseInt(call.param("pageSize"));
        JSONArray data = new JSONArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            JSONObject compo = new JSONObject(found.get(i).toString());
            data.put(compo.put("url", mServer.url() + "/composition/page?id=" + compo.getString("id")));
        }
        return new JSONObject().put("Error", new JSONObject().put("msg", 0)).put("Count", found.size()).put("Data", data);
    }

    /** Whether the composition's value is the one sent, or none was sent. */
    private static boolean narrows(CloudServer.Call call, String name, String value) {
        return call.param(name).isEmpty() || call.param(name).equals(value);
    }

    private static int wordClass(int count) {
        int wordClass = WORD_CLASSES[0];
        for (int c : WORD_CLASSES) {
            wordClass = count >= c ? c : wordClass;
        }
        return wordClass;
    }

    /** A composition's page: its title, theme, genre, length and text. */
    private Object page(CloudServer.Call call) throws CloudServer.HttpError {
        for (JSONObject compo : CloudServer.list(mServer.data.optJSONArray("compositions"))) {
            if (compo.optString("id").equals(call.param("id"))) {
                return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + compo.optString("title") + "</h3><p>"
                        + compo.optString("Subject") + " · " + compo.optString("Genre") + " · " + compo.optInt("wordcnt")
                        + "字</p><p>" + compo.optString("abstra") + "</p></body></html>";
            }
        }
        throw new CloudServer.HttpError(404, "not_found", "No composition " + call.param("id"));
    }
}
