/*
 * Routes SDK messages to Android's log: plain ones at debug level, ones with a throwable at warn.
 */
package cn.com.chinatelecom.account.api;

import android.util.Log;

public class CtLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
