/*
 * Stand-in for the Alipay SDK's PayTask, a billing service that can't be had here (no registry
 * serves the SDK, and it needs the Alipay app or cashier). It answers unpaid: every payV2 call
 * returns resultStatus "6001" (the user left the cashier) unless a test has set the answer of
 * the next call with setNextResultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String UNPAID = "6001";
    private static volatile String sNextResultStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus the next payV2 call answers. */
    public static void setNextResultStatus(String resultStatus) {
        sNextResultStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = sNextResultStatus;
        sNextResultStatus = null;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status != null ? status : UNPAID);
        return result;
    }
}
