/*
 * Reads and writes strings, ints, booleans and string sets in one private SharedPreferences file
 * named "default", so all keys share a single namespace across types. Each call fetches the
 * preferences anew. Each write uses commit, which saves to disk before returning, and its success
 * flag is discarded.
 */
package com.norretro.wuliu.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SPUtils {
    private static final String ACCOUNT = "default";

    /**
     * A null value removes the key, as SharedPreferences putString does.
     */
    public static void save(Context context, String key, String value) {
        SharedPreferences sp = context
                .getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }

    public static void delete(Context context, String key) {
        SharedPreferences sp = context
                .getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
        sp.edit().remove(key).commit();
    }

    public static String get(Context context, String key) {
        SharedPreferences sp = context
                .getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
        // null signals an absent key, since the caller supplies no default.
        return sp.getString(key, null);

    }

    public static void save(Context context, String key, int value) {
        SharedPreferences sp = context
                .getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
        sp.edit().putInt(key, value).commit();
    }

    /**
     * The third argument is the default returned when the key is absent, not a value to store.
     */
    public static int get(Context context, String key, int value) {
        SharedPreferences sp = context
                .getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
        return sp.getInt(key, value);
    }

    public static Set<String> getSet(Context context, String key) {
        SharedPreferences sp = context
                .getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
        // Returns null when the key is absent. A copy, since callers add to it before saveSet and
        // SharedPreferences does not store a change made to the set it returned.
        Set<String> set = sp.getStringSet(key, null);
        return set == null ? null : new HashSet<String>(set);
    }

    public static void saveSet(Context context, String key, Set<String> value) {
        SharedPreferences sp = context
                .getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
        sp.edit().putStringSet(key, value).commit();
    }

    /**
     * def is returned when the key is missing. A key saved under another type fails the cast
     * inside SharedPreferences.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        SharedPreferences sp = context
                .getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
        return sp.getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean vale) {
        SharedPreferences sp = context
                .getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE);
        sp.edit().putBoolean(key, vale).commit();
    }
}
