/*
 * Static helpers for connectivity, input checks, time formatting and the soft keyboard; each call
 * looks up the system service it needs through the given context.
 */
package com.selrilin.moto.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, info is null and the result is false.
        return info != null && info.isConnected();
    }

    /**
     * Another name for isNetworkConnected, with the same result.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * 11 digits starting with 1.
     */
    public static boolean isPhoneNumber(String text) {
        // matches tests the whole string, so a 12-digit text or one with spaces fails, and null
        // gives false.
        return text != null && text.matches("1\\d{10}");
    }

    /**
     * 6 to 15 letters or digits.
     */
    public static boolean isValidPassword(String text) {
        // abc123 passes, while abc12 is too short and any symbol fails; null gives false.
        return text != null && text.matches("[A-Za-z0-9]{6,15}");
    }

    /**
     * An optime (seconds since 1970, as text) as a date and time; "" when it is no number.
     */
    public static String formatTime(String optime) {
        try {
            // Seconds are multiplied by 1000 for Date's milliseconds, so "60" becomes 60000 ms.
            // Null also throws NumberFormatException, and the text uses the device's time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(optime) * 1000));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard of the window that view belongs to; flags 0 sets no extra
        // conditions.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
