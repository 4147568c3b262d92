/*
 * Runs the SDK in debug mode ("debug": true) and checks where events go. Create-role and purchase
 * events must reach the stub under their event names, while a handler for the host "log.example"
 * counts any hit and answers 404. The test expects zero hits to that host, three events, and an
 * empty local table at the end. It also checks how fields are mapped and that event_id begins with
 * the work id stored in shared preferences.
 */
package com.privirix.android.data.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class QCDataDebugHostTest {

    @Test
    public void debugGameSendsCreateRoleAndPurchaseToTheDebugHostAndDropsThemLocally() throws Exception {
        BackendStub stub = BackendStub.start();
        stub.reset();
        // The counter is atomic so the handler can increment it from whichever thread serves the
        // request.
        AtomicInteger releaseHits = new AtomicInteger();
        stub.addHandler("log.example", "/", ex -> {
            releaseHits.incrementAndGet();
            // A length of -1 sends the 404 with no response body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        Context ctx = RuntimeEnvironment.getApplication();
        // This is taken in seconds because event_at is compared in seconds below.
        long before = System.currentTimeMillis() / 1000;
        assertTrue(QCDataAPI.init(ctx, new JSONObject("{\"game_id\": 1002, \"game_version\": \"2.0\", \"debug\": true}")));

        // the game: a role logs in, creates a role (account and channel come from the login), buys
        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_ROLE_LOGIN,
                "{\"chan_account\":\"acct9\",\"channel\":\"qc\",\"role_id\":\"r1\",\"server\":3}"));
        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_CREATE_ROLE, "{\"role_id\":\"r2\",\"server\":3}"));
        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_PURCHASE_FINISHED, "{\"sku\":\"gem60\",\"sku_desc\":\"60 gems\","
                + "\"price\":600,\"cny_price\":600,\"currency_code\":\"CNY\",\"quantity\":1,\"server\":3,"
                + "\"role_id\":\"r2\",\"cp_order_id\":\"cp-1\",\"chan_order_id\":\"ch-1\"}"));

        Map<String, JSONObject> got = new HashMap<>();
        // Events are keyed by name, which would hide duplicates, so the count is checked on
        // stub.events itself, with the keys shown as the failure message.
        for (JSONObject e : QCDataUploadTest.events(stub, 3)) {
            got.put(e.getString("event"), e);
        }
        assertEquals(got.keySet().toString(), 3, stub.events().size());
        assertEquals(0, releaseHits.get());

        // The create-role params gave only role_id and server; token and channel must come from
        // the role login logged before it.
        JSONObject role = got.get("create_role");
        assertEquals(1002, role.getInt("game_id"));
        assertEquals("2.0", role.getString("game_version"));
        assertEquals("r2", role.getString("role_id"));
        assertEquals("3", role.getString("server_id"));
        assertEquals("acct9", role.getString("token"));
        assertEquals("qc", role.getString("channel"));
        // The SDK fills os_version and src_ad_tag itself; the params never carried them.
        assertEquals("android 35", role.getString("os_version"));
        assertEquals("qctest", role.getString("src_ad_tag"));
        assertTrue(role.getLong("event_at") >= before);
        long workId = ctx.getSharedPreferences(QCDataInternal.sharedPrefFile, Context.MODE_PRIVATE)
                .getLong(QCDataInternal.kFlakeID, 0);
        // event_id has the form "<workId>:...", with the work id the SDK saved under kFlakeID.
        assertTrue(role.getString("event_id"), role.getString("event_id").startsWith(workId + ":"));

        // A finished purchase is sent as "income". currency_code becomes currency, quantity
        // becomes goods_num, and pay_method takes the login's channel.
        JSONObject income = got.get("income");
        assertEquals("gem60", income.getString("sku_id"));
        assertEquals("60 gems", income.getString("sku_desc"));
        assertEquals(600, income.getLong("price"));
        assertEquals(600, income.getLong("cny_price"));
        assertEquals("CNY", income.getString("currency"));
        assertEquals(1, income.getInt("goods_num"));
        assertEquals("3", income.getString("server_id"));
        assertEquals("r2", income.getString("role_id"));
        assertEquals("acct9", income.getString("token"));
        assertEquals("cp-1", income.getString("cp_order_id"));
        assertEquals("ch-1", income.getString("chan_order_id"));
        assertEquals("qc", income.getString("pay_method"));

        // An empty table shows the events sent to the debug host were removed locally and not kept
        // for another upload.
        assertEquals("", QCDataAPITest.rowsLeft(ctx));
    }
}
