package com.privirix.qcsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.QCTimer;
import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.activity.UserCenterActivity;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.plugin.jiyan.JiYanDelegate;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK side of QCPlatform: init sets every part going, and each call of the game is handed on,
 * with the Activity it came with, to the part that does it. Results reach the game's callback.
 */
public class QCPlatformEx {
    private static final String TAG = "QCPlatformEx";
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static QCPlatformEx sInstance = new QCPlatformEx();
    private QCSDKCallback mCallback = null;

    public static QCPlatformEx getInstance() {
        return sInstance;
    }

    /**
     * func is one of SDKPubConst.Func*, result one of SDKPubConst.Result*. The game's callback takes
     * them the other way round.
     */
    public void callback(int func, int result, String msg) {
        // Results arriving before init has set a callback are only logged.
        Log.d(TAG, "callback: func=" + func + " result=" + result + " msg=" + msg);
        if (mCallback != null) {
            // The arguments are swapped on purpose: the game's callback takes result first, then
            // func.
            mCallback.callback(result, func, msg);
        }
    }

    void init(final Activity activity, String extra, QCSDKCallback cb) {
        // Each init replaces the callback, so results go to the latest one.
        mCallback = cb;
        Context ctx = activity.getApplicationContext();
        CtxUtil.init(activity);
        PersistentUtil.getInstance().init(ctx);
        PropertiesUtil.init(ctx);
        QCSdkToolkit.init();
        // Loaded before the config request, whose result reads isLoginAfterInit from these
        // settings.
        loadGameSettings(extra);
        MsgDispatcher.getInstance().setGameActivity(activity);
        JiYanDelegate.init(activity);
        QYModule.getInstance().init(ctx);
        QCAccountManager.getInstance().loadCacheAccountList(ctx);

        // Answers asynchronously. A null result means the server config failed, so init reports
        // ResultFailed. When consent is needed, success is left to the consent screen.
        QCConfigManager.getInstance().init(new AsyncCallback<Object>() {
            @Override
            public void execute(Object result) {
                if (result == null) {
                    callback(SDKPubConst.FuncInit, SDKPubConst.ResultFailed, null);
                } else if (needWelcome()) {
                    ActivityUtil.openActivity(activity, WelcomeActivity.class);
                } else {
                    // What WelcomeActivity.finishWelcome does once consent is given.
                    callback(SDKPubConst.FuncInit, SDKPubConst.ResultSuccess, null);
                    // Auto-login starts only after success is reported, so the game sees FuncInit
                    // first.
                    if (QCConfigManager.getGameSettingsInst().isLoginAfterInit()) {
                        QCPlatform.getInstance().login(null);
                    }
                }
            }
        });
    }

    /**
     * The game's init JSON; keys that are missing keep their defaults.
     */
    private void loadGameSettings(String extra) {
        // Resets first, so settings from an earlier init never carry over, even when extra is
        // empty.
        QCConfigManager.resetGameSettingsInst();
        QCConfigManager.GameSettings settings = QCConfigManager.getGameSettingsInst();
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        // Malformed JSON or a non-string array entry throws. Values set before that point stay,
        // and the rest keep their defaults.
        try {
            JSONObject json = new JSONObject(extra);
            // Each opt call falls back to the current value, so a missing key or an uncoercible
            // type keeps the default. A string "1" still gives 1.
            settings.setGuestMode(json.optInt(SDKPubConst.kGuestMode, settings.getGuestMode()));
            settings.setGameVersion(json.optString(SDKPubConst.kGameVersion, settings.getGameVersion()));
            settings.setShowQQBtn(json.optBoolean(SDKPubConst.kQQSwitch, settings.isShowQQBtn()));
            settings.setGuestThreshold(json.optLong(SDKPubConst.kGuestThreshold, settings.getGuestThreshold()));
            settings.setGuestAlertThreshold(json.optLong(SDKPubConst.kGuestAlertThreshold, settings.getGuestAlertThreshold()));
            settings.setOaidEnabled(json.optBoolean(SDKPubConst.kOaidEnabled, settings.getOaidEnabled()));
            settings.setLoginAfterInit(json.optBoolean(SDKPubConst.kLoginAfterInit, settings.isLoginAfterInit()));
            JSONArray perms = json.optJSONArray(SDKPubConst.kPermissions);
            // A missing or non-array key skips the loop.
            for (int i = 0; perms != null && i < perms.length(); ++i) {
                settings.addPermission(perms.getString(i));
            }
            JSONArray required = json.optJSONArray(SDKPubConst.kRequiredPermissions);
            for (int i = 0; required != null && i < required.length(); ++i) {
                settings.addRequiredPermission(required.getString(i));
            }
            JSONArray hints = json.optJSONArray(SDKPubConst.kPermissionHint);
            for (int i = 0; hints != null && i < hints.length(); ++i) {
                settings.addPermissionHint(hints.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The consent screen shows when no agreed versions are stored or the server's are newer.
     */
    private boolean needWelcome() {
        String svcVer = PersistentUtil.getInstance().getPersistentValue("welcome_agree_svc_protocol");
        String privacyVer = PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy");
        // Missing or empty stored versions mean consent was never given.
        if (TextUtils.isEmpty(svcVer) || TextUtils.isEmpty(privacyVer)) {
            return true;
        }
        QCConfigManager.ServerConfigs configs = QCConfigManager.getInstance().getServerConfigs();
        // The stored versions must parse as integers. For example, stored 3 against server 4 shows
        // the screen again.
        return Integer.parseInt(svcVer) < configs.getSvcProtocolVer()
                || Integer.parseInt(privacyVer) < configs.getPrivacyProtocolVer();
    }

    public void login(Activity activity, String extra) {
        QCAccountManager.getInstance().login(activity);
    }

    public void pay(Activity activity, String extra) {
        QCAccountManager.getInstance().checkPayment(activity, extra);
    }

    public void bindAccount(Activity activity) {
        // Only a guest account can bind. Any other account gets ResultFailed with "{}" and no
        // screen.
        if (QCAccountDesc.getCurrAcct().getAcctType() != QCAccountManager.ACCT_TYPE_GUEST) {
            callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
            return;
        }
        ActivityUtil.startBaseActivity(activity, new Intent(activity, RegisterBindActivity.class), 0);
    }

    public void changePassword(Activity activity) {
        ActivityUtil.startBaseActivity(activity, new Intent(activity, ChangePasswordActivity.class), 0);
    }

    public void realNameAuth(Activity activity) {
        ActivityUtil.startBaseActivity(activity, new Intent(activity, RealNameActivity.class), 0);
    }

    public void showUserCenter(Activity activity) {
        ActivityUtil.startBaseActivity(activity, new Intent(activity, UserCenterActivity.class), 0);
    }

    /**
     * The key goes to QQ's public join-group link, which the QQ app handles.
     */
    public void joinQQGroup(final Activity activity) {
        QCConfigManager.getInstance().fetchQQGroupKey(new AsyncCallback<String>() {
            @Override
            public void execute(String key) {
                // A null key does nothing and reports no callback to the game.
                if (key != null) {
                    // The key is appended as it is, so it must already be fit for the query
                    // string.
                    QCSdkToolkit.openUrl(activity, "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com"
                            + "%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key);
                }
            }
        });
    }

    public void logout(Activity activity) {
        QCAccountManager.getInstance().logout(activity, null);
    }

    public void silentLogout(Activity activity) {
        QCAccountManager.getInstance().silentLogout(activity);
    }

    public void openServiceChat(Activity activity) {
        QYModule.getInstance().openServiceChat(activity);
    }

    public int getServiceMsgUnreadCount() {
        return QYModule.getInstance().getUnreadCount();
    }

    /**
     * Seconds left of the guest play time: the smaller of the game's and the server's thresholds,
     * less the time counted so far.
     */
    public long getGuestTimeLeft() {
        // Example: game 3600, server 1800, counted 2000 gives max(0, 1800 - 2000) = 0, never a
        // negative value.
        long threshold = Math.min(QCConfigManager.getGameSettingsInst().getGuestThreshold(),
                QCConfigManager.getInstance().getServerConfigs().getGuestThreshold());
        return Math.max(0L, threshold - QCLoginDelegate.getGuestTime());
    }

    public void onResume(Activity activity) {
        // The "addiction" timer runs only while the game is resumed. Pause and destroy both stop
        // it.
        QCTimer.resumeTimer("addiction");
    }

    public void onPause(Activity activity) {
        QCTimer.pauseTimer("addiction");
    }

    public void onDestroy(Activity activity) {
        QCTimer.pauseTimer("addiction");
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwarded unchanged.
        QCAccountManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
