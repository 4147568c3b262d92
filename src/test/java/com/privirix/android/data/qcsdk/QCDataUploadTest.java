/*
 * Checks that a refused upload leaves its row in the local table and is retried. Once accepted,
 * the event is sent once under the stored work id and its row is removed. events polls the backend
 * stub until enough events arrived; the other qcsdk tests reuse it.
 */
package com.privirix.android.data.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privirix.qcsdk.Driver;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class QCDataUploadTest {

    /**
     * The events the stand-in has received, waiting until there are as many as expected; a refused
     * event is sent again some 30 s later.
     */
    static List<JSONObject> events(BackendStub stub, int expected) throws Exception {
        // 800 × 50 ms is about 40 s, which covers one retry that comes some 30 s after a refusal.
        for (int i = 0; i < 800 && stub.events().size() < expected; i++) {
            Thread.sleep(50);
        }
        return stub.events();
    }

    @Test
    public void eventIsKeptWhileRefusedThenUploadedUnderTheWorkId() throws Exception {
        BackendStub stub = BackendStub.start();
        stub.reset();
        // While refuseEvents is set, the stub rejects uploads and only counts them.
        stub.settings.refuseEvents = true;
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(QCDataAPI.init(ctx, new JSONObject("{\"game_id\": 1001, \"game_version\": \"1.2\"}")));
        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_ROLE_LOGIN,
                "{\"chan_account\":\"acct1\",\"channel\":\"qc\",\"role_id\":\"r1\",\"server\":7}"));

        // refused uploads leave the row in the local table
        assertTrue(QCDataAPITest.rows(ctx, 1).startsWith(QCDataAPIConst.EVT_ROLE_LOGIN + "|"));
        // The wait is until the first refusal, so the checks below are not run before any upload
        // was tried.
        Driver.waitUntil("the first refusal", () -> stub.refusedEvents() > 0);
        Thread.sleep(2000);
        assertEquals(0, stub.events().size());
        // After 2 more seconds there is still one refusal and no accepted event, so no retry
        // follows at once.
        assertEquals(1, stub.refusedEvents());
        assertTrue(QCDataAPITest.rows(ctx, 1).startsWith(QCDataAPIConst.EVT_ROLE_LOGIN + "|"));

        // Once the flag is cleared, the next retry is accepted; events waits up to about 40 s for
        // it.
        stub.settings.refuseEvents = false;
        List<JSONObject> got = events(stub, 1);
        assertEquals(1, got.size());
        JSONObject e = got.get(0);
        long workId = ctx.getSharedPreferences(QCDataInternal.sharedPrefFile, Context.MODE_PRIVATE)
                .getLong(QCDataInternal.kFlakeID, 0);
        // 0 is the default passed to getLong, so a positive value shows the SDK stored a work id.
        assertTrue(workId > 0);
        assertTrue(e.getString("event_id"), e.getString("event_id").startsWith(workId + ":"));
        assertEquals("role_login", e.getString("event"));
        assertEquals(1001, e.getInt("game_id"));
        assertEquals("1.2", e.getString("game_version"));
        assertEquals("r1", e.getString("role_id"));
        // The numeric server 7 from the params arrives as the string "7".
        assertEquals("7", e.getString("server_id"));
        assertEquals("acct1", e.getString("token"));
        assertEquals("qc", e.getString("channel"));

        // an accepted event is removed locally and sent once
        assertEquals("", QCDataAPITest.rowsLeft(ctx));
        Thread.sleep(300);
        // Still one event after 300 ms means the accepted row was not sent a second time.
        assertEquals(1, stub.events().size());
    }
}
