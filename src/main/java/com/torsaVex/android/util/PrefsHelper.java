/*
 * Static access to one private SharedPreferences file: each call fetches the file from the given
 * context, then reads a typed value with the caller's default or writes one value by its runtime
 * type.
 */
package com.torsaVex.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's SharedPreferences file.
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "app_prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    /**
     * Stores a String, Long, Integer, Boolean or Float under its own type; null removes the key.
     */
    public static void putValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as a Double, lands here and is stored as its toString() text,
            // so it has to be read back with getString.
            editor.putString(key, value.toString());
        }
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // read right after sees the new value, but a failed disk write is not reported.
        editor.apply();
    }
}
