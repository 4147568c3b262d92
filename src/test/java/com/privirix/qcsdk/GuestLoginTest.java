/*
 * Checks guest login three ways: from the home screen with a storage permission prompt,
 * automatically when the extra sets guest mode 2, and restored from a backup file after the app
 * database is gone. `start` runs the game and taps the welcome screen's "同意" button, expecting a
 * successful init callback. `guestLoggedIn` then reads the next login callback and requires it to
 * describe a guest. It returns the account JSON so a test can compare user ids across restarts.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.activity.SDKPubConst.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.privirix.qcsdk.example.GameActivity;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Guest login: from the home screen, automatic with guest mode 2, and restored from its backup file. */
@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest {
    /**
     * Guest mode 2 makes the game log a guest in right after init, without the home screen.
     */
    private static final String AUTO_GUEST = "{\"game_version\":\"1.0\",\"guest_mode\":2}";

    private static void start(String extra) {
        Driver.startGame(extra);
        Driver.clickText(Driver.screen(WelcomeActivity.class), "同意");
        assertEquals(ResultSuccess, Driver.callback(FuncInit).code);
    }

    /** The guest that the next login callback reports. */
    private static JSONObject guestLoggedIn() throws Exception {
        GameActivity.Result r = Driver.callback(FuncLogin);
        assertEquals(ResultSuccess, r.code);
        JSONObject acct = new JSONObject(r.msg);
        assertEquals("guest", acct.getString("type"));
        return acct;
    }

    @Test
    public void guestLoginFromHomeAsksForStorageThenMakesAGuest() throws Exception {
        Driver.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Only the phone-state permission is granted up front, so the guest login has to ask for
        // storage access itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        start(Driver.EXTRA);
        HomeActivity home = Driver.screen(HomeActivity.class);
        Driver.click(home, R.id.btn_guest_login);
        Driver.clickDialog(R.id.btn_confirm);

        // Robolectric records the activity's permission request instead of showing a system
        // prompt. The test grants exactly what was asked and feeds an all-granted result back to
        // the activity, as the system would.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertNotNull(asked);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        guestLoggedIn();
        // The backup lives under Documents/PriviRix with the package name's dots turned into
        // underscores, e.g. com.example.game gives com_example_game_guest_account.txt.
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "PriviRix/" + app.getPackageName().replace('.', '_') + "_guest_account.txt");
        assertTrue(backup.isFile());
    }

    @Test
    public void guestModeTwoLogsInAGuestAtOnceAndItsBackupOutlivesTheDatabase() throws Exception {
        Driver.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted in advance here, so the automatic guest login can write its backup
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(AUTO_GUEST);
        String userId = guestLoggedIn().getString("user_id");

        // A later start after the app's database is lost: the guest comes back from the backup file.
        SQLiteHelper.closeDb();
        // The database is closed before it is deleted, so the restarted game opens a new file and
        // can only find the guest through the backup.
        app.deleteDatabase("QCSDK.db");
        Driver.restartGame(AUTO_GUEST);
        assertEquals(ResultSuccess, Driver.callback(FuncInit).code);
        // The same user id after the restart shows the guest was restored rather than created
        // anew.
        assertEquals(userId, guestLoggedIn().getString("user_id"));
    }

    @Test
    public void guestModeTwoOpensTheHomeScreenWhenTheServerRefusesGuests() {
        // With guests refused by the server, guest mode 2 falls back to the home screen. That
        // screen hides its guest button, and nothing is left in `Driver.pending()`.
        Driver.reset().settings.allowGuest = false;
        HomeActivity home = Driver.home(AUTO_GUEST);
        assertEquals(View.GONE, home.findViewById(R.id.btn_guest_login).getVisibility());
        assertTrue(Driver.pending().isEmpty());
    }
}
