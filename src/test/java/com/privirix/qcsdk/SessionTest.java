/*
 * Tests what the SDK keeps between game starts, driving the game through Driver against
 * BackendStub. restart relaunches the game and requires a successful init; token requires a
 * successful callback and reads access_token from its JSON message, so sessions are compared by
 * token. loginScreenStarted drains the application's started-activity queue into Driver.intents
 * and reports whether HomeActivity or NormalLoginActivity is among them, which separates a silent
 * start from one that asks the user. The scenarios cover password and SMS-code sessions, the
 * remembered account list with a deletion, logout under guest_mode 2, and silent logout.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.privirix.qcsdk.example.GameActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

/** Silent login on a later start, remembered accounts, logout and silent logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String A = "13800000003";
    private static final String B = "13800000004";

    private static void restart(String extra) {
        Driver.restartGame(extra);
        assertEquals(ResultSuccess, Driver.callback(FuncInit).code);
    }

    /** Whether a login screen was started since the last screen the test took. */
    private static boolean loginScreenStarted() {
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue;
        // storing them in Driver.intents keeps them, and the check below also sees intents
        // gathered earlier.
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            Driver.intents.add(i);
        }
        return Driver.intents.stream().anyMatch(i -> i.getComponent() != null
                && (HomeActivity.class.getName().equals(i.getComponent().getClassName())
                || NormalLoginActivity.class.getName().equals(i.getComponent().getClassName())));
    }

    /**
     * Fails the test unless the result reports success; the message must be JSON holding
     * access_token.
     */
    private static String token(GameActivity.Result r) throws Exception {
        assertEquals(ResultSuccess, r.code);
        return new JSONObject(r.msg).getString("access_token");
    }

    @Test
    public void laterStartRestoresThePasswordSessionSilently() throws Exception {
        Driver.reset().createAccount(A, "secret1");
        String first = token(Driver.loginPassword(Driver.EXTRA, A, "secret1"));
        restart(Driver.EXTRA);
        // The same token as the first login means the later start restored the stored session
        // instead of logging in again.
        assertEquals(first, token(Driver.callback(FuncLogin)));
        assertFalse(loginScreenStarted());
    }

    @Test
    public void expiredCodeLoginTokenIsRefreshedOnTheLaterStart() throws Exception {
        BackendStub stub = Driver.reset();
        // Tokens now last 2 seconds, so after the 3000 ms sleep below the code-login token has
        // expired by the restart.
        stub.settings.tokenLifetime = 2;
        Driver.clickText(Driver.home(Driver.EXTRA), "账号登录");
        NormalLoginActivity login = Driver.screen(NormalLoginActivity.class);
        Driver.click(login, R.id.btn_switch_code_login);
        Driver.type(login, R.id.input_account, A);
        Driver.click(login, R.id.btn_request_security_code);
        // The code reaches the stub after the click, so the test waits until the stub records one
        // for A with purpose login.
        Driver.waitUntil("the SMS code", () -> stub.lastSmsCode(A, "login") != null);
        Driver.type(login, R.id.input_secure, stub.lastSmsCode(A, "login"));
        Driver.click(login, R.id.btn_submit);
        String first = token(Driver.callback(FuncLogin));

        Thread.sleep(3000);
        // The normal lifetime is restored before the restart so that the new token stays valid; a
        // token unlike the first one shows a refresh took place.
        stub.settings.tokenLifetime = 7200;
        restart(Driver.EXTRA);
        assertNotEquals(first, token(Driver.callback(FuncLogin)));
        assertFalse(loginScreenStarted());
    }

    @Test
    public void twoAccountsAreRememberedAndOneCanBeDeleted() throws Exception {
        Driver.reset().createAccount(A, "secret1");
        Driver.stub().createAccount(B, "secret2");
        token(Driver.loginPassword(Driver.EXTRA, A, "secret1"));
        QCPlatform.getInstance().logout();
        assertEquals(ResultSuccess, Driver.callback(FuncLogout).code);

        // login(null) opens HomeActivity again after logout, and the second account logs in from
        // there.
        QCPlatform.getInstance().login(null);
        token(Driver.loginPassword(Driver.screen(HomeActivity.class), B, "secret2"));
        QCPlatform.getInstance().logout();
        assertEquals(ResultSuccess, Driver.callback(FuncLogout).code);

        QCPlatform.getInstance().login(null);
        Driver.clickText(Driver.screen(HomeActivity.class), "账号登录");
        NormalLoginActivity login = Driver.screen(NormalLoginActivity.class);
        // The account field is filled with B, the last account that logged in.
        assertEquals(B, ((EditText) login.findViewById(R.id.input_account)).getText().toString());
        Driver.click(login, R.id.account_spinner);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // The list puts the latest login first: row 0 is B and row 1 is A, the row whose delete
        // button is clicked.
        View rowA = list.getAdapter().getView(1, null, list);
        assertEquals(A, ((TextView) rowA.findViewById(R.id.itemAccount)).getText().toString());
        rowA.findViewById(R.id.btnDeleteItem).performClick();
        // Driver.idle runs the work that follows the delete click before the count is read.
        Driver.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(B, list.getAdapter().getItem(0));

        // Reloading the cache from storage shows that the deletion was saved, not only taken out
        // of the adapter.
        QCAccountManager.getInstance().loadCacheAccountList(RuntimeEnvironment.getApplication());
        assertEquals(1, QCAccountManager.getInstance().getCacheAccountListSize());
    }

    @Test
    public void logoutShowsTheLoginScreenOnTheLaterStartEvenInGuestModeTwo() throws Exception {
        Driver.reset();
        // With guest_mode 2 the first start logs a guest in without any click, as the login
        // callback right after init shows.
        String autoGuest = "{\"game_version\":\"1.0\",\"guest_mode\":2}";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Driver.startGame(autoGuest);
        Driver.clickText(Driver.screen(WelcomeActivity.class), "同意");
        assertEquals(ResultSuccess, Driver.callback(FuncInit).code);
        token(Driver.callback(FuncLogin));
        QCPlatform.getInstance().logout();
        assertEquals(ResultSuccess, Driver.callback(FuncLogout).code);

        // After an explicit logout, the later start opens HomeActivity instead of logging the
        // guest in again, and nothing is pending.
        restart(autoGuest);
        Driver.screen(HomeActivity.class);
        assertTrue(Driver.pending().isEmpty());
    }

    @Test
    public void silentLogoutIsRestoredSilentlyOnTheLaterStart() throws Exception {
        Driver.reset().createAccount(A, "secret1");
        String first = token(Driver.loginPassword(Driver.EXTRA, A, "secret1"));
        // Unlike logout, silentLogout leaves the session for the later start, which returns the
        // first token with no login screen.
        QCPlatform.getInstance().silentLogout();
        assertEquals(ResultSuccess, Driver.callback(FuncLogout).code);
        restart(Driver.EXTRA);
        assertEquals(first, token(Driver.callback(FuncLogin)));
        assertFalse(loginScreenStarted());
    }
}
