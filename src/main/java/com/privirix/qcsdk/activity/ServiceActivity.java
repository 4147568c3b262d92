package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.util.ActivityUtil;

/**
 * Opened by QCPlatform.manualService(): opens the customer-service page from here, then closes.
 */
public class ServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // manualService runs while this activity is on top. The activity then finishes at once,
        // with no layout of its own.
        ActivityUtil.addActivity(this);
        QCAccountManager.getInstance().manualService();
        ActivityUtil.finishActivity(this);
    }
}
