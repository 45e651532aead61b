/*
 * Stand-in for the JSON library the code was written against: only the two calls the project
 * makes, handed on to Gson.
 */
package com.alibaba.fastjson;

import com.google.gson.Gson;

public class JSON {

    private static final Gson GSON = new Gson();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Null for null or blank text; malformed text throws.
     */
    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }
}
