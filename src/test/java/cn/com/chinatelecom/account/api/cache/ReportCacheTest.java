package cn.com.chinatelecom.account.api.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.chinatelecom.account.api.ApiContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CarrierGateway;

@RunWith(RobolectricTestRunner.class)
public class ReportCacheTest {

    @Test
    public void queuedEntriesReachTheGatewayInOneUploadEightSecondsLater() throws Exception {
        CarrierGateway gateway = CarrierGateway.get();
        ApiContext.appContext = RuntimeEnvironment.getApplication();
        // Results are recorded before queueing, so each queued entry has data to upload.
        ReportCache.recordResult("rc-1", "{\"result\":0,\"msg\":\"ok\"}", null);
        ReportCache.recordResult("rc-2", "{\"result\":80005,\"msg\":\"timeout\"}", "socket timeout");

        long start = System.currentTimeMillis();
        ReportCache.queueEntry("rc-1");
        ReportCache.queueEntry("rc-2");
        // a late reply to a queued request is logged without its data
        ReportCache.updateEntry("rc-2", "{\"result\":1,\"data\":{\"token\":\"t-secret\"}}", "late reply");

        String upload = null;
        // Polls every 100 ms for up to 20 s. The upload must not come sooner than 8 s after
        // queueing.
        while (upload == null && System.currentTimeMillis() - start < 20000) {
            Thread.sleep(100);
            for (String u : gateway.uploads()) {
                if (u.contains("rc-1")) upload = u;
            }
        }
        assertNotNull(upload);
        assertTrue(System.currentTimeMillis() - start >= 8000);
        String[] lines = upload.split("\n");
        // Both entries arrive in one upload, one JSON line each, in queue order.
        assertEquals(2, lines.length);
        JSONObject first = new JSONObject(lines[0]);
        assertEquals("rc-1", first.getString("reqId"));
        assertEquals(0, first.getInt("result"));
        JSONObject second = new JSONObject(lines[1]);
        assertEquals(80005, second.getInt("result"));
        // The error detail recorded with the result is kept.
        assertEquals("socket timeout", second.getString("errorDetail"));
        // The late reply's text shows up in logs, but the token from its data must not appear
        // anywhere in the line.
        assertTrue(lines[1], second.getJSONArray("logs").toString().contains("late reply"));
        assertFalse(lines[1], lines[1].contains("t-secret"));
    }
}
