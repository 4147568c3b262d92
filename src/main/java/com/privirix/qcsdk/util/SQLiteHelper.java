/*
 * Opens one shared SQLCipher database, QCSDK.db, encrypted with a key from
 * EncryptUtil.generateKey, and creates or upgrades its tables through QCLoginDelegate. getInstance
 * loads the native libraries once and caches the writable handle. closeDb releases the handle, so
 * the next getInstance opens the database again.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

import com.privirix.qcsdk.plugin.QCLoginDelegate;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
    private static SQLiteDatabase sInstance;
    private static boolean sIsLibLoaded = false;
    private static final String sDbName = "QCSDK.db";
    private static final int sDbVer = 2;

    public static SQLiteDatabase getInstance(Context ctx) {
        // The unlocked check is the fast path. The second check inside the lock keeps two threads
        // from both opening the database.
        if (null != sInstance) return sInstance;
        synchronized(SQLiteHelper.class) {
            if (null != sInstance) return sInstance;
            loadLibs(ctx);
            try {
                SQLiteHelper helper = new SQLiteHelper(ctx, sDbName, null, sDbVer);
                sInstance = helper.getWritableDatabase(EncryptUtil.generateKey(ctx, null));
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return sInstance;
    }

    public static void closeDb() {
        if (null == sInstance) return;
        synchronized(SQLiteHelper.class) {
            if (null != sInstance) {
                sInstance.close();
                sInstance = null;
            }
        }
    }

    private static void loadLibs(Context ctx) {
        if (sIsLibLoaded) return;
        SQLiteDatabase.loadLibs(ctx);
        sIsLibLoaded = true;
    }

    private SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        QCLoginDelegate.createLoginTable(db);
        QCLoginDelegate.createGuestTimerTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
        // A version 1 database gains only the guest timer table. To keep every step from old to
        // new version running, later cases belong below this one without break.
        switch(oldVer) {
            case 1:
                QCLoginDelegate.createGuestTimerTable(sqLiteDatabase);
        }
    }
}
