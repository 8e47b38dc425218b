package com.ralmenex.utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the text out of a dictation result.
 */
public class AsrJsonParser {

    /**
     * Joins the first candidate word ("w" of the first "cw" entry) of each "ws" entry; "" when the
     * JSON cannot be read.
     */
    public static String parseIatResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONObject result = new JSONObject(new JSONTokener(json));
            JSONArray words = result.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            return "";
        }
        return text.toString();
    }
}
