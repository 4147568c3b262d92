package com.ixrenix.jiyansdk;

import cn.com.chinatelecom.account.sdk.common.TokenInfo;

/**
 * What the last init and pre-login learned, written by AuthHelper.
 */
public class GlobalAuthInfo {
    static String initOpType;
    /**
     * Written on the request's thread, before the answer is posted to the main thread.
     */
    static String securityPhone;
    static long expiresTime;
    static TokenInfo tokenInfo;

    /**
     * The OperatorType string of the SIM at init.
     */
    public static String getInitOpType() {
        return initOpType;
    }

    /**
     * The masked number of the last pre-login.
     */
    public static String getSecurityPhone() {
        return securityPhone;
    }

    /**
     * When the last pre-login expires, in epoch milliseconds.
     */
    public static long getExpiresTime() {
        // 0 until the first successful pre-login.
        return expiresTime;
    }

    /**
     * The telecom gateway's auth code of the last CTCC login, null for other carriers.
     */
    public static String getAuthCode() {
        // Null before any CTCC login has succeeded.
        return tokenInfo == null ? null : tokenInfo.getAuthCode();
    }
}
