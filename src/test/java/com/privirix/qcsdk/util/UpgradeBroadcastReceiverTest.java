package com.privirix.qcsdk.util;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.privirix.qcsdk.Driver;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

/** An app update moves the older version's saved logins and consent into the new format. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeBroadcastReceiverTest {
    /**
     * Every key of the older format; after the migration none of them may be left.
     */
    private static final String[] LEGACY_KEYS = {"cache_account_count", "cache_account_0", "cache_password_0",
            "cache_account_1", "cache_password_1", "cache_account_2", "cache_password_2", "guest_account",
            "guest_password", "last_account", "last_password", "welcome_agree"};

    @Test
    public void packageReplacedMovesLegacyLoginsIntoTheDropDownAndKeepsConsent() {
        BackendStub stub = Driver.reset();
        // The migrated guest credentials must exist at the backend for the guest login at the end
        // to succeed.
        stub.createAccount("guest-5d1c", "gpass-5d1c");
        Application app = RuntimeEnvironment.getApplication();
        // The same shared store the receiver reads and clears.
        PersistentUtil store = PersistentUtil.getInstance();
        store.init(app);
        // The count of 3 matches the three indexed pairs 0 to 2 below.
        store.setPersistentValue("cache_account_count", "3");
        store.setPersistentValue("cache_account_0", "13800000001");
        store.setPersistentValue("cache_password_0", "pass-one");
        store.setPersistentValue("cache_account_1", "13800000002");
        store.setPersistentValue("cache_password_1", "pass-two");
        store.setPersistentValue("cache_account_2", "13800000003");
        store.setPersistentValue("cache_password_2", "pass-three");
        store.setPersistentValue("guest_account", "guest-5d1c");
        store.setPersistentValue("guest_password", "gpass-5d1c");
        // The last login is the middle entry, so the test can tell "last first" apart from storage
        // order.
        store.setPersistentValue("last_account", "13800000002");
        store.setPersistentValue("last_password", "pass-two");
        store.setPersistentValue("welcome_agree", "1");

        // The broadcast the system sends the app after an update; idle lets the receiver run
        // before the checks.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Driver.idle();

        for (String key : LEGACY_KEYS) {
            assertNull(key, store.getPersistentValue(key));
        }
        // The migration also records a last login type, and this test pins its value.
        assertEquals("5", store.getPersistentValue("last_login_type"));

        // the next start: consent still holds, and the player logs in by hand once
        Driver.startGame(Driver.EXTRA);
        assertEquals(ResultSuccess, Driver.callback(FuncInit).code);
        HomeActivity home = Driver.screen(HomeActivity.class);
        // No welcome screen was started, so the stored consent carried over.
        for (Intent i : Driver.intents) {
            assertFalse(i.toString(), i.getComponent() != null
                    && WelcomeActivity.class.getName().equals(i.getComponent().getClassName()));
        }
        Driver.clickText(home, "账号登录");
        NormalLoginActivity login = Driver.screen(NormalLoginActivity.class);
        // The last login prefills both fields.
        assertEquals("13800000002", ((EditText) login.findViewById(R.id.input_account)).getText().toString());
        assertEquals("pass-two", ((EditText) login.findViewById(R.id.input_secure)).getText().toString());
        Driver.click(login, R.id.account_spinner);
        PopupWindow dropDown = shadowOf(app).getLatestPopupWindow();
        assertTrue(dropDown.isShowing());
        ListAdapter accounts = ((ListView) dropDown.getContentView()).getAdapter();
        // Only the three phone accounts are listed, with the guest left out; the last login comes
        // first, and since the order of the other two is not fixed they are compared as a set.
        assertEquals(3, accounts.getCount());
        assertEquals("13800000002", accounts.getItem(0));
        Set<Object> rest = new HashSet<>();
        rest.add(accounts.getItem(1));
        rest.add(accounts.getItem(2));
        assertEquals(new HashSet<Object>(Arrays.asList("13800000001", "13800000003")), rest);

        // the guest account moved too: guest login uses it
        Driver.click(home, R.id.btn_guest_login);
        assertEquals(ResultSuccess, Driver.callback(FuncLogin).code);
        // The guest login used the migrated guest name rather than a new guest.
        assertEquals("guest-5d1c", QCAccountDesc.getCurrAcct().getAcctName());
    }
}
