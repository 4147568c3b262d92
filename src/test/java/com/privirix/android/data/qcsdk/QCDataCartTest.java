/*
 * Checks that a put-cart event reaches the backend stub as an "order" event with its fields
 * renamed. sku becomes sku_id and quantity becomes goods_num. The numeric server 7 arrives as the
 * string server_id "7", and token is the chan_account of the earlier role login. The login is
 * logged first so the cart event has account data. The test waits for two uploaded events and
 * picks the cart one by name.
 */
package com.privirix.android.data.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class QCDataCartTest {

    @Test
    public void cartEventIsSentWithItsOwnFields() throws Exception {
        BackendStub stub = BackendStub.start();
        stub.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(QCDataAPI.init(ctx, new JSONObject("{\"game_id\": 1001, \"game_version\": \"1.2\"}")));
        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_ROLE_LOGIN,
                "{\"chan_account\":\"acct1\",\"channel\":\"qc\",\"role_id\":\"r1\",\"server\":7}"));
        assertTrue(QCDataAPI.logEvent(QCDataAPIConst.EVT_PUT_CART,
                "{\"sku\":\"gem60\",\"quantity\":2,\"sku_desc\":\"60 gems\",\"role_id\":\"r1\",\"server\":7}"));

        JSONObject cart = null;
        // The loop keeps the last "order" event found, whatever the arrival order of the two
        // events.
        for (JSONObject e : QCDataUploadTest.events(stub, 2)) {
            if ("order".equals(e.getString("event"))) {
                cart = e;
            }
        }
        // On failure the message lists every event the stub received.
        assertTrue(stub.events().toString(), cart != null);
        assertEquals("gem60", cart.getString("sku_id"));
        assertEquals("60 gems", cart.getString("sku_desc"));
        assertEquals(2, cart.getInt("goods_num"));
        assertEquals("7", cart.getString("server_id"));
        assertEquals("acct1", cart.getString("token"));
        // The cart params had no price, so no price key is sent.
        assertFalse(cart.has("price"));
    }
}
