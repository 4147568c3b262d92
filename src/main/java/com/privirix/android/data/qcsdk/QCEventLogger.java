/*
 * Keeps events in a local SQLite table until the reporter uploads them. init starts a thread that
 * opens the database, then gets a work id from prefs or from the server and wakes the reporter
 * once the id is known. insertDataEvent adds a row on its own thread and then wakes the reporter.
 * The reporter calls getLogs to read the oldest rows and deleteDataEvent to drop rows that were
 * sent. Each database access holds loggerLock and closes the helper afterwards.
 */
package com.privirix.android.data.qcsdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*package private*/ class QCEventLogger {

    /**
     * Serialises all database use across the insert threads, the init thread and the reporter
     * thread.
     */
    private final static Object loggerLock = new Object();
    private final static String TAG = "EvtLog";

    static void init(final Context ctx) {
        startLogger(ctx);
    }

    /**
     * The autoincrement id sets the row order for getLogs and becomes the last part of the
     * event_id sent to the server. create_time holds seconds.
     */
    static void createDataEvent(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE qc_data_event (\n" +
                "\tid INTEGER PRIMARY KEY autoincrement,\n" +
                "\tuuid TEXT,\n" +
                "\tevent INTEGER,\n" +
                "\tparams TEXT,\n" +
                "\tnet_type TEXT,\n" +
                "\tsim_operator TEXT,\n" +
                "\tsim_net_type TEXT,\n" +
                "\tcreate_time INTEGER\n" +
                ");");
    }

    /**
     * Returns at most the 10 rows with the lowest ids, or an empty list when the table is empty.
     * The reporter calls it again after each batch, so rows that stay in the table are read again.
     */
    static List<QCEventLog> getLogs(final Context appContext) {
        final ArrayList<QCEventLog> logs = new ArrayList<QCEventLog>();
        synchronized (loggerLock) {
            SQLiteHelper dbHelper = SQLiteHelper.getInstance(appContext);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor findEvtCursor = db.rawQuery("SELECT id, uuid, event, params, net_type, " +
                    "sim_operator, sim_net_type, create_time FROM qc_data_event ORDER BY id LIMIT 10", new String[]{});

            while (findEvtCursor.moveToNext()) {

                QCEventLog logEntry = new QCEventLog();
                logEntry.id = findEvtCursor.getLong(findEvtCursor.getColumnIndexOrThrow("id"));
                logEntry.uuid = findEvtCursor.getString(findEvtCursor.getColumnIndexOrThrow("uuid"));
                logEntry.event = findEvtCursor.getInt(findEvtCursor.getColumnIndexOrThrow("event"));
                logEntry.params = findEvtCursor.getString(findEvtCursor.getColumnIndexOrThrow("params"));
                logEntry.netType = findEvtCursor.getString(findEvtCursor.getColumnIndexOrThrow("net_type"));
                logEntry.simNetType = findEvtCursor.getString(findEvtCursor.getColumnIndexOrThrow("sim_net_type"));
                logEntry.simOperator = findEvtCursor.getString(findEvtCursor.getColumnIndexOrThrow("sim_operator"));
                logEntry.eventTime = findEvtCursor.getLong(findEvtCursor.getColumnIndexOrThrow("create_time"));

                logs.add(logEntry);
            }
            findEvtCursor.close();
            dbHelper.close();
        }
        return logs;
    }

    /**
     * Opens the database once under loggerLock before asking for the work id. The request then
     * runs on this same thread, outside the lock.
     */
    private static void startLogger(final Context ctx) {
        Thread initThread =  new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (loggerLock) {
                    SQLiteHelper dbHelper = SQLiteHelper.getInstance(ctx);

                    dbHelper.getWritableDatabase();
                }
                QCEventLogger.fetchFlakeId(ctx);
            }
        });
        initThread.start();
    }

    /**
     * Does nothing while gameId is 0, so flakeID stays 0 and the reporter keeps waiting. A saved
     * non-zero id is reused without a request.
     */
    private static void fetchFlakeId(final Context appContext) {
        final String serverUrl = QCDataInternal.getServerUrl("create_workid", QCDataInternal.isDebug);
        if (null == serverUrl) {
            return;
        }

        final SharedPreferences prefs = appContext.getSharedPreferences(QCDataInternal.sharedPrefFile, Context.MODE_PRIVATE);
        QCDataInternal.flakeID = prefs.getLong(QCDataInternal.kFlakeID, 0);

        if (0 != QCDataInternal.flakeID) {
            QCEventReporter.reportNotify();
            return;
        }

        Log.d(TAG, serverUrl);
        HttpUtil.sendHttpRequest(serverUrl, null,
                null, HttpUtil.Method.POST, null, null, new HttpUtil.Callback() {

                    @Override
                    public void onSuccess(String body) {
                        try {
                        JSONObject jsRspBody = new JSONObject(body);
                        int code = jsRspBody.getInt("code");
                        String message = jsRspBody.getString("message");
                        // A reply with any code other than 200 waits one second and asks again,
                        // with no limit on attempts.
                        if (200 != code) {
                        Log.e(TAG, message);
                        try {
                        Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        QCEventLogger.fetchFlakeId(appContext);
                        return;
                        }
                        JSONObject jsRspData = jsRspBody.getJSONObject("data");
                        long flakeId = jsRspData.getLong("id");
                        // The id is saved before it is published, so later launches skip the
                        // request.
                        prefs.edit().putLong(QCDataInternal.kFlakeID, flakeId).apply();

                        QCDataInternal.flakeID = flakeId;
                        QCEventReporter.reportNotify();
                        } catch (JSONException e) {
                        e.printStackTrace();
                        Log.wtf(TAG, body);
                        }
                    }

                    @Override
                    public void onError(int statusCode, String reason, Exception e) {
                        Log.e(TAG, String.format(Locale.getDefault(), "Fetch flakeID failed, %d:%s", statusCode, reason));
                        if (null != e) e.printStackTrace();
                        // Network failures also retry after one second, from inside the callback.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        } finally {
                            QCEventLogger.fetchFlakeId(appContext);
                        }}
                }
    );
    }

    /**
     * Each call starts its own thread, so rows from calls made close together may be stored in
     * either order. The network state is read when the row is stored, not when the event happened.
     */
    static void insertDataEvent(final Context ctx, final String uuid, final int event,
                                final String params, final long eventTime){
        Thread createThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceInfo.queryNetworkState(ctx);

                ContentValues cvRow = new ContentValues();
                cvRow.put("uuid", uuid);
                cvRow.put("event", event);
                // Null params are stored as an empty string, which the reporter treats as having
                // no event fields.
                cvRow.put("params", params != null ? params : "");
                cvRow.put("net_type", DeviceInfo.getNetType());
                cvRow.put("sim_net_type", DeviceInfo.getSimNetType());
                cvRow.put("sim_operator", DeviceInfo.getSimOperator());
                // Milliseconds become whole seconds, so 1650000000999 becomes 1650000000.
                cvRow.put("create_time", eventTime / 1000);

                synchronized (loggerLock) {
                    SQLiteHelper dbHelper = SQLiteHelper.getInstance(ctx);

                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.insert("qc_data_event", null, cvRow);
                    dbHelper.close();
                }
                // Called after loggerLock is released, so this thread never holds both locks at
                // once.
                QCEventReporter.reportNotify();
            }
        });
        createThread.start();
    }

    /**
     * Removes the row with that id. An id that is no longer present deletes nothing.
     */
    static void deleteDataEvent(final Context appContext, final long rowId) {
        synchronized (loggerLock) {
            SQLiteHelper dbHelper = SQLiteHelper.getInstance(appContext);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("DELETE FROM qc_data_event WHERE id = ?", new Object[]{rowId});
            dbHelper.close();
        }
    }
}
