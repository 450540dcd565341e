/*
 * Thin synchronous wrappers that read and write single values in MMKV's default instance, fetching
 * that instance on every call; MMKV must already be initialized before any of them is used.
 */
package com.example.phonecase.phonecase.filter;

import com.tencent.mmkv.MMKV;

public class MMKVUtils {
    //存String类型，同步
    public static void saveString(String key, String value) {
        MMKV kv = MMKV.defaultMMKV();
        kv.encode(key, value);
    }

    //取String类型，同步
    public static String getString(String key, String defaultValue) {
        MMKV kv = MMKV.defaultMMKV();
        return kv.decodeString(key, defaultValue);
    }

    /**
     * Takes no caller-supplied fallback for a missing key, unlike the two-argument overload.
     */
    public static String getString(String key) {
        MMKV kv = MMKV.defaultMMKV();
        return kv.decodeString(key);
    }

    public static void saveInt(String key, int value) {
        MMKV kv = MMKV.defaultMMKV();
        kv.encode(key, value);
    }

    public static int getInt(String key, int defaultValue) {
        MMKV kv = MMKV.defaultMMKV();
        return kv.decodeInt(key, defaultValue);
    }

    /**
     * The boxed value is unboxed, so passing null throws NullPointerException.
     */
    public static void saveLong(String key, Long value) {
        MMKV kv = MMKV.defaultMMKV();
        kv.encode(key, value.longValue());
    }

    /**
     * Unboxes defaultValue too, so a null default throws even when the key exists.
     */
    public static Long getLong(String key, Long defaultValue) {
        MMKV kv = MMKV.defaultMMKV();
        return kv.decodeLong(key, defaultValue.longValue());
    }

    public static void saveBoolean(String key, boolean value) {
        MMKV kv = MMKV.defaultMMKV();
        kv.encode(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        MMKV kv = MMKV.defaultMMKV();
        return kv.decodeBool(key, defaultValue);
    }
}
