/*
 * Each method compares the shared static logLevel with its own level in enum order. For example,
 * at INFO, debug messages are dropped while info, warn and error are written.
 */
package com.elrilor.view.plugplay.utils.logger;

import android.util.Log;

/**
 * Writes to android.util.Log the messages at or above logLevel; NONE writes nothing.
 */
public class BFALogger {

    /**
     * Ordered from quietest to most verbose.
     */
    public enum LogLevel {
        NONE,
        ERROR,
        WARN,
        INFO,
        DEBUG
    }

    /**
     * Stays INFO until BFAConfiguration.initSDK replaces it.
     */
    public static LogLevel logLevel = LogLevel.INFO;

    public static void debug(String tag, String msg) {
        // Only DEBUG sorts at or after DEBUG, so debug output appears only at that level.
        if (logLevel.compareTo(LogLevel.DEBUG) >= 0) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (logLevel.compareTo(LogLevel.INFO) >= 0) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (logLevel.compareTo(LogLevel.WARN) >= 0) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (logLevel.compareTo(LogLevel.ERROR) >= 0) {
            Log.e(tag, msg);
        }
    }
}
