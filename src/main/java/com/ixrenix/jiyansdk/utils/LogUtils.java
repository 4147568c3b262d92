/*
 * Static Android logging helpers gated by the isDeBug flag; when it is false, every output method
 * does nothing. log() takes a level constant with either a message or a Throwable, prefixes the
 * message with a millisecond timestamp, and dispatches to v, d, i, w or e. A level outside 1 to 5
 * is dropped.
 */
package com.ixrenix.jiyansdk.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogUtils {

    /**
     * Throws even when invoked through reflection, so the class stays a holder of static methods.
     */
    private LogUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Defaults to false, so nothing is logged until a caller sets it.
     */
    public static boolean isDeBug;

    public static final int VERBOSE = 5;

    public static final int DEBUG = 4;

    public static final int INFO = 3;

    public static final int WARN = 2;

    public static final int ERROR = 1;

    public static void log(String tag, Throwable throwable, int mode) {
        log(tag, exToString(throwable), mode);
    }

    public static void log(String tag, String msg, int mode) {
        // The timestamp is built before the isDeBug check in the level methods, so it is computed
        // even when logging is off.
        msg = getCurrentTime() + msg;

        switch (mode) {
            case ERROR:
                e(tag, msg);
                break;
            case WARN:
                w(tag, msg);
                break;
            case INFO:
                i(tag, msg);
                break;
            case DEBUG:
                d(tag, msg);
                break;
            case VERBOSE:
                v(tag, msg);
                break;
            default:
                break;
        }
    }

    public static void v(String tag, String msg) {
        if (isDeBug) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isDeBug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDeBug) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDeBug) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDeBug) {
            Log.e(tag, msg);
        }
    }

    /**
     * Returns the text printStackTrace would otherwise print to stderr, including any causes.
     */
    private static String exToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    private static final String INFORMAT = "yyyy-MM-dd HH:mm:ss.SSS ";

    // 日期时间格式化
    private static synchronized String getCurrentTime() {
        final Date date = new Date();
        // A new formatter is made on each call; the pattern ends with a space, so the message
        // follows the time after one space.
        SimpleDateFormat sdf = new SimpleDateFormat(INFORMAT, Locale.CHINA);
        return sdf.format(date);
    }

    private static final String DIRPATH = "/log";

    private static final String LOGNAME = "log.txt";
}
