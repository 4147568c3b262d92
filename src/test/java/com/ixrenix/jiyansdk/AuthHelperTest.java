package com.ixrenix.jiyansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.server.OneClickGateway;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {
    private Context ctx;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setDataEnabled(true);
        OneClickGateway.install();
        OneClickGateway.subscriberNumber = "13912345678";
    }

    @Test
    public void telecomGoesThroughTheHelperAndKeepsTheAuthCode() {
        telephony.setSimOperator("46011");
        assertNull(await(cb -> AuthHelper.initJiYanSDK(ctx, cb))[1]);
        assertEquals("139****5678", GlobalAuthInfo.getSecurityPhone());

        Object[] login = await(AuthHelper::oneClickLogin);
        assertNull(login[1]);
        assertNotNull(login[0]);
        assertNotNull(GlobalAuthInfo.getAuthCode());
    }

    @Test
    public void initFailsWithoutSimOtherCarrierOrMobileData() {
        telephony.setSimOperator("46000");
        telephony.setDataEnabled(false);
        assertEquals("10001", ((JiYanException) await(cb -> AuthHelper.initJiYanSDK(ctx, cb))[1]).getCode());

        telephony.setSimOperator("31026");
        assertEquals("10002", ((JiYanException) await(cb -> AuthHelper.initJiYanSDK(ctx, cb))[1]).getCode());

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Object[] init = await(cb -> AuthHelper.initJiYanSDK(ctx, cb));
        assertEquals("10006", ((JiYanException) init[1]).getCode());
        assertEquals(InitState.FAILED, InitStateObserver.getState());
        assertEquals("10006", InitStateObserver.getState().exp.getCode());
    }

    /** Calls with a callback and runs the main looper until it answers: {data, exception}. */
    private static Object[] await(Consumer<CompletionCallback> call) {
        final Object[] out = new Object[3];
        call.accept(new CompletionCallback() {
            @Override
            public <T> void handler(T data, JiYanException exception) {
                out[0] = data;
                out[1] = exception;
                out[2] = Boolean.TRUE;
            }
        });
        long end = System.currentTimeMillis() + 20 * 1000;
        while (out[2] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no answer", out[2]);
        return out;
    }
}
