/*
 * Wraps a single static Gson so that every JSON conversion here uses the same settings. toObject
 * simply forwards to fromJson.
 */
package com.syvinix.dataparser.json;

import com.google.gson.Gson;

/**
 * JSON conversions through one shared Gson.
 */
public class CommonJsonBuilder {
    /**
     * Gson instances are thread-safe, so one shared copy serves callers on any thread.
     */
    private static final Gson GSON = new Gson();

    /** The JSON text of the object; "null" for null. */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /** The object the JSON describes; null for "null". */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    /** Builds the object from the JSON; malformed JSON throws. */
    public static <T> T toObject(String json, Class<T> clazz) {
        return fromJson(json, clazz);
    }
}
