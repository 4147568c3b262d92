/*
 * Requests a cellular network with internet capability and hands it to the caller's Available
 * callback, or reports a timeout error if none arrives within five seconds. The network callback
 * and the timer task race under one static lock. Whichever runs first cancels the timer,
 * unregisters the callback and decides the outcome. The flags isAvailable and isUnregister stop
 * the other from reporting again or unregistering twice. Below Lollipop the callback gets two
 * nulls at once.
 */
package com.ixrenix.jiyansdk.unicom.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.ixrenix.jiyansdk.utils.ApplicationContext;
import com.ixrenix.jiyansdk.utils.JiYanException;

import java.util.Timer;
import java.util.TimerTask;

public class CellularTransport {

    /**
     * Cleared by the timeout task, so a network that arrives afterwards is released without
     * reaching the caller; reset to true at the start of each transport call.
     */
    private static volatile Boolean isAvailable = true;
    /**
     * Guards unregisterNetworkCallback so the network callback and the timeout path unregister it
     * at most once per call.
     */
    private static volatile Boolean isUnregister = false;
    private static final Object lockTag = new Object();

    private static Timer timer;

    public interface Available {
        void go(Network network, JiYanException exception);
    }

    /**
     * On Lollipop and above this returns before any network is found, and the result arrives later
     * from either the network callback or the timer thread.
     */
    public static void transport(Available available) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isAvailable = true;
            isUnregister = false;
            final ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            NetworkRequest request = builder.build();
            final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    synchronized (lockTag) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        // The timeout already fired and reported an error, so this late network is
                        // only unregistered.
                        if (!isAvailable) {
                            if (!isUnregister) {
                                connectivityManager.unregisterNetworkCallback(this);
                                isUnregister = true;
                            }
                            return;
                        }
                        // The caller's callback runs while lockTag is held, so a timeout tick that
                        // fires meanwhile waits, then finds timer null and exits.
                        available.go(network, null);
                        if (!isUnregister) {
                            connectivityManager.unregisterNetworkCallback(this);
                            isUnregister = true;
                        }
                    }
                }
            };

            // The timer is set before the request, so an onAvailable that comes at once cancels it.
            // timer is a static field, so overlapping calls to transport share and overwrite it.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lockTag) {
                        // onAvailable already won and nulled the timer, so a tick that was already
                        // running stops here.
                        if (timer == null) {
                            return;
                        }
                        isAvailable = false;
                        timer.cancel();
                        timer = null;
                        if (!isUnregister) {
                            connectivityManager.unregisterNetworkCallback(callback);
                            isUnregister = true;
                        }
                    }
                    // Runs outside the lock, after unregistering, with a null network and the
                    // timeout exception.
                    available.go(null, new JiYanException("99999", "指定网络切换超时", "指定网络切换超时"));
                }
            }, 5 * 1000);
            connectivityManager.requestNetwork(request, callback);
        } else {
            available.go(null, null);
        }
    }
}
