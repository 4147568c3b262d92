/*
 * Tests the one-click login helper under Robolectric. setUp prepares the shadow telephony service
 * with a ready SIM and mobile data on, and installs the gateway stub with a subscriber number.
 * Each test then changes the operator code, SIM state or data flag before calling init. Every SDK
 * call goes through await, which passes the SDK a callback and runs the main looper until that
 * callback fires, so work the SDK posts to the main thread finishes on the test thread. The tests
 * check the masked number, the stored auth code, the error codes, the init state observer, and
 * that the login page finishes itself after a successful click.
 */
package com.ixrenix.jiyansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.ixrenix.jiyansdk.ui.CustomUIConfig;
import com.ixrenix.jiyansdk.ui.LoginActivity;
import com.ixrenix.jiyansdk.ui.LoginActivityCallback;
import com.ixrenix.jiyansdk.utils.CPResourceUtil;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // The shadow lets a test set the SIM state and the data flag without a device.
        telephony = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
        // Each test starts from a ready SIM with data enabled and changes only what its case
        // needs.
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setDataEnabled(true);
        // The gateway stub is installed before each test and given the number whose masked form
        // the first test checks.
        OneClickGateway.install();
        OneClickGateway.subscriberNumber = "13912345678";
    }

    @Test
    public void telecomGoesThroughTheHelperAndKeepsTheAuthCode() {
        telephony.setSimOperator("46011");
        // With this operator code and data on, init answers with a null exception.
        assertNull(await(cb -> AuthHelper.initJiYanSDK(ctx, cb))[1]);
        // The masked form keeps the first three and last four digits, so "13912345678" becomes
        // "139****5678".
        assertEquals("139****5678", GlobalAuthInfo.getSecurityPhone());

        // The method reference fits Consumer<CompletionCallback> because oneClickLogin takes only
        // the callback. Success here means a null exception, non-null data and an auth code kept
        // in GlobalAuthInfo.
        Object[] login = await(AuthHelper::oneClickLogin);
        assertNull(login[1]);
        assertNotNull(login[0]);
        assertNotNull(GlobalAuthInfo.getAuthCode());
    }

    @Test
    public void initFailsWithoutSimOtherCarrierOrMobileData() {
        telephony.setSimOperator("46000");
        telephony.setDataEnabled(false);
        // The exception is cast because await returns plain Objects; with this operator code and
        // data off, the expected code is "10001".
        assertEquals("10001", ((JiYanException) await(cb -> AuthHelper.initJiYanSDK(ctx, cb))[1]).getCode());

        telephony.setSimOperator("31026");
        // Data is still off from the step above and only the operator code changed, yet the
        // expected code moves to "10002".
        assertEquals("10002", ((JiYanException) await(cb -> AuthHelper.initJiYanSDK(ctx, cb))[1]).getCode());

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Object[] init = await(cb -> AuthHelper.initJiYanSDK(ctx, cb));
        // An absent SIM gives "10006".
        assertEquals("10006", ((JiYanException) init[1]).getCode());
        // InitStateObserver keeps the failed state together with its exception, so code that reads
        // it later can see why init failed.
        assertEquals(InitState.FAILED, InitStateObserver.getState());
        assertEquals("10006", InitStateObserver.getState().exp.getCode());
    }

    @Test
    public void aPageWithLinksButNoClauseTextOpensAndClosesItselfUnlessTheHostDoes() {
        // The clause map holds one link while clauseString is null; the page must still open and
        // complete a login in that case.
        CustomUIConfig.clauseArray = new LinkedHashMap<>();
        CustomUIConfig.clauseArray.put("服务条款", "https://example.com/terms");
        CustomUIConfig.clauseString = null;
        telephony.setSimOperator("46000");
        assertNull(await(cb -> AuthHelper.initJiYanSDK(ctx, cb))[1]);
        // A real host activity is needed because startLoginActivity starts the page from it;
        // Robolectric only records that intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda hand the built page out, since locals captured by a
        // lambda must be effectively final.
        LoginActivity[] page = new LoginActivity[1];
        Object[] login = await(cb -> {
            AuthHelper.startLoginActivity(host, null, new LoginActivityCallback() {
                // Only the exception and completion callbacks feed await; the switch-account and
                // close callbacks do nothing.
                @Override public void aExceptionOccurred(JiYanException e) { cb.handler(null, e); }
                @Override public void oneClickLoginCompletion(String token) { cb.handler(token, null); }
                @Override public void clickedSwitchAccountButton() { }
                @Override public void clickedCloseButton() { }
            });
            // The page is built from the intent the host recorded, because Robolectric does not
            // launch it.
            page[0] = Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
            ((CheckBox) page[0].findViewById(CPResourceUtil.getId(page[0], "privacy_check_button"))).setChecked(true);
            page[0].findViewById(CPResourceUtil.getId(page[0], "one_click_button")).performClick();
        });
        assertNotNull(login[0]);
        // The host's callback never closes the page, so isFinishing shows that the page closed
        // itself after the login completed.
        assertTrue(page[0].isFinishing());
    }

    /** Calls with a callback and runs the main looper until it answers: {data, exception}. */
    private static Object[] await(Consumer<CompletionCallback> call) {
        // A third slot marks that the callback ran, because a valid answer can leave both data and
        // exception null.
        final Object[] out = new Object[3];
        call.accept(new CompletionCallback() {
            @Override
            public <T> void handler(T data, JiYanException exception) {
                out[0] = data;
                out[1] = exception;
                out[2] = Boolean.TRUE;
            }
        });
        // The deadline is 20 s. Each round idles the main looper so posted work runs, then sleeps
        // 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20 * 1000;
        while (out[2] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so the test fails instead of returning a
                // half-filled result.
                throw new AssertionError(e);
            }
        }
        // If the deadline passes with no callback, the test fails with "no answer".
        assertNotNull("no answer", out[2]);
        return out;
    }
}
