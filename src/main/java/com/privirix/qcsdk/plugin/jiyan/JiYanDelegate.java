/*
 * Drives one-tap phone-number login through an optional JiYanImpl that init loads by reflection.
 * Without it, login does nothing and isUnavailable returns true. login first requires
 * READ_PHONE_STATE: if that is missing it asks for it, and onRequestPermissionsResult calls login
 * again once it is granted. A successful auth queues a QuickLogin task. A cancel is ignored, a
 * fail hint shows a toast, and other outcomes either open the normal login screen or report a
 * failed login to the platform.
 */
package com.privirix.qcsdk.plugin.jiyan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskQuickLogin;
import com.privirix.qcsdk.util.ActivityUtil;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JiYanDelegate {

    private static String TAG = "JiYan";
    /**
     * Set when the permission request goes out and cleared when its result comes back.
     * checkPermission only logs a warning if it is still set and does not block the check.
     */
    private static boolean isChecking = false;

    /* JiYanImpl instance, loaded via reflection */
    private static Object mImpl;

    /**
     * On API levels below 19, and whenever JiYanImpl cannot be loaded, mImpl stays null, so login
     * and isUnavailable treat the feature as absent.
     */
    public static void init(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.w(TAG, "SDK not supported for version lower than 19.");
            return;
        }

        try {
            Class clazz = Class.forName("com.privirix.qcsdk.plugin.jiyan.JiYanImpl");
            Method getInstance = clazz.getMethod("getInstance");
            mImpl = getInstance.invoke(null);
            if (mImpl != null)
                ((JiYanImpl)mImpl).init(activity);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "JiYanImpl not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isUnavailable() {
        return mImpl == null;
    }

    public static void login(Activity activity) {
        if (mImpl == null)
            return;
        if (!checkPermission(activity)) {
            requestPermission(activity);
            return;
        }

        // LinkedHashMap keeps insertion order, so the service agreement is passed before the
        // privacy policy.
        LinkedHashMap<String, String> protocols = new LinkedHashMap<>();
        protocols.put(activity.getString(R.string.qc_protocol_2),
                "https://www.gamestudio.example/agreement/service");
        protocols.put(activity.getString(R.string.qc_protocol_3),
                "https://www.gamestudio.example/agreement/privacy");

        ((JiYanImpl)mImpl).startLoginActivity(activity, protocols, new JiYanImpl.LoginCallback() {
            @Override
            public void loginCallback(int code, JSONObject params) {
                // OK: auth succeeded, Cancel: ignored, FailHint: show error toast, others: fall back to normal login
                switch (code) {
                    case JiYanImpl.Status_OK:
                        Log.d(TAG, "loginCallback: JiYan Json params = " + params);
                        TaskQuickLogin.TaskParams taskParams = new TaskQuickLogin.TaskParams();
                        try {
                            // token and carrier are required. If either is missing, onLoginFailed
                            // gets null and goes straight to reporting a failed login. authCode is
                            // optional and becomes an empty string when absent.
                            taskParams.token = params.getString("token");
                            taskParams.carrier = params.getString("carrier");
                            taskParams.code = params.optString("authCode");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            onLoginFailed(activity, null);
                            return;
                        }
                        MsgDispatcher.getInstance().doTask(activity, QCTask.Func.QuickLogin, taskParams, QCTask.Func.QuickLogin);
                        break;
                    case JiYanImpl.Status_Cancel:
                        break;
                    case JiYanImpl.Status_FailHint:
                        // A null params shows nothing. With msg "x" and code "7", for example, the
                        // toast reads "x(7)".
                        if (params != null) {
                            try {
                                CtxUtil.showToast(String.format(Locale.getDefault(), "%s(%s)",
                                        params.getString("msg"),
                                        params.getString("code")));
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    default:
                        // Any status other than OK, Cancel or FailHint is routed through
                        // onLoginFailed.
                        onLoginFailed(activity, params);
                        break;
                }
            }
        });
    }

    /**
     * Falls back to the normal login screen when params has a "code" other than "0". When params
     * is null, code is "0", or code is missing, it reports ResultFailed for FuncLogin to the
     * platform.
     */
    private static void onLoginFailed(final Activity activity, JSONObject params) {
        if (params != null) {
            try {
                final String code = params.getString("code");
                if (!"0".equals(code)) {
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The activity on top at run time is preferred. The one passed to
                                // login is used only when there is none.
                                Activity currActivity = ActivityUtil.getCurrActivity();
                                if (currActivity == null)
                                    currActivity = activity;
                                Intent intent = new Intent(currActivity, NormalLoginActivity.class);
                                ActivityUtil.startBaseActivity(currActivity, intent, 0);
                                CtxUtil.showToast(String.format(Locale.getDefault(), "%s(%s)",
                                        activity.getString(R.string.qc_err_hint_quick_login_error), code));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin,
                SDKPubConst.ResultFailed,
                "{}");
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean checkPermission(Activity activity) {
        // Below API 23 the permission is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (isChecking) {
            Log.w(TAG, "Check permission for twice, maybe you haven't call onRequestPermissionResult()");
        }
        return activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermission(Activity activity) {
        // The result arrives in onRequestPermissionsResult under RC_LoginPermission. The host must
        // forward it there, or login is not retried.
        isChecking = true;
        activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                SDKPubConst.RC_LoginPermission);
    }

    /**
     * Results with other request codes are ignored. When READ_PHONE_STATE appears as granted,
     * login runs again, and it checks the permission afresh. Otherwise a toast says the permission
     * is required.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == SDKPubConst.RC_LoginPermission) {
            isChecking = false;
            for (int i = 0; i < permissions.length; ++i) {
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    login(activity);
                    return;
                }
            }

            CtxUtil.showToast(R.string.qc_err_hint_login_phone_state_permission_required, true);
        }
    }

}
