package com.zalvilor.platform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonUtil {


    public static String toJsonString(Object obj) {
        String jsonStr = JSON.toJSONString(obj);
        return jsonStr;
    }

    public static JSONObject toJsonObject(String jsonStr) {
        JSONObject obj = JSONObject.parseObject(jsonStr);
        return obj;
    }


    /**
     * Returns null when text is null or empty, so callers must check the result.
     */
    public static <T> T toObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }

}
