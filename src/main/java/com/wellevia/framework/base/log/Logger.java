/*
 * Framework log: log joins its parts with " | " under one tag; error logs with the throwable.
 */
package com.wellevia.framework.base.log;

import android.text.TextUtils;
import android.util.Log;

public final class Logger {

    private static final String TAG = "WelleViaFramework";

    private Logger() {
    }

    public static void log(String... parts) {
        Log.d(TAG, TextUtils.join(" | ", parts));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
