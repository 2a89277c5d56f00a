/*
 * Static helpers that send a message to android.util.Log at debug, info, warning or error level,
 * always under TAG, so all library output can be filtered with one tag.
 */
package com.lanviro.libZaldedex;

import android.util.Log;

/**
 * Library logging: every message goes to android.util.Log under one tag.
 */
public class LLog {

    private static final String TAG = "libZaldedex";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
