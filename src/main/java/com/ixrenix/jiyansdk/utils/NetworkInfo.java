package com.ixrenix.jiyansdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The SIM's carrier and the active network, read from the system services of
 * ApplicationContext.context.
 */
public class NetworkInfo {

    /**
     * NOSIM unless a SIM is ready; otherwise the carrier of its MCC/MNC, UNKNOW when that is none
     * of China's three carriers.
     */
    public static OperatorType getOperatorType() {
        TelephonyManager tm = (TelephonyManager) ApplicationContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing service or any SIM state but READY (absent, locked and so on) gives NOSIM
        // before the operator is read.
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return OperatorType.NOSIM;
        }
        String operator = tm.getSimOperator();
        if (operator == null) {
            return OperatorType.UNKNOW;
        }
        // The operator is the MCC followed by the MNC. Codes not listed here, foreign ones
        // included, give UNKNOW.
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return OperatorType.CMCC;
            case "46001":
            case "46006":
            case "46009":
                return OperatorType.CUCC;
            case "46003":
            case "46005":
            case "46011":
                return OperatorType.CTCC;
            default:
                return OperatorType.UNKNOW;
        }
    }

    public static ActiveNetworkType getActiveNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service, no active network, or one that is not yet connected all give UNKNOW.
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ActiveNetworkType.UNKNOW;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ActiveNetworkType.WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return ActiveNetworkType.CELLULAR;
        }
        // Other kinds, such as ethernet, give UNKNOW.
        return ActiveNetworkType.UNKNOW;
    }

    /**
     * Whether mobile data is switched on; before API 26 this is taken as on.
     */
    public static boolean isMobileDataEnabled() {
        // isDataEnabled exists only from API 26, which is why older versions are assumed on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        TelephonyManager tm = (TelephonyManager) ApplicationContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as data off.
        return tm != null && tm.isDataEnabled();
    }
}
