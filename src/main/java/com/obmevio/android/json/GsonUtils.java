/*
 * Static JSON helpers that share one thread-safe Gson. The Type overload handles generic types
 * such as a List of a class; the Class overload handles plain classes.
 */
package com.obmevio.android.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {
    public static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
