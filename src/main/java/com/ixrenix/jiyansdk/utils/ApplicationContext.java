package com.ixrenix.jiyansdk.utils;

import android.content.Context;

/**
 * The application context that AuthHelper.initJiYanSDK keeps for the SDK's system services.
 */
public class ApplicationContext {
    /**
     * Must be set before NetworkInfo or HttpResRequest are used, because both read it without a
     * null check.
     */
    public static Context context;
}
