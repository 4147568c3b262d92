/*
 * Tests the local event queue of QCDataAPI by reading the QcSdkLog.db table directly. rows polls
 * until enough rows exist, and rowsLeft polls until the table is empty; other tests reuse both
 * helpers. The test logs a role login, then a create-role event. It checks that create-role gets
 * chan_account and channel copied from the login, and that an unknown event code or non-JSON
 * params return false and are never stored.
 */
package com.privirix.android.data.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QCDataAPITest {

    /** Rows of qc_data_event as "event|params", waiting for the logger's insert threads. */
    static String rows(Context ctx, int expected) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The loop runs up to 100 rounds of 50 ms, about 5 s. Each round rebuilds the text from
        // scratch, so rows are not repeated across rounds.
        for (int i = 0; i < 100; i++) {
            sb.setLength(0);
            int n = 0;
            // The file does not exist until the logger creates it, so this round is skipped
            // instead of opening a missing database.
            if (ctx.getDatabasePath("QcSdkLog.db").exists()) {
                // The database is opened read-only and closed in each round, so the test holds no
                // connection between polls while the logger writes.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                        ctx.getDatabasePath("QcSdkLog.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                // Ordering by id makes the line order the order of the row ids.
                try (Cursor c = db.rawQuery("SELECT event, params FROM qc_data_event ORDER BY id", null)) {
                    while (c.moveToNext()) {
                        // Each line is the event code, a '|', then the params JSON, for example
                        // "<code>|{\"role_id\":\"r1\"}".
                        sb.append(c.getInt(0)).append('|').append(c.getString(1)).append('\n');
                        n++;
                    }
                } catch (android.database.sqlite.SQLiteException notYet) {
                    // the table is made by the logger's start thread
                } finally {
                    db.close();
                }
            }
            // With expected 0 this returns after the first read, which gives rowsLeft a single
            // snapshot.
            if (n >= expected) break;
            Thread.sleep(50);
        }
        return sb.toString();
    }

    /** Rows of qc_data_event left once the reporter has emptied it, or after about 5 s. */
    static String rowsLeft(Context ctx) throws Exception {
        // Each check is one immediate snapshot; the loop re-reads every 50 ms until the table is
        // empty, for at most 100 rounds.
        for (int i = 0; i < 100 && !rows(ctx, 0).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // One last read returns whatever is left, which is "" once the reporter has emptied the
        // table.
        return rows(ctx, 0);
    }

    @Test
    public void createRoleIsStoredWithCachedAccountAndUnknownEventIsDropped() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(QCDataAPI.init(ctx, new JSONObject("{\"game_id\": 1001, \"game_version\": \"1.2\"}")));

        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_ROLE_LOGIN,
                "{\"chan_account\":\"acct1\",\"channel\":\"qc\",\"role_id\":\"r1\",\"server\":\"s1\"}"));
        // Waiting for the login row before logging create-role means its row gets the later id, so
        // it is lines[1] below.
        String stored = rows(ctx, 1);
        assertTrue(stored, stored.startsWith(QCDataAPIConst.EVT_ROLE_LOGIN + "|"));

        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_CREATE_ROLE, "{\"role_id\":\"r1\",\"server\":\"s1\"}"));
        String[] lines = rows(ctx, 2).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1].startsWith(QCDataAPIConst.EVT_CREATE_ROLE + "|"));
        // The params start after the first '|'; indexOf is used because the JSON itself may
        // contain a '|'.
        JSONObject params = new JSONObject(lines[1].substring(lines[1].indexOf('|') + 1));
        assertEquals("acct1", params.getString("chan_account"));
        assertEquals("qc", params.getString("channel"));

        // An unknown code and a non-JSON params string are both refused with false.
        assertFalse(QCDataAPI.logEvent(12345, "{}"));
        assertFalse(QCDataAPI.logEvent(QCDataAPIConst.EVT_CREATE_ROLE, "not json"));
        Thread.sleep(200);
        // After 200 ms the table still holds two rows, so neither refused call queued anything.
        assertEquals(2, rows(ctx, 2).split("\n").length);
    }
}
