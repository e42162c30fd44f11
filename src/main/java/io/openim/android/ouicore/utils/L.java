/*
 * Wraps android.util.Log so that every call is dropped unless the shared static isDebug flag is
 * on. The one-argument forms log under a fixed default tag, and the others log under the caller's
 * tag, optionally with a Throwable.
 */
package io.openim.android.ouicore.utils;

import android.util.Log;

public class L {

    private static final String TAG = "openIM";
    /**
     * Public and mutable, and read again on each call. It starts false, so nothing is logged until
     * setDebug(true) or a direct write turns it on.
     */
    public static boolean isDebug = false;

    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (isDebug) {
            Log.v(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (isDebug) {
            Log.w(TAG, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    /**
     * Log prints the Throwable's stack trace after the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.e(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.w(tag, msg, tr);
        }
    }

    /**
     * Changes the flag for every caller in the process. It is a plain static field without
     * volatile, so a write on one thread is not guaranteed to be seen at once by another.
     */
    public static void setDebug(boolean isDebug) {
        L.isDebug = isDebug;
    }
}
