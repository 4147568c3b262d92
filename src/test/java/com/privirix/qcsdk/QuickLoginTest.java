/*
 * Tests the one-click phone login reached through the home screen's quick login button, with
 * OneClickGateway installed to report a fixed subscriber number. setUp resets Driver, grants the
 * phone permission and sets the shadowed TelephonyManager to a ready SIM with data on, which a
 * test may change before it calls home(). home() starts the game, agrees on the welcome screen and
 * returns HomeActivity after a successful init. The tests cover the masked number and the
 * agreement check, a completion that fails while the network is gone, and a missing SIM.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixrenix.jiyansdk.ui.CustomUIConfig;
import com.ixrenix.jiyansdk.ui.LoginActivity;
import com.ixrenix.jiyansdk.utils.CPResourceUtil;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStub;
import stubs.server.OneClickGateway;

@RunWith(RobolectricTestRunner.class)
public class QuickLoginTest {
    private static final String NUMBER = "13912345678";
    /**
     * Kept from setUp so a test can change the SIM state before the game starts.
     */
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        Driver.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("46000");
        telephony.setDataEnabled(true);
        // Installs OneClickGateway and sets the number it reports, which the page shows masked and
        // the backend later holds an account for.
        OneClickGateway.install();
        OneClickGateway.subscriberNumber = NUMBER;
    }

    private static HomeActivity home() {
        Driver.startGame(Driver.EXTRA);
        Driver.clickText(Driver.screen(WelcomeActivity.class), "同意");
        assertEquals(ResultSuccess, Driver.callback(FuncInit).code);
        return Driver.screen(HomeActivity.class);
    }

    @Test
    public void quickLoginShowsTheMaskedNumberAndLogsInItsAccountOnceAgreed() {
        Driver.click(home(), R.id.btn_quick_login);
        LoginActivity page = Driver.screen(LoginActivity.class);
        TextView number = page.findViewById(CPResourceUtil.getId(page, "phone_number_text"));
        // Only the middle four digits are hidden: 13912345678 keeps 139 and 5678 around four
        // asterisks.
        assertEquals("139****5678", number.getText().toString());

        // The first click comes with the privacy box unticked, so it only brings the agreement
        // toast and leaves nothing pending in Driver.
        Driver.click(page, CPResourceUtil.getId(page, "one_click_button"));
        assertEquals(CustomUIConfig.agreeServiceItems, ShadowToast.getTextOfLatestToast());
        assertTrue(Driver.pending().isEmpty());

        CheckBox agree = page.findViewById(CPResourceUtil.getId(page, "privacy_check_button"));
        agree.setChecked(true);
        // With the box ticked, the same button completes the login and the backend then has an
        // account for NUMBER.
        Driver.click(page, CPResourceUtil.getId(page, "one_click_button"));
        assertEquals(ResultSuccess, Driver.callback(FuncLogin).code);
        assertNotNull(BackendStub.get().account(NUMBER));
        // The page closes after the callback, so the test waits for isFinishing instead of reading
        // it at once.
        Driver.waitUntil("the page to close", page::isFinishing);
    }

    @Test
    public void quickLoginOpensAgainAfterTheNetworkDroppedAtCompletion() {
        HomeActivity home = home();
        Driver.click(home, R.id.btn_quick_login);
        LoginActivity page = Driver.screen(LoginActivity.class);
        ((CheckBox) page.findViewById(CPResourceUtil.getId(page, "privacy_check_button"))).setChecked(true);
        // The active network is saved before it is cleared so that it can be put back for the
        // second attempt.
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Driver.click(page, CPResourceUtil.getId(page, "one_click_button"));
        assertEquals(ResultFailed, Driver.callback(FuncLogin).code);
        Driver.waitUntil("the page to close", page::isFinishing);

        // With the network back, the home button must open LoginActivity again, so the failed
        // completion does not block a later quick login.
        shadowOf(cm).setActiveNetworkInfo(network);
        Driver.click(home, R.id.btn_quick_login);
        assertNotNull(Driver.screen(LoginActivity.class));
    }

    @Test
    public void withoutSimQuickLoginOnlyTellsWhy() {
        // Replaces the ready SIM from setUp before home() starts the game.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Driver.click(home(), R.id.btn_quick_login);
        // The hint is a toast that carries the code 10006; the test waits because it arrives after
        // the click.
        Driver.waitUntil("the hint", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("(10006)"));
        assertTrue(Driver.pending().isEmpty());
        // No started intent may target LoginActivity, so without a SIM the flow ends at the hint
        // and the page never opens.
        assertFalse(Driver.intents.stream().anyMatch(i -> i.getComponent() != null
                && LoginActivity.class.getName().equals(i.getComponent().getClassName())));
    }
}
