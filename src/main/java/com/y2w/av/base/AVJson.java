package com.y2w.av.base;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One JSON object parsed from text. Empty or bad text gives an empty object; a missing key reads
 * as an empty string, 0, false, an empty object or an empty list.
 */
public class AVJson {

    private JSONObject json;

    public AVJson(String text) {
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            json = new JSONObject();
        }
    }

    private AVJson(JSONObject json) {
        this.json = json;
    }

    /**
     * A value that is not a string (a number, an array, an object) is given as its JSON text.
     */
    public String getStr(String key) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }

    /**
     * Numbers and numeric strings, such as the "2" that pageturn sends.
     */
    public int getInt(String key) {
        return json.optInt(key);
    }

    public boolean getBool(String key) {
        return json.optBoolean(key);
    }

    /**
     * A nested object, or a string that holds JSON text.
     */
    public AVJson get(String key) {
        Object value = json.opt(key);
        if (value instanceof JSONObject) {
            return new AVJson((JSONObject) value);
        }
        return new AVJson(getStr(key));
    }

    public List<AVJson> getList(String key) {
        List<AVJson> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(new AVJson(item));
            }
        }
        return list;
    }
}
