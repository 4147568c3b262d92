/*
 * Checks that the first consent leads to exactly one activation report. The report carries the MSA
 * identifiers when a supplier provides them, and leaves them out when none is supported. setUp
 * gets a fresh backend stub and logged-out SDK from Driver.reset, and clears the DeviceInfo
 * singleton's identifiers. agreeAndGetActivation drives consent through Driver.home and waits for
 * the stub to log the report. The second test queues a supplier on MdidSdkHelper before consent so
 * that the SDK reads it during that flow.
 */
package com.privirix.android.channel.data.adapter.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IdSupplier;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.qcsdk.Driver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendStub;

/** The first consent fetches the device identifiers (MSA) and reports the activation with them. */
@RunWith(RobolectricTestRunner.class)
public class OaidActivationTest {
    private BackendStub stub;

    @Before
    public void setUp() {
        stub = Driver.reset();
        // the identifiers stay in DeviceInfo from the test before, in the same JVM
        DeviceInfo.getInstance().setOaid("");
        DeviceInfo.getInstance().setVaid("");
        DeviceInfo.getInstance().setAaid("");
    }

    /** Starts the game, agrees on the consent screen and returns the activation report sent. */
    private JSONObject agreeAndGetActivation() {
        Driver.home(Driver.EXTRA);
        // The wait is bounded by Driver.waitUntil's timeout, and the looper runs on each poll.
        Driver.waitUntil("the activation report", () -> !stub.activations().isEmpty());
        // Exactly one report is required, so a second send on the same consent fails the test.
        assertEquals(1, stub.activations().size());
        return stub.activations().get(0);
    }

    @Test
    public void unsupportedDeviceStillReportsActivationWithoutIdentifiers() throws Exception {
        JSONObject activation = agreeAndGetActivation();
        assertEquals("1.0", activation.getString("game_version"));
        // With no supplier set, the report still goes out but the three keys are absent rather
        // than sent as empty strings.
        assertFalse(activation.has("oaid"));
        assertFalse(activation.has("vaid"));
        assertFalse(activation.has("aaid"));
        // DeviceInfo keeps the empty value that setUp wrote.
        assertEquals("", DeviceInfo.getInstance().getOaid());
    }

    @Test
    public void suppliedIdentifiersReachDeviceInfoAndTheActivation() throws Exception {
        // The supplier must be queued before agreeAndGetActivation, because the identifiers are
        // fetched during the first consent.
        MdidSdkHelper.setNextSupplier(new IdSupplier() {
            @Override public boolean isSupported() { return true; }
            @Override public String getOAID() { return "oaid-7f3e"; }
            @Override public String getVAID() { return "vaid-21c4"; }
            @Override public String getAAID() { return "aaid-9b0d"; }
        });
        JSONObject activation = agreeAndGetActivation();
        // Each value must reach both the DeviceInfo singleton and the report.
        assertEquals("oaid-7f3e", DeviceInfo.getInstance().getOaid());
        assertEquals("vaid-21c4", DeviceInfo.getInstance().getVaid());
        assertEquals("aaid-9b0d", DeviceInfo.getInstance().getAaid());
        assertEquals("oaid-7f3e", activation.getString("oaid"));
        assertEquals("vaid-21c4", activation.getString("vaid"));
        assertEquals("aaid-9b0d", activation.getString("aaid"));
    }
}
