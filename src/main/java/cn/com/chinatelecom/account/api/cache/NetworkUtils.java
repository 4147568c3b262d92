/*
 * Holds the gateway host used to build request and upload URLs, and checks whether the active
 * network is Wi-Fi.
 */
package cn.com.chinatelecom.account.api.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /** Host name of the carrier's authentication gateway. */
    public static String getDomain() {
        return "id.ct-gateway.example";
    }

    /** True when the active network is Wi-Fi. */
    public static boolean isWifi(Context context) {
        // Any failure, such as a missing connectivity service, answers false, the same as having
        // no active network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable t) {
            return false;
        }
    }
}
