package ixtaza.geek.com.ixtaza.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    @After
    public void tearDown() {
        // currentActivity is static; clearing it keeps this test's activity from leaking into
        // later tests.
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void notchAnswersFollowTheWindowsDisplayCutout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AndroidUtils reads the activity from UnityPlayer, so this must be set before any call.
        UnityPlayer.currentActivity = activity;
        assertFalse(AndroidUtils.isNotchScreen());
        assertEquals(0, AndroidUtils.getNotchHeight());

        // Robolectric's window manager reports no cutout: hand the window's insets state one, as
        // the system does on a notched screen (hidden framework API, run by Robolectric).
        InsetsController controller = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(controller.getState(), true);
        // A top inset of 80 is expected back as a notch height of 80.
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
        controller.onStateChanged(state);
        // The state change reaches the window only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AndroidUtils.isNotchScreen());
        assertEquals(80, AndroidUtils.getNotchHeight());

        // Pins the API level Robolectric runs this test at; configuring another SDK level changes
        // this value.
        assertEquals(35, AndroidUtils.getAndroidVersion());
    }
}
