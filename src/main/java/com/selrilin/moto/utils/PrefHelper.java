/*
 * Reads and writes string settings in the app's private "moto" preferences file. Writes use apply,
 * so they reach memory at once and disk later. A missing key reads as an empty string, never null.
 */
package com.selrilin.moto.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, such as user_id.
 */
public class PrefHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("moto", Context.MODE_PRIVATE);
    }

    /**
     * Gives "" when the key is unset.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
