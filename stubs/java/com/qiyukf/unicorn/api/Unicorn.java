/*
 * Stand-in for the Qiyu customer-service library's entry (com.qiyukf.unicorn.api.Unicorn), which no
 * registry reached here serves. It keeps one plain in-memory chat session: opening it records the
 * consult source and reads the waiting messages; messages from the service side (receiveMessage,
 * called by a test or the example) count as unread until then. No chat screen is shown.
 */
package com.qiyukf.unicorn.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Unicorn {
    private static Context sContext;
    private static String sAppKey;
    private static UnicornImageLoader sImageLoader;
    private static YSFUserInfo sUserInfo;
    private static ConsultSource sSource;
    private static int sUnread;
    private static final List<UnreadCountChangeListener> sListeners = new ArrayList<>();

    public static synchronized boolean init(Context context, String appKey, YSFOptions options,
                                            UnicornImageLoader imageLoader) {
        sContext = context.getApplicationContext();
        sAppKey = appKey;
        sImageLoader = imageLoader;
        return true;
    }

    public static synchronized boolean setUserInfo(YSFUserInfo userInfo) {
        sUserInfo = userInfo;
        return true;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        synchronized (Unicorn.class) {
            sSource = source;
        }
        setUnread(0);
    }

    public static synchronized int getUnreadCount() {
        return sUnread;
    }

    public static synchronized void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        sListeners.remove(listener);
        if (add) {
            sListeners.add(listener);
        }
    }

    public static void logout() {
        synchronized (Unicorn.class) {
            sUserInfo = null;
            sSource = null;
        }
        setUnread(0);
    }

    /** The service side sends the player a message. */
    public static void receiveMessage(String text) {
        setUnread(getUnreadCount() + 1);
    }

    /** The open session's source, or null when no chat is open. */
    public static synchronized ConsultSource getSession() {
        return sSource;
    }

    public static synchronized YSFUserInfo getUserInfo() {
        return sUserInfo;
    }

    private static void setUnread(int count) {
        List<UnreadCountChangeListener> listeners;
        synchronized (Unicorn.class) {
            if (sUnread == count) {
                return;
            }
            sUnread = count;
            listeners = new ArrayList<>(sListeners);
        }
        for (UnreadCountChangeListener listener : listeners) {
            listener.onUnreadCountChange(count);
        }
    }
}
