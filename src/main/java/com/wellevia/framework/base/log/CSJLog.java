/*
 * Log of the statistics reporter.
 */
package com.wellevia.framework.base.log;

import android.util.Log;

/**
 * Writes the statistics reporter's debug and warning messages to the Android log under one fixed
 * tag.
 */
public final class CSJLog {

    private static final String TAG = "CSJLog";

    private CSJLog() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
