// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

import android.util.Log;

/**
 * The library's log.
 */
public class RigLog {
    private static final String TAG = "RigLog";

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
