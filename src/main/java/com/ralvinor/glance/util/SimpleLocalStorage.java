/*
 * Reads and writes typed values under string keys in one private SharedPreferences file, which
 * every call opens again through prefs(). Writes use apply(), so the getters see a new value at
 * once while the disk write finishes in the background. Doubles are kept in the long slot as raw
 * bits, and string lists are kept as one JSON array text.
 */
package com.ralvinor.glance.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Key-value store behind AppPref, kept in one SharedPreferences file. Absent keys read as
 * false, 0, 0.0, null, or an empty list.
 */
public class SimpleLocalStorage {
    private static final String PREF_NAME = "glance_pref";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void putDouble(Context context, String key, double value) {
        // The exact bit pattern is stored, so NaN and -0.0 come back unchanged.
        putLong(context, key, Double.doubleToLongBits(value));
    }

    public static double getDouble(Context context, String key) {
        // An absent key gives getLong's 0, and longBitsToDouble(0) is 0.0, so a missing double
        // reads as 0.0.
        return Double.longBitsToDouble(getLong(context, key));
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void saveArray(Context context, String key, ArrayList<String> list) {
        putString(context, key, new JSONArray(list).toString());
    }

    public static ArrayList<String> loadArray(Context context, String key) {
        ArrayList<String> list = new ArrayList<String>();
        String json = getString(context, key);
        // Nothing stored gives an empty list, not null.
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            AppLog.e("SimpleLocalStorage loadArray " + key + " exception:" + e.toString());
        }
        return list;
    }
}
