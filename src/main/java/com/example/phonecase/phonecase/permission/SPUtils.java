/*
 * Opens one private SharedPreferences file in the constructor and reads booleans from it; a key
 * that is missing gives defValue.
 */
package com.example.phonecase.phonecase.permission;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the SharedPreferences file of the given name.
 */
public class SPUtils {
    private final SharedPreferences sp;

    public SPUtils(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }
}
