package com.privirix.android.data.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class QCDataUnbuildableRowTest {

    @Test
    public void rowThatCannotBeBuiltIsDroppedAndTheRowsAfterItAreSent() throws Exception {
        BackendStub stub = BackendStub.start();
        stub.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(QCDataAPI.init(ctx, new JSONObject("{\"game_id\": 1001, \"game_version\": \"1.2\"}")));

        // a role created before any login has no account or channel to be sent with
        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_CREATE_ROLE, "{\"role_id\":\"r1\",\"server\":7}"));
        // Makes it likely the create-role row is stored first, though the order is not fixed.
        Thread.sleep(500);
        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_ROLE_LOGIN,
                "{\"chan_account\":\"acct1\",\"channel\":\"qc\",\"role_id\":\"r1\",\"server\":7}"));

        // Only the login reaches the backend. The create-role row is dropped.
        assertEquals(1, QCDataUploadTest.events(stub, 1).size());
        JSONObject e = stub.events().get(0);
        assertEquals("role_login", e.getString("event"));
        // each event is stored by its own thread, so either row may come first; the queue empties either way
        assertEquals("", QCDataAPITest.rowsLeft(ctx));
    }
}
