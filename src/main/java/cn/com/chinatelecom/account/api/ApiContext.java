package cn.com.chinatelecom.account.api;

import android.content.Context;

/**
 * The application context the carrier code works with (ReportCache's delayed upload reads it).
 */
public class ApiContext {
    /**
     * Volatile, so a value set on one thread is seen by other threads such as the upload's.
     */
    public static volatile Context appContext;
}
