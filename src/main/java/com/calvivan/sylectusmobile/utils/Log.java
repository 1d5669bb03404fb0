package com.calvivan.sylectusmobile.utils;

// Logging is disabled: every method is a no-op.
public class Log {
    /**
     * Classes in this package that call Log.d without an import get these no-ops.
     */
    public static void v(String tag, String msg) {
    }
    public static void d(String tag, String msg) {
    }
    public static void i(String tag, String msg) {
    }
    public static void w(String tag, String msg) {
    }
    public static void e(String tag, String msg) {
    }
}
