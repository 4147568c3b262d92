/*
 * Keeps device identifiers in an eagerly created singleton, and a snapshot of network and SIM
 * state in static fields. The OAID lookup writes the advertising IDs, and synchronized accessors
 * make those writes visible to readers on other threads. queryNetworkState refreshes netType,
 * simOperator and simNetType from ConnectivityManager and TelephonyManager. Their getters only
 * return the last snapshot, which keeps its default values until that method has run. The Android
 * ID and IMEI helpers query the system afresh on every call.
 */
package com.privirix.android.channel.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    private static DeviceInfo sInstance = new DeviceInfo();

    /**
     * These fields start empty rather than null; the OAID lookup treats an empty value as not yet
     * fetched.
     */
    private String oaid = "";
    private String vaid = "";
    private String aaid = "";

    private String devId = null;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return sInstance;
    }

    public synchronized void setOaid(String oaid) { this.oaid = oaid; }

    public synchronized String getOaid() { return oaid; }

    public synchronized void setVaid(String vaid) { this.vaid = vaid; }

    public synchronized String getVaid() { return vaid; }

    public synchronized void setAaid(String aaid) { this.aaid = aaid; }

    public synchronized String getAaid() { return aaid; }

    public synchronized void setDevId(String devId) { this.devId = devId; }

    public synchronized String getDevId() { return devId; }

    //// Android specific device info query

    private static String simOperator = "none";
    private static String simNetType = "UNKNOWN";
    private static String netType = "none";

    /**
     * Indexed by the TelephonyManager network-type constant, so each name sits at its value's
     * position, e.g. 13 → "LTE" and 20 → "NR". Reordering the entries would mislabel types.
     */
    private static final String[] mTypeStrings = new String[] {
        "UNKNOWN",
        "GPRS",
        "EDGE",
        "UMTS",
        "CDMA",
        "EVDO_0",
        "EVDO_A",
        "1xRTT",
        "HSDPA",
        "HSUPA",
        "HSPA",
        "IDEN",
        "EVDO_B",
        "LTE",
        "EHRPD",
        "HSPAP",
        "GSM",
        "TD_SCDMA",
        "IWLAN",
        "LTE_CA",
        "NR",
    };

    /**
     * A parallel array to mCapStrings: entry i of each describes the same transport, and this
     * order also fixes the order of names in netType.
     */
    private static final int[] mCapInts = new int[] {
        NetworkCapabilities.TRANSPORT_CELLULAR,
        NetworkCapabilities.TRANSPORT_WIFI,
        NetworkCapabilities.TRANSPORT_BLUETOOTH,
        NetworkCapabilities.TRANSPORT_ETHERNET,
        NetworkCapabilities.TRANSPORT_VPN,
        NetworkCapabilities.TRANSPORT_WIFI_AWARE,
        NetworkCapabilities.TRANSPORT_LOWPAN
    };

    private static final String[] mCapStrings = new String[] {
        "CELLULAR",
        "WIFI",
        "BLUETOOTH",
        "ETHERNET",
        "VPN",
        "WIFI_AWARE",
        "LoWPAN"
    };

    public static String getNetType() {
        return netType;
    }

    public static String getSimOperator() {
        return simOperator;
    }

    public static String getSimNetType() {
        return simNetType;
    }

    public static String getAndroidId(Context ctx) {
        return Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns null when there is no TelephonyManager, when READ_PHONE_STATE is not granted on API
     * 23 or later, or when getDeviceId throws.
     */
    public static String getImei(Context ctx) {
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return null;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Android 6.0 以下直接获取
                return tm.getDeviceId(); //获取智能设备唯一编号
            } else {
                // Android 6.0 以上检查权限
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    int permRes = ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    if (permRes == PackageManager.PERMISSION_GRANTED) {
                        return tm.getDeviceId(); //获取智能设备唯一编号
                    }
                } else {
                    int permRes = ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    if (permRes == PackageManager.PERMISSION_GRANTED) {
                        return tm.getDeviceId();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An early return in the connectivity part (no active network, not connected, or no
     * capabilities) also skips the SIM part, so all three fields keep their previous values.
     */
    public static void queryNetworkState(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null) return;

                if (!ni.isConnected()) return;

                // Below API 23, netType joins the type and subtype names with a colon, e.g.
                // "MOBILE:LTE".
                netType = ni.getTypeName()+":"+ni.getSubtypeName();
            } else {
                Network network = cm.getActiveNetwork();
                if (network == null) return;

                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (nc == null) return;
                netType = netCapTransportsString(nc);
            }
        }

        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The operator is read only when the SIM reports ready; netType and simOperator
            // combine the numeric operator code and the operator name, separated by a colon.
            if(TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
                simOperator = tm.getSimOperator() + ":" + tm.getSimOperatorName();
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                simNetType = cellNetworkTypeToString(tm.getNetworkType());
            } else {
                int permRes = ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (permRes == PackageManager.PERMISSION_GRANTED) {
                    // API 24 and later read the data network type; earlier releases use
                    // getNetworkType.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        simNetType = cellNetworkTypeToString(tm.getDataNetworkType());
                    } else {
                        simNetType = cellNetworkTypeToString(tm.getNetworkType());
                    }
                }
            }
        }
    }

    /**
     * Any value outside the table, negative or beyond the last listed type, maps to "UNKNOWN".
     */
    private static String cellNetworkTypeToString(int type) {
        if (0 <= type && type < mTypeStrings.length) {
            return mTypeStrings[type];
        } else {
            return mTypeStrings[0];
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String netCapTransportsString(NetworkCapabilities nc) {
        StringBuilder capStr = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < mCapInts.length; i++) {
            if (nc.hasTransport(mCapInts[i])) {
                if (!first) {
                    capStr.append("|");
                }
                capStr.append(mCapStrings[i]);
                first = false;
            }
        }
        return capStr.toString();
    }
}
