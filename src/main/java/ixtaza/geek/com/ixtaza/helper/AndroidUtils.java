/*
 * Static entry points for Unity scripts: the SDK level comes from Build, and the notch checks pass
 * the current Unity activity's window to IxtaZa's full-screen tools.
 */
package ixtaza.geek.com.ixtaza.helper;

import android.os.Build;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import ixtaza.geek.com.ixtaza.IxtaZa;

/**
 * Unity调用Android相关方法集合
 */
public class AndroidUtils {

    /**
     * 获取系统版本号
     */
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 是否刘海屏
     */
    public static boolean isNotchScreen() {
        // Needs a current Unity activity, since getWindow on a null currentActivity throws.
        Window window = UnityPlayer.currentActivity.getWindow();
        return IxtaZa.getFullScreenTools().isNotchScreen(window);
    }

    /**
     * 获取刘海高度
     */
    public static int getNotchHeight() {
        Window window = UnityPlayer.currentActivity.getWindow();
        return IxtaZa.getFullScreenTools().getNotchHeight(window);
    }
}
