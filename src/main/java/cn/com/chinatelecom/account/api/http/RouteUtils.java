package cn.com.chinatelecom.account.api.http;

import cn.com.chinatelecom.account.api.CtLog;

import java.net.InetAddress;
import java.net.URL;

public class RouteUtils {
    private static final String TAG = "RouteUtils";

    /**
     * A malformed URL gives null rather than an exception.
     */
    public static String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Throwable t) {
            CtLog.log(TAG, "getHost", t);
            return null;
        }
    }

    /**
     * The host's IPv4 address as the int ConnectivityManager.requestRouteToHost takes (first octet
     * in the low byte), -1 when it cannot be resolved.
     */
    public static int hostToAddress(String host) {
        try {
            byte[] addr = InetAddress.getByName(host).getAddress();
            return ((addr[3] & 0xff) << 24) | ((addr[2] & 0xff) << 16) | ((addr[1] & 0xff) << 8) | (addr[0] & 0xff);
        } catch (Throwable t) {
            CtLog.log(TAG, "hostToAddress", t);
            return -1;
        }
    }
}
