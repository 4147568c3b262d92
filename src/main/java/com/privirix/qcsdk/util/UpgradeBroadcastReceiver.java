/*
 * Handles ACTION_MY_PACKAGE_REPLACED, sent after the app is updated. It initialises PersistentUtil
 * with the receiver's context, then migrates older data: account data through
 * QCAccountManager.loadOldData, and the single welcome_agree flag copied into separate privacy and
 * service-protocol flags.
 */
package com.privirix.qcsdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.privirix.qcsdk.QCAccountManager;

public class UpgradeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Log.i("QcUp", "onReceive: Load legacy data and transform to new format.");
            PersistentUtil.getInstance().init(context);
            QCAccountManager.getInstance().loadOldData(context);
            String welcomeAgree = PersistentUtil.getInstance().getPersistentValue("welcome_agree");
            if (null != welcomeAgree) {
                PersistentUtil.getInstance().setPersistentValue("welcome_agree_privacy", welcomeAgree);
                PersistentUtil.getInstance().setPersistentValue("welcome_agree_svc_protocol", welcomeAgree);
                // Removing the old key afterwards means later updates skip the copy.
                PersistentUtil.getInstance().setPersistentValue("welcome_agree", null);
            }
        }
    }
}
