/*
 * Routes log calls to android.util.Log behind four static switches, one per level, so a caller can
 * silence levels for the whole app with one call. Each method checks its switch when it is called,
 * so a change takes effect on the next call.
 */
package com.galvanor.util;

import android.util.Log;

/**
 * Logging that writes to android.util.Log for the levels that are allowed.
 */
public class WPLog
{
    /**
     * All four levels start enabled and stay so until setLoggingPermissions changes them.
     */
    private static boolean mDebug = true;
    private static boolean mInfo = true;
    private static boolean mWarn = true;
    private static boolean mError = true;

    /**
     * Sets all four levels together; to change one, a caller must pass the current values of the
     * other three.
     */
    public static void setLoggingPermissions(boolean debug, boolean info, boolean warn, boolean error)
    {
        mDebug = debug;
        mInfo = info;
        mWarn = warn;
        mError = error;
    }

    public static void d(String tag, String msg)
    {
        if (mDebug)
        {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg)
    {
        if (mInfo)
        {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg)
    {
        if (mWarn)
        {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg)
    {
        if (mError)
        {
            Log.e(tag, msg);
        }
    }

    /**
     * Uses the same switch as the two-argument e; the throwable's stack trace is logged with the
     * message.
     */
    public static void e(String tag, String msg, Throwable tr)
    {
        if (mError)
        {
            Log.e(tag, msg, tr);
        }
    }
}
