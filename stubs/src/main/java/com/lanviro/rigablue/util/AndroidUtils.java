// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own API.
package com.lanviro.rigablue.util;

import android.content.Context;
import android.util.Log;

/**
 * Logging and small helpers shared by the app and the Bluetooth library.
 */
public class AndroidUtils {
    private static final String TAG = "Rigablue";

    /** The application context, set by the application at start. */
    public static Context appContext;

    /** Logs the name of the calling method. */
    public static void Logd() {
        Log.d(TAG, caller());
    }

    public static void Logd(String message) {
        Log.d(TAG, caller() + ": " + message);
    }

    public static void Logw(String message) {
        Log.w(TAG, caller() + ": " + message);
    }

    public static void Loge(String message) {
        Log.e(TAG, caller() + ": " + message);
    }

    /**
     * Logs at error level; with withStackTrace the current stack trace is logged too.
     */
    public static void Loge(String message, boolean withStackTrace) {
        if (withStackTrace) {
            Log.e(TAG, caller() + ": " + message, new Throwable());
        } else {
            Log.e(TAG, caller() + ": " + message);
        }
    }

    /**
     * Reports a state the code did not expect. In this build it logs the problem with its stack
     * trace at error level and returns, so the app carries on.
     */
    public static void throwDebugException() {
        Log.e(TAG, "Debug exception in " + caller(), new Throwable());
    }

    public static void throwDebugException(String message) {
        Log.e(TAG, "Debug exception in " + caller() + ": " + message, new Throwable());
    }

    public static void throwDebugException(Exception e) {
        Log.e(TAG, "Debug exception in " + caller(), e);
    }

    /** Converts pixels to density-independent pixels with the display density of appContext. */
    public static float scalePixToDip(float pixels) {
        return pixels / appContext.getResources().getDisplayMetrics().density;
    }

    /** Class and method of the code that called the public method above. */
    private static String caller() {
        StackTraceElement element = new Throwable().getStackTrace()[2];
        String className = element.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
    }
}
