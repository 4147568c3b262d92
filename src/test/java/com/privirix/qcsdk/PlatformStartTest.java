/*
 * Drives SDK start-up through Driver under Robolectric and checks the init callback and the screen
 * that follows. On a first start whose extra lists the phone permission, the consent screen shows
 * its own phone permission text, and agreeing ends init with success and opens HomeActivity. A
 * second start with the plain extra clicks nothing and still reaches HomeActivity with a
 * successful init. With the backend stub stopped, init must report failure.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class PlatformStartTest {

    @Test
    public void firstStartAsksConsentThenLogsInAndSecondStartSkipsIt() {
        Driver.reset();
        // The permission is already granted, so this start checks only the consent text, not a
        // system grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the game lists the phone permission without a hint: the consent screen gives its own
        Driver.startGame(Driver.EXTRA.replace("}", ",\"permissions\":[\"" + Manifest.permission.READ_PHONE_STATE + "\"]}"));

        WelcomeActivity welcome = Driver.screen(WelcomeActivity.class);
        assertTrue(Driver.texts(welcome.getWindow().getDecorView()).contains("电话权限"));
        Driver.clickText(welcome, "同意");
        assertEquals(ResultSuccess, Driver.callback(FuncInit).code);
        assertNotNull(Driver.screen(HomeActivity.class));

        // No consent click comes before these asserts, so success here rests on the agreement
        // given during the first start.
        Driver.startGame(Driver.EXTRA);
        assertEquals(ResultSuccess, Driver.callback(FuncInit).code);
        assertNotNull(Driver.screen(HomeActivity.class));
    }

    @Test
    public void unreachableConfigFailsInit() {
        Driver.reset();
        BackendStub.stop();
        try {
            Driver.startGame(Driver.EXTRA);
            assertEquals(ResultFailed, Driver.callback(FuncInit).code);
        } finally {
            // Restarting in finally keeps the shared stub running for later tests even when the
            // assert above fails.
            BackendStub.start();
        }
    }
}
