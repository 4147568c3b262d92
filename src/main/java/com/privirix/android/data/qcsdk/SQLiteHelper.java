package com.privirix.android.data.qcsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared helper for the log database. Each getInstance call counts as one holder, and that
 * holder must call close.
 */
class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DATA_DB_NAME = "QcSdkLog.db";
    private static final int sDbVer = 1;
    private static SQLiteHelper sInstance;
    private int refCount = 0;

    private SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    static synchronized SQLiteHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SQLiteHelper(context, DATA_DB_NAME, null, sDbVer);
        }

        // Every call adds a holder, the first one included. That way the database shuts only when
        // the last holder releases it.
        sInstance.refCount++;

        return sInstance;
    }

    @Override
    public void close() {
        // Earlier holders keep the connection open. Two getInstance calls need two close calls
        // before super.close runs. The lock is getInstance's, so the count changes in turn.
        synchronized (SQLiteHelper.class) {
            refCount--;
            if(refCount > 0){
                return;
            }
            super.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The event table is created only when the database file is first made at version 1.
        QCEventLogger.createDataEvent(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


}
