/*
 * Simulates a later start of the game before init runs. It writes work id 77 and an activation
 * time one day back into shared preferences, and inserts a role-login row with uuid "u1" through
 * SQLiteHelper. After init, the leftover row must be uploaded with an event_id starting "77:u1:".
 * Logging activate must then keep the stored time, converted from milliseconds to seconds.
 */
package com.privirix.android.data.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

/** A later start of the game: the work id and activation time are stored, and a row is left over. */
@RunWith(RobolectricTestRunner.class)
public class QCDataRestartTest {

    @Test
    public void aLaterStartSendsTheLeftRowUnderTheStoredWorkIdAndKeepsActivationInSeconds() throws Exception {
        BackendStub stub = BackendStub.start();
        stub.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        // 86400000 ms is one day.
        long activated = System.currentTimeMillis() - 86400000L;
        ctx.getSharedPreferences(QCDataInternal.sharedPrefFile, Context.MODE_PRIVATE).edit()
                .putLong(QCDataInternal.kFlakeID, 77).putLong(QCDataInternal.kActivateTime, activated).commit();
        SQLiteHelper helper = SQLiteHelper.getInstance(ctx);
        ContentValues row = new ContentValues();
        row.put("uuid", "u1");
        row.put("event", QCDataAPIConst.EVT_ROLE_LOGIN);
        row.put("params", "{\"chan_account\":\"acct1\",\"channel\":\"qc\",\"role_id\":\"r1\",\"server\":7}");
        // create_time is in seconds, unlike the millisecond value in shared preferences.
        row.put("create_time", activated / 1000);
        helper.getWritableDatabase().insert("qc_data_event", null, row);
        // The helper is closed before init, as it would be on a fresh start.
        helper.close();

        assertTrue(QCDataAPI.init(ctx, new JSONObject("{\"game_id\": 1001, \"game_version\": \"1.2\"}")));
        List<JSONObject> got = QCDataUploadTest.events(stub, 1);
        assertEquals(1, got.size());
        // The prefix joins the stored work id and the row's uuid: 77 and "u1" give "77:u1:".
        assertTrue(got.get(0).getString("event_id").startsWith("77:u1:"));

        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_ACTIVATE, "{\"channel\":\"qc\"}"));
        // activated is in milliseconds, so 90,061,500 ms would be kept as 90,061 s.
        assertEquals(activated / 1000, QCDataInternal.activateTime);
    }
}
