/*
 * Gates every log call on one process-wide level before passing it to android.util.Log. setLevel
 * replaces the shared threshold. Each error, warn, info, debug and verbose method writes only when
 * the current level's number is at least its own. Setting WARN lets error and warn output through
 * and drops info, debug and verbose, while NO_LOG silences all of them. The level starts at
 * VERBOSE, so everything is logged until setLevel is called.
 */
package com.velrator.ble.gattbrowser;

import android.util.Log;

public final class AppLog
{
    public enum LogLevel
    {
        NO_LOG(0),
        ERROR(1),
        WARN(2),
        INFO(3),
        DEBUG(4),
        VERBOSE(5);

        /**
         * Numeric rank compared by every logging method; a larger value lets more detail through.
         */
        final int level;
        LogLevel(int n)
        {
            this.level = n;
        }
    }
    private static LogLevel currentLevel = LogLevel.VERBOSE;
    public static void setLevel(LogLevel level)
    {
        currentLevel = level;
    }

    public static void error(String tag, String msg)
    {
        if (currentLevel.level >= LogLevel.ERROR.level)
        {
            Log.e(tag, msg);
        }
    }

    public static void error(String tag, Throwable tr)
    {
        if (currentLevel.level >= LogLevel.ERROR.level)
        {
            // Uses the throwable's toString as the message text, so tr must be non-null here.
            Log.e(tag, tr.toString(), tr);
        }
    }

    public static void error(String tag, String msg, Throwable tr)
    {
        if (currentLevel.level >= LogLevel.ERROR.level)
        {
            Log.e(tag, msg, tr);
        }
    }

    public static void warnWithThrowable(String tag, String msg, Throwable tr)
    {
        if (currentLevel.level >= LogLevel.WARN.level)
        {
            Log.w(tag, msg, tr);
        }
    }

    public static void warnException(String tag, Throwable tr)
    {
        if (currentLevel.level >= LogLevel.WARN.level)
        {
            Log.w(tag, tr);
        }
    }

    public static void warn(String tag, String msg)
    {
        if (currentLevel.level >= LogLevel.WARN.level)
        {
            Log.w(tag, msg);
        }
    }

    public static void debugWithThrowable(String tag, String msg, Throwable tr)
    {
        if (currentLevel.level >= LogLevel.DEBUG.level)
        {
            Log.d(tag, msg, tr);
        }
    }

    public static void info(String tag, String msg)
    {
        if (currentLevel.level >= LogLevel.INFO.level)
        {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg)
    {
        if (currentLevel.level >= LogLevel.DEBUG.level)
        {
            Log.d(tag, msg);
        }
    }

    public static void verbose(String tag, String msg)
    {
        if (currentLevel.level >= LogLevel.VERBOSE.level)
        {
            Log.v(tag, msg);
        }
    }
}
