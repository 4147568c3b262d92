/*
 * Routes SDK account operations to QCTask objects indexed by their Func ordinal, creating a task
 * on first use and caching it for later calls. doTask stores the caller's activity, sets the
 * task's source and next functions, then runs it; tasks call doTask again to chain into the next
 * step. Activities are held only through weak references, and getActivity falls back from the task
 * activity to the current activity and then to the game activity. The one shared instance comes
 * from getInstance, and the task table is read and written in synchronized methods.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.util.ActivityUtil;

import java.lang.ref.WeakReference;

public class MsgDispatcher {
    private static final String TAG = "MsgDispatcher";
    private static MsgDispatcher sInstance = new MsgDispatcher();

    private WeakReference<Activity> taskActivity;
    private WeakReference<Activity> gameActivity;
    private QCTask[] taskArray;

    public static MsgDispatcher getInstance() {
        return sInstance;
    }

    private MsgDispatcher() {
        gameActivity = new WeakReference<>(null);
        taskActivity = new WeakReference<>(null);
        // One slot per Func constant before Max, so each real function's ordinal indexes the
        // array; Max itself would be out of range.
        taskArray = new QCTask[QCTask.Func.Max.ordinal()];
    }

    public void setActivity(Activity activity) {
        this.taskActivity = new WeakReference<>(activity);
    }

    public void setGameActivity(Activity activity) {
        this.gameActivity = new WeakReference<>(activity);
    }

    public Activity getGameActivity() {
        return gameActivity.get();
    }

    /**
     * Fallback order: the last task activity, else ActivityUtil's current activity; if that is
     * null or finishing, the game activity is used, and that can itself be null.
     */
    public Activity getActivity() {
        Activity activity = taskActivity.get();
        if (null == activity) {
            activity = ActivityUtil.getCurrActivity();
        }

        if (null == activity || activity.isFinishing()) {
            activity = gameActivity.get();
        }

        return activity;
    }

    @SuppressWarnings("unused")
    public synchronized void registerFunc(QCTask.Func func, QCTask task) {
        taskArray[func.ordinal()] = task;
    }

    @SuppressWarnings("unused")
    public synchronized void removeFunc(QCTask.Func func) {
        taskArray[func.ordinal()] = null;
    }

    /**
     * Uses Default as the next function.
     */
    public synchronized void doTask(Activity activity, QCTask.Func func, Object params, QCTask.Func srcFunc) {
        doTask(activity, func, params, srcFunc, QCTask.Func.Default);
    }

    public synchronized void doTask(Activity activity, QCTask.Func func, Object params, QCTask.Func srcFunc,
                                    QCTask.Func nextFunc) {
        // A null activity leaves the previously stored task activity in place instead of clearing
        // it.
        if (null != activity) {
            setActivity(activity);
        }

        QCTask task = getTask(func);
        if (null != task) {
            // Caching the task here means later calls for the same function reuse this instance
            // and its fields.
            taskArray[func.ordinal()] = task;
            task.srcFunc = srcFunc;
            task.nextFunc = nextFunc;
            // The task's own reference is set even when activity is null; the task then falls back
            // to this dispatcher's getActivity.
            task.setActivityRef(activity);
            task.doTask(params);
        } else {
            Log.e(TAG, "doTask: task for function " + func.name() + " not found");
        }
    }

    /**
     * Returns the registered or cached task for func; otherwise builds a new one for the ten
     * functions listed, or shows a toast and returns null for any other function, such as SendSMS.
     */
    private QCTask getTask(QCTask.Func func) {
        QCTask task = taskArray[func.ordinal()];
        if (null != task) {
            return task;
        }

        switch (func) {
            case PwdLogin:
                return new TaskPwdLogin();
            case QuickLogin:
                return new TaskQuickLogin();
            case CreateGuest:
                return new TaskCreateGuest();
            case RegisterAcct:
                return new TaskRegisterAccount();
            case RefreshToken:
                return new TaskRefreshToken();
            case GuestBind:
                return new TaskBindAccount();
            case QueryUserInfo:
                return new TaskQueryUserInfo();
            case RealName:
                return new TaskRealName();
            case CodeLogin:
                return new TaskCodeLogin();
            case ChangePassword:
                return new TaskChgPwd();
            default:
                CtxUtil.showToast("Alert! The developer haven't register the task for " + func.name());
                return null;
        }
    }
}
