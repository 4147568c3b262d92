/*
 * Public facade for the game: a singleton that remembers the Activity given to initSDK and
 * forwards each call, with that Activity, to QCPlatformEx. initSDK moves to the UI thread and
 * stores the Activity before QCPlatformEx initializes. Calls made before that Runnable runs
 * therefore pass a null Activity. manualService is the one call handled here, opening
 * ServiceActivity through ActivityUtil.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.activity.ServiceActivity;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.util.ActivityUtil;

public class QCPlatform {
    private static final String TAG = "QCPlatform";
    private static QCPlatform sInstance = new QCPlatform();
    /**
     * Replaced on each initSDK call; onDestroy forwards the call but does not clear it.
     */
    private Activity mActivity = null;

    public static QCPlatform getInstance() {
        return sInstance;
    }

    /**
     * Returns before any initialization happens; cb is handed on to QCPlatformEx, which is where
     * the result is reported.
     */
    public static void initSDK(final Activity activity, final String extra, final QCSDKCallback cb) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QCPlatform.getInstance().init(activity);
                QCPlatformEx.getInstance().init(activity, extra, cb);
            }
        });
    }

    protected void init(Activity activity) {
        mActivity = activity;
    }

    public void onResume() {
        QCPlatformEx.getInstance().onResume(mActivity);
    }

    public void onPause() {
        QCPlatformEx.getInstance().onPause(mActivity);
    }

    public void onDestroy() {
        QCPlatformEx.getInstance().onDestroy(mActivity);
    }

    public void openServiceChat() {
        QCPlatformEx.getInstance().openServiceChat(mActivity);
    }

    /**
     * Answered by QCPlatformEx alone, with no Activity passed.
     */
    public int getServiceMsgUnreadCount() {
        return QCPlatformEx.getInstance().getServiceMsgUnreadCount();
    }

    public void login(String extra) {
        QCPlatformEx.getInstance().login(mActivity, extra);
    }

    public void pay(String extra) {
        QCPlatformEx.getInstance().pay(mActivity, extra);
    }

    public void bindAccount() {
        QCPlatformEx.getInstance().bindAccount(mActivity);
    }

    public void changePassword() {
        QCPlatformEx.getInstance().changePassword(mActivity);
    }

    public void realNameAuth() {
        QCPlatformEx.getInstance().realNameAuth(mActivity);
    }

    public void showUserCenter() {
        QCPlatformEx.getInstance().showUserCenter(mActivity);
    }

    public void manualService() {
        ActivityUtil.openActivity(mActivity, ServiceActivity.class);
    }

    public void joinQQGroup() {
        QCPlatformEx.getInstance().joinQQGroup(mActivity);
    }

    public void logout() {
        QCPlatformEx.getInstance().logout(mActivity);
    }

    public void silentLogout() {
        QCPlatformEx.getInstance().silentLogout(mActivity);
    }

    public long getGuestTimeLeft() {
        return QCPlatformEx.getInstance().getGuestTimeLeft();
    }

    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        QCPlatformEx.getInstance().onRequestPermissionsResult(
                mActivity, requestCode, permissions, grantResults);
    }
}
