/*
 * Turns an org.json JSONObject into an instance of the given class through its string form and a
 * new Gson; any parse exception yields null.
 */
package com.fc.seltetia.utils;

import com.google.gson.Gson;

import org.json.JSONObject;

public class JsonParser {

    /**
     * json转实体对象
     */
    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        Gson gson = new Gson();
        T resultEntity = null;
        try {
            resultEntity = gson.fromJson(json.toString(), clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultEntity;
    }
}
