/*
 * Static wrappers over fastjson that serialize any object to a JSON string and parse JSON text
 * into a generic JSONObject or a given class.
 */
package com.zalvilor.platform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonUtil {


    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static JSONObject toJsonObject(String jsonStr) {
        return JSONObject.parseObject(jsonStr);
    }


    public static <T> T toObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }

}
