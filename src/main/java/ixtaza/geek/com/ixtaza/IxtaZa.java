package ixtaza.geek.com.ixtaza;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Full-screen helper for the Unity scripts: whether the window's screen has a notch (display
 * cutout) and how deep it is, in pixels. Cutouts are read from API 28 on; below that there is
 * none.
 */
public class IxtaZa {
    /**
     * Created when the class loads, so getFullScreenTools never returns null.
     */
    private static final IxtaZa sInstance = new IxtaZa();

    public static IxtaZa getFullScreenTools() {
        return sInstance;
    }

    public boolean isNotchScreen(Window window) {
        return getDisplayCutout(window) != null;
    }

    /**
     * The deepest safe inset of the cutout, whichever side the notch is on after rotation.
     */
    public int getNotchHeight(Window window) {
        DisplayCutout cutout = getDisplayCutout(window);
        if (cutout == null) return 0;
        // A 90 px notch on top in portrait is reported on the left in landscape, and the max gives
        // 90 either way.
        return Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
    }

    private DisplayCutout getDisplayCutout(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        // The root insets are null until the decor view is attached. Called earlier, this reports
        // no notch.
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }
}
