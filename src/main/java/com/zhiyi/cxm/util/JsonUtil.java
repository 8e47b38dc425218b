/*
 * Thin wrappers over fastjson's JSON class that serialise an object and parse a string into a
 * given class.
 */
package com.zhiyi.cxm.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
