package com.pelvador.logmanager;

import android.util.Log;

/**
 * The SDK's log: a line is written to android.util.Log when its level is within the set level.
 */
public class L {

    public enum LogLevel {
        NONE, ERROR, INFO
    }

    private static LogLevel mLevel = LogLevel.INFO;

    public static void setLogLevel(LogLevel level) {
        mLevel = level;
    }

    public static void i(String tag, String msg) {
        if (mLevel.compareTo(LogLevel.INFO) >= 0) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mLevel.compareTo(LogLevel.ERROR) >= 0) {
            Log.e(tag, msg);
        }
    }
}
