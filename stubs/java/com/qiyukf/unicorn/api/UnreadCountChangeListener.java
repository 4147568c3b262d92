/*
 * Stand-in for the Qiyu library's unread-count listener (see Unicorn.java).
 */
package com.qiyukf.unicorn.api;

public interface UnreadCountChangeListener {
    void onUnreadCountChange(int count);
}
