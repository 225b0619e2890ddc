/*
 * Writes debug and error messages to Android's log under one fixed tag, optionally with a
 * throwable.
 */
package com.privonor.android.mobile;

import android.util.Log;

final class Logger {
    private static final String TAG = "Privonor";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * Like error, but without a throwable; both overloads log at error level.
     */
    public static void errorD(String message) {
        Log.e(TAG, message);
    }

    public static void errorD(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
