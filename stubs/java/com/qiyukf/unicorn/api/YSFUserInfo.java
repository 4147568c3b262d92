/*
 * Stand-in for the Qiyu library's user info (see Unicorn.java): the player the chat belongs to.
 */
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
}
