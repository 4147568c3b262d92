/*
 * Reads the host app's manifest meta-data through the package manager and answers the app key and
 * the blocked switch from it; any lookup failure is logged and treated as no meta-data.
 */
package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Settings the host app gives in its manifest meta-data: the app key ("CtAccountAppKey") and the
 * blocked switch ("CtAccountBlocked", false when absent).
 */
public class ApiConfig {
    private static final String TAG = "ApiConfig";

    /**
     * Reads through ApiContext.appContext, so it gives an empty key until
     * AuthHelper.initJiYanSDK(Context, ...) has stored that context.
     */
    public static String getAppKey() {
        Bundle metaData = metaData(ApiContext.appContext);
        String appKey = metaData == null ? null : metaData.getString("CtAccountAppKey");
        return appKey == null ? "" : appKey;
    }

    public static boolean isBlocked(Context context) {
        Bundle metaData = metaData(context);
        return metaData != null && metaData.getBoolean("CtAccountBlocked");
    }

    private static Bundle metaData(Context context) {
        if (context == null) return null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (Throwable t) {
            CtLog.log(TAG, "meta-data", t);
            return null;
        }
    }
}
