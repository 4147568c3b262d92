package cn.com.chinatelecom.account.api.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperAdapterTest {

    @Test
    public void builtRequestsUnwrapToTheirParamsAndBadDataToEmpty() {
        Context ctx = RuntimeEnvironment.getApplication();
        CryptoBridge bridge = new HelperAdapter();
        // Non-ASCII characters and a number check that the round trip keeps the text intact.
        String params = "{\"phone\":\"中国\",\"n\":1}";

        String primary = bridge.buildPrimary(ctx, "in", "app-key", params, 1700000000000L, "x");
        // The built request differs from params, yet unwrap with the matching value returns them
        // exactly.
        assertNotEquals(params, primary);
        assertEquals(params, bridge.unwrap(primary, bridge.primaryValue()));
        String secondary = bridge.buildSecondary(ctx, "in", "app-key", params, 1700000000000L, "x");
        // The secondary build unwraps only with its own value.
        assertEquals(params, bridge.unwrap(secondary, bridge.secondaryValue()));

        // Input that is not base64 unwraps to an empty string instead of throwing.
        assertEquals("", bridge.unwrap("not base64 !", bridge.primaryValue()));
    }
}
