/*
 * Thin static wrappers over android.util.Log. The one-argument forms log under the fixed tag
 * KnoxContainerAgent, and the forms that take a tag use the caller's tag instead, passing the
 * message and throwable through unchanged.
 */
package com.sec.knox.containeragent2;

import android.util.Log;

public class KnoxLog {

    private static final String TAG = "KnoxContainerAgent";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Only the info level has an overload that takes a throwable.
     */
    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
