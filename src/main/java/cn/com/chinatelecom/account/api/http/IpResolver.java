package cn.com.chinatelecom.account.api.http;

import cn.com.chinatelecom.account.api.CtLog;
import cn.com.chinatelecom.account.api.cache.NetworkUtils;

import java.net.InetAddress;

public class IpResolver {
    private static final String TAG = "IpResolver";

    /** The gateway host's address, or null when it cannot be resolved. */
    public static String getIp() {
        try {
            // A failed lookup is logged and gives null, so callers handle null rather than an
            // exception.
            return InetAddress.getByName(NetworkUtils.getDomain()).getHostAddress();
        } catch (Throwable t) {
            CtLog.log(TAG, "getIp", t);
            return null;
        }
    }
}
