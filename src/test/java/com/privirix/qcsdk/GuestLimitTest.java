/*
 * Drives a guest account through its play-time limit, with Robolectric's main looper standing in
 * for time spent in the game. The `play` helper advances that looper. `limitShown` reads the text
 * of the dialog on screen. The first test sets the thresholds in the login extra. It checks the
 * time left across pauses, the guest notification and binding at zero. The second test sets the
 * threshold on the backend stub instead. It shows that a guest who logged out past the limit is
 * sent straight to binding on the next guest login.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.SDKPubConst;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

/** A guest's play time counts towards the threshold; past it the guest must bind or log out. */
@RunWith(RobolectricTestRunner.class)
public class GuestLimitTest {
    private static final String PHONE = "13800000006";

    /** Plays on; the timer counts a tick only when the wall clock has moved on since the last. */
    private static void play(int seconds) throws InterruptedException {
        // The real sleep comes before the looper is idled, so consecutive calls are apart in real
        // time as well as on the looper's clock.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean limitShown() {
        // Requires a dialog on screen and matches its whole view tree, so the limit message may
        // sit in any child view.
        return Driver.texts(Driver.dialog().getWindow().getDecorView()).contains("游客时间已用完");
    }


    @Test
    public void timeLeftCountsDownWhilePlayingAndTheLimitLeadsToBinding() throws Exception {
        Driver.reset();
        // The extra carries the thresholds itself here: 90 seconds in all and an alert threshold
        // of 30.
        assertEquals(SDKPubConst.ResultSuccess, Driver.loginGuest(
                "{\"game_version\":\"1.0\",\"guest_mode\":1,\"guest_threshold\":90,\"guest_alert_threshold\":30}").code);
        Driver.idle();
        QCPlatform game = QCPlatform.getInstance();
        assertEquals(90, game.getGuestTimeLeft());
        play(30);
        play(30);
        // Two 30-second plays take the time left from 90 to 60, as this assertion fixes.
        assertEquals(60, game.getGuestTimeLeft());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The guest notification is already posted at this point, and sending its content intent
        // opens the bind screen.
        Notification hint = shadowOf(nm).getNotification(SDKPubConst.ID_GuestNotification);
        assertNotNull(hint);
        hint.contentIntent.send();
        assertNotNull(Driver.screen(RegisterBindActivity.class));

        game.onPause();
        // While paused, 60 seconds of looper time leave the time left unchanged at 60. Only the
        // plays after `onResume` count it down to 30 and then 0.
        play(60);
        assertEquals(60, game.getGuestTimeLeft());
        game.onResume();
        play(30);
        assertEquals(30, game.getGuestTimeLeft());
        play(30);
        assertEquals(0, game.getGuestTimeLeft());

        assertTrue(limitShown());
        Driver.clickDialog(R.id.btn_confirm);
        assertNotNull(Driver.screen(RegisterBindActivity.class));
        // Confirming the limit dialog leads to binding and leaves nothing in `Driver.pending()`.
        assertTrue(Driver.pending().isEmpty());
    }

    @Test
    public void aGuestPastTheLimitLogsInOnlyByBinding() throws Exception {
        BackendStub stub = Driver.reset();
        // Setting the threshold on the stub before login means the default extra gets a 30-second
        // limit from the server.
        stub.settings.guestThreshold = 30;
        assertEquals(SDKPubConst.ResultSuccess, Driver.loginGuest(Driver.EXTRA).code);
        Driver.idle();
        play(30);
        play(30);
        assertTrue(limitShown());
        // Declining the limit dialog logs the guest out, which the game sees as a logout callback.
        Driver.clickDialog(R.id.btn_disagree);
        assertEquals(SDKPubConst.ResultSuccess, Driver.callback(SDKPubConst.FuncLogout).code);

        QCPlatform.getInstance().login(null);
        // The same guest is still past its limit, so a guest login from the home screen shows the
        // limit dialog again instead of logging in.
        Driver.click(Driver.screen(HomeActivity.class), R.id.btn_guest_login);
        assertTrue(limitShown());
        Driver.clickDialog(R.id.btn_confirm);
        RegisterBindActivity bind = Driver.screen(RegisterBindActivity.class);
        assertTrue(Driver.pending().isEmpty());
        // Registering a phone account on the bind form, with the protocol box ticked, is what
        // finally yields a successful login callback.
        Driver.fillPhoneForm(bind, PHONE, "register", "secret8");
        Driver.click(bind, R.id.check_box_protocol);
        Driver.click(bind, R.id.btn_submit);
        assertEquals(SDKPubConst.ResultSuccess, Driver.callback(SDKPubConst.FuncLogin).code);
    }
}
