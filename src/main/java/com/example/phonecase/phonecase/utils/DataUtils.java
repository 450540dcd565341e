/*
 * Reads string map entries with a fallback, treating a null map, a missing key and a key mapped to
 * null alike as absent.
 */
package com.example.phonecase.phonecase.utils;

import java.util.Map;

public class DataUtils {

    public static String getMapWithDefault(Map<String, String> map,
                                           String key, String def) {
        if (map != null) {
            String ret = map.get(key);
            if (ret != null) return ret;
        }
        return def;
    }

    public static int getMapWithDefaultInt(Map<String, String> map,
                                           String key, int def) {
        if (map != null) {
            String ret = map.get(key);
            // A present value is parsed strictly, so "12" gives 12 but "abc" throws
            // NumberFormatException instead of returning def.
            if (ret != null) return Integer.parseInt(ret);
        }
        return def;
    }
}
