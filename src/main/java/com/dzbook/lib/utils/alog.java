/*
 * Writes to Logcat under one tag, with one method per level: e for error, a for debug, m for info
 * and o for verbose. The one-argument a also passes on a Throwable message, so its stack trace is
 * logged.
 */
package com.dzbook.lib.utils;

import android.util.Log;

/**
 * The app's log: e for errors, the others for its debug output.
 */
public class alog {
    private static final String TAG = "dzbook";

    public static void e(Object message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void a(Object message) {
        Log.d(TAG, String.valueOf(message), message instanceof Throwable ? (Throwable) message : null);
    }

    public static void a(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void m(Object message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void o(Object message) {
        Log.v(TAG, String.valueOf(message));
    }
}
