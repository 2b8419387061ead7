/*
 * Static wrappers around android.util.Log, one for each level. String.valueOf turns a null message
 * into "null", so the log calls never get a null message.
 */
package com.evnelor.log;

import android.util.Log;

/**
 * Writes to the Android log. A null message is logged as "null".
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Sends the message and the throwable's stack trace to the error log.
     */
    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
