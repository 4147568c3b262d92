/*
 * Process-wide SDK state held in static fields: the settings written by QCDataAPI.init, the
 * account and channel from the last login, and the work id the reporter waits for before it sends
 * anything.
 */
package com.privirix.android.data.qcsdk;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/*package private*/ class QCDataInternal {
    final static String sharedPrefFile = "com.privirix.android.data.qcsdk";
    final static String kActivateTime = "activation";
    final static String kFlakeID = "flake";
    static int gameId = 0;
    static String gameVersion = "0";
    static String logChanAccount;
    static String logChannel;
    static Context appContext = null;
    static long activateTime = 0;
    static long flakeID = 0;
    static boolean isDebug = false;

    /**
     * Returns null while gameId is 0. Otherwise isDebug picks the test or release host, and the
     * game id and path follow it, so 1001 and log_reporting end in /1001/log_reporting.
     */
    static String getServerUrl(String path, boolean isDebug) {
        if (QCDataInternal.gameId == 0) {
            Log.wtf("QCData", "No game id specified!");
            return null;
        }
        return isDebug ? String.format(Locale.getDefault(), "http://test-log.example/%d/%s", gameId, path)
                :String.format(Locale.getDefault(), "https://log.example/%d/%s", gameId, path);
    }
}
