package cn.com.chinatelecom.account.api.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.chinatelecom.account.api.cache.NetworkUtils;
import cn.com.chinatelecom.account.api.cache.ReportCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CarrierGateway;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    @Test
    public void postFollowsTenHopsToTheReplyAndAnEleventhFails() throws Exception {
        // The stub echoes the body and the reqId header, so the test sees exactly what the request
        // sent.
        CarrierGateway.get().addCall("echo", (body, headers) ->
                new JSONObject().put("body", body).put("reqId", headers.getFirst("reqId")));
        Context ctx = RuntimeEnvironment.getApplication();
        String url = "https://" + NetworkUtils.getDomain() + "/api/echo?hops=";

        // hops=10 reaches the reply after ten redirects, the most allowed.
        HttpResult ok = HttpRequester.request(ctx, url + 10, "phone=1", null, null, true, 0, "CT", "req-ok",
                false, false);
        assertEquals(ok.data, 0, ok.code);
        JSONObject data = new JSONObject(ok.data).getJSONObject("data");
        assertEquals("phone=1", data.getString("body"));
        assertEquals("req-ok", data.getString("reqId"));
        // The report entry for the request id holds "ticket=".
        assertTrue(ReportCache.getEntry("req-ok").toString().contains("ticket="));

        // An eleventh redirect goes past the limit. The result is 80001, and the report log names
        // the redirect count.
        HttpResult tooMany = HttpRequester.request(ctx, url + 11, "phone=1", null, null, true, 0, "CT", "req-loop",
                false, false);
        assertNotEquals(0, tooMany.code);
        assertEquals(80001, new JSONObject(tooMany.data).getInt("result"));
        assertTrue(ReportCache.getEntry("req-loop").toString().contains("Redirect more than 10 times"));
    }
}
