/*
 * Base for SDK tasks: holds a weak reference to the activity that started the task, plus the
 * source and next functions that MsgDispatcher sets before each run. Func lists the operations the
 * dispatcher can index, and Max gives the table size.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class QCTask {
    public enum Func {
        None, Default, SilentLogin, CreateGuest, GuestBind, RefreshToken, QuickLogin, CodeLogin, PwdLogin, RealName,
        ChangePassword, QueryUserInfo, QueryAcctExist, RegisterAcct, FetchSdkConfig, GetQQGroup, ReportDeviceActivation,
        PreOrderWechat, PreOrderAlipay, SendSMS, Max;
    }

    private WeakReference<Activity> activityRef;
    Func srcFunc;
    Func nextFunc;

    public QCTask() {
        activityRef = new WeakReference<>(null);
        srcFunc = Func.None;
        nextFunc = Func.Default;
    }

    void setActivityRef(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Falls back to the dispatcher's activity chain when the weak reference is empty or has been
     * cleared.
     */
    protected Activity getActivity() {
        Activity activity = activityRef.get();
        if (null == activity) {
            activity = MsgDispatcher.getInstance().getActivity();
        }
        return activity;
    }

    /**
     * No-op default; subclasses override it and call it first.
     */
    void doTask(Object params) {}

    @SuppressWarnings("UnusedParameters")
    protected void onTaskFailed(Object params) {}
}
