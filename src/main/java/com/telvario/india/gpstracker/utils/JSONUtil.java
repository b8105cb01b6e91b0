package com.telvario.india.gpstracker.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and parses JSON text.
 */
public class JSONUtil {

    /**
     * An object of keys[i] -> values[i], as text.
     */
    public static String generateJSONString(String[] keys, Object[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException("keys and values differ in length");
        }
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                object.put(keys[i], values[i]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    /**
     * {"id": id}; a null id leaves the key out, so optLong("id") reads 0.
     */
    public static JSONObject generateJSON(Long id) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /**
     * @return the array, or null when the text is not a JSON array
     */
    public static JSONArray string2JSONArray(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the object, or null when the text is not a JSON object
     */
    public static JSONObject string2JSONObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
