/*
 * Wraps the default SharedPreferences in static typed getters and setters, so callers pass only a
 * Context and a key. Each method fetches the file anew through prefs. Each write goes through one
 * of the four put overloads, which save with apply. The putString, putInt, putBoolean and putValue
 * methods only forward to the put overload that matches the value's static type. The generic get
 * picks its reader from the runtime type of the default.
 */
package com.galterex.byapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one key-value store: the default SharedPreferences file, the same file that
 * PushUtil.saveString and getStringOrClear use. A value is read in the type it was written.
 */
public class PreferenceStore {

    /**
     * Looked up on each call rather than held in a field, so no Context is kept between calls.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads the value in the type of the default: Boolean, Integer, Long, otherwise String.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T def) {
        // A null default matches none of the instanceof tests and falls through to getString, so
        // get(context, key, null) returns the stored String or null.
        if (def instanceof Boolean) {
            return (T) Boolean.valueOf(prefs(context).getBoolean(key, (Boolean) def));
        } else if (def instanceof Integer) {
            return (T) Integer.valueOf(prefs(context).getInt(key, (Integer) def));
        } else if (def instanceof Long) {
            return (T) Long.valueOf(prefs(context).getLong(key, (Long) def));
        }
        return (T) prefs(context).getString(key, (String) def);
    }

    public static void put(Context context, String key, String value) {
        // apply changes the in-memory map at once and writes the file in the background, so a read
        // right after a put already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putString(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void putInt(Context context, String key, int value) {
        put(context, key, value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void putValue(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void putValue(Context context, String key, int value) {
        put(context, key, value);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
