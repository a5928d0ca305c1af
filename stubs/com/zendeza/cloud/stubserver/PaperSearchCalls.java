package com.zendeza.cloud.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the cloud server stand-in (see CloudServer): the exam paper search of the learning
 * screens, by keyword in the title (/api/paper/search) or by subject, grade, year, term, paper type
 * and area (/api/paper/search/cate), over the assign area's papers ("papers") and the papers beside
 * them ("searchPapers") in seed-assign.json. A paper's subject is its stage digit and subject digit
 * (20: junior maths), its area a province code (440000; 000000 for the whole country), its term 0
 * or 1 (first or second half of the school year) and its type a paper type code. A filter left
 * empty takes any value, and so does area 0 (the whole country). Pages count from 0; the reply
 * lists the page's papers (id, year, subject, term, grade, the area's name, title) under "result"
 * and the number of all the papers found under "count".
 */
class PaperSearchCalls {
    private final CloudServer mServer;

    private PaperSearchCalls(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        PaperSearchCalls calls = new PaperSearchCalls(server);
        server.route("/api/paper/search", calls::byKeyword);
        server.route("/api/paper/search/cate", calls::byCategory);
    }

    private List<JSONObject> papers() {
        List<JSONObject> papers = CloudServer.list(mServer.data.optJSONArray("papers"));
        papers.addAll(CloudServer.list(mServer.data.optJSONArray("searchPapers")));
        return papers;
    }

    private Object byKeyword(CloudServer.Call call) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject paper : papers()) {
            if (paper.optString("title").contains(call.param("keyword").trim())) {
                found.add(paper);
            }
        }
        return reply(found, call);
    }

    private Object byCategory(CloudServer.Call call) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String area = call.param("area");
        for (JSONObject paper : papers()) {
            if (any(call.param("subject"), paper.optString("subject")) && any(call.param("grade"), paper.optString("grade"))
                    && any(call.param("year"), paper.optString("year")) && any(call.param("term"), paper.optString("term"))
                    && any(call.param("paperType"), paper.optString("type"))
                    && (area.isEmpty() || "0".equals(area) || paper.optString("area").startsWith(area))) {
                found.add(paper);
            }
        }
        return reply(found, call);
    }

    private static boolean any(String asked, String value) {
        return asked.isEmpty() || asked.equals(value);
    }

    private JSONObject reply(List<JSONObject> found, CloudServer.Call call) throws JSONException {
        int size = number(call.param("pageSize"), 10);
        int from = Math.min(found.size(), Math.max(0, number(call.param("page"), 0)) * size);
        JSONArray result = new JSONArray();
        for (JSONObject paper : found.subList(from, Math.min(found.size(), from + size))) {
            result.put(new JSONObject().put("id", paper.getString("id")).put("title", paper.getString("title"))
                    .put("year", paper.optString("year")).put("subject", paper.optString("subject"))
                    .put("term", paper.optString("term")).put("grade", paper.optString("grade"))
                    .put("area", areaName(paper.optString("area"))));
        }
        return CloudServer.ok().put("result", result).put("count", found.size());
    }

    private String areaName(String code) {
        for (JSONObject province : CloudServer.list(mServer.data.optJSONArray("provinces"))) {
            if (code.equals(province.optString("code"))) {
                return province.optString("name");
            }
        }
        return "全国";
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
