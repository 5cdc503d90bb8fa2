/*
 * Sends error messages to the Android log, always under the tag moto.
 */
package com.selrilin.moto.common;

import android.util.Log;

public class LogUtils {

    public static void logError(String message) {
        Log.e("moto", message);
    }
}
