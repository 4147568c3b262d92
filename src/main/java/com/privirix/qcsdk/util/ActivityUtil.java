/*
 * Android helpers for the SDK's screens: a static list of open activities, page navigation with or
 * without animations, notifications, permission and foreground checks, and full-screen flags.
 * Activities register through addActivity and leave through removeActivity or finishActivity.
 * getCurrActivity reads the most recently added entry, and finishAllActivities empties the list.
 * Methods that start or finish activities post their work with CtxUtil.runOnUIThread, so they can
 * be called from other threads.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 通用工具类。
 */

public class ActivityUtil {
    /**
     * Kept in addActivity order, and the last element counts as the current activity. Entries stay
     * referenced until removed, so each activity should be removed when it closes.
     */
    private static List<Activity> sActivityList = new LinkedList<>();
    private static Application sApp;

    /**
     * The fixed label is used when the package lookup throws NameNotFoundException.
     */
    public static String getAppLabel() {
        PackageManager pm = CtxUtil.getAppContext().getPackageManager();
        ApplicationInfo appInfo = null;

        try {
            appInfo = pm.getApplicationInfo(CtxUtil.getAppContext().getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }

        String appLabel = "PriviRix";

        if (appInfo != null) {
            appLabel = (String) pm.getApplicationLabel(appInfo);
        }

        return appLabel;
    }

    /**
     * An empty list makes get(-1) throw, which is caught here, so null means no activity is
     * registered.
     */
    public static Activity getCurrActivity() {
        try {
            return sActivityList.get(sActivityList.size() - 1);
        } catch (final Exception e) {
            return null;
        }
    }


    public static void openActivity(final Activity activity, final Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(activity, cls);
        openActivity(activity, intent);
    }

    /**
     * Passing 0, 0 to overridePendingTransition switches off the enter and exit animations.
     */
    public static void openActivity(final Activity activity, final Intent intent) {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);

                // 执行切换效果
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * 打开SDK默认Activity，执行轻快跟随切换
     *
     * @param activity    当前页
     * @param intent      目标页面
     * @param requestCode 请求值（0为不需要返回值）
     */
    public static void startBaseActivity(final Activity activity, final Intent intent, final int requestCode) {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // requestCode 0 means no result is wanted; any other value goes through
                // startActivityForResult.
                if (0 != requestCode) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
                // The new page slides in from the right while the current one fades out.
                activity.overridePendingTransition(R.anim.qc_slide_in_right, android.R.anim.fade_out);
            }
        });
    }

    /**
     * 返回上一页面，执行轻快跟随消退
     *
     * @param activity 当前页面
     */
    public static void finishBaseActivity(final Activity activity) {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
                // This reverses startBaseActivity's animation. Unlike finishActivity, it does not
                // remove the activity from sActivityList.
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
    }

    public static void addActivity(final Activity activity) {
        // CtxUtil is initialized from this activity when getAppContext returns null. Other methods
        // here call getAppContext.
        if (CtxUtil.getAppContext() == null) {
            CtxUtil.init(activity);
        }

        // Duplicates are not checked. Adding the same activity twice lists it twice, and
        // removeActivity drops only the first occurrence.
        sActivityList.add(activity);
    }

    public static void removeActivity(Activity activity) {
        sActivityList.remove(activity);
    }

    public static void finishActivity(final Activity activity) {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The activity leaves the list before it finishes, so getCurrActivity no longer
                // returns it.
                removeActivity(activity);
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    public static void finishAllActivities() {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Activities already finishing are skipped. The list is cleared after the loop,
                // not during it, because removing while iterating a for-each would throw
                // ConcurrentModificationException.
                for (Activity activity : sActivityList) {
                    if (!activity.isFinishing()) {
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                }
                sActivityList.clear();
            }
        });
    }

    /**
     * Returns false only when the top activity of the first running task belongs to this app's
     * package. A null ActivityManager, an empty task list or another package on top all return
     * true after a toast.
     */
    public static boolean isHackJacked() {
        ActivityManager activityManager = (ActivityManager) CtxUtil.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            ComponentName componentName = runningTasks.isEmpty() ? null : runningTasks.get(0).topActivity;

            if (componentName != null && componentName.getPackageName().equals(CtxUtil.getAppPackageName())) {
                return false;
            }
        }

        CtxUtil.showToast(R.string.qc_err_hint_been_hack_jacked, true);
        return true;
    }

    /**
     * Android6.0运行时权限检查
     */
    public static int checkPermission(Activity act, String permission) {
        // A null activity counts as denied.
        if (act == null) {
            return PackageManager.PERMISSION_DENIED;
        }

        // Before Android 6.0 permissions are granted at install time, so granted is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (act.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return PackageManager.PERMISSION_GRANTED;
            } else {
                return PackageManager.PERMISSION_DENIED;
            }
        }

        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 推送通知信息
     */
    public static void sendNotification(Activity act, String chId, String chName, String title, String info,
                                        Intent contentIntent, int requestCode, int notificationId) {

        // Below Lollipop nothing is posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        NotificationManager manager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // FLAG_UPDATE_CURRENT reuses an existing pending intent with the same requestCode and
        // replaces its extras with contentIntent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(act, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道不存在时创建
            builder = new NotificationCompat.Builder(act, chId);
            // On Android 8.0 and later the channel is created once with high importance. Later
            // calls leave an existing channel alone, so changing chName here has no effect on it.
            if (null == manager.getNotificationChannel(chId)) {
                NotificationChannel channel = new NotificationChannel(chId, chName, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
        } else {
            // Before 8.0 there are no channels, so high priority and default sound, vibration and
            // lights are set on the notification itself.
            builder = new NotificationCompat.Builder(act);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        builder.setSmallIcon(R.drawable.qc_small_logo);
        builder.setLargeIcon(BitmapFactory.decodeResource(act.getResources(), R.drawable.qc_logo));
        builder.setColor(CtxUtil.getColor(android.R.color.holo_blue_light));

        builder.setContentTitle(title);
        builder.setContentText(info);

        NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(info);
        builder.setStyle(style);

        // 设置动作触发器
        builder.setContentIntent(pendingIntent);
        // The same pending intent also serves as the full-screen intent; the second argument marks
        // it high priority.
        builder.setFullScreenIntent(pendingIntent, true);

        builder.setAutoCancel(true);

        // notificationId用于刷新顶部通知条的通知
        Notification notification = builder.build();
        // Posting with an ID that is already shown replaces that notification instead of adding
        // another.
        manager.notify(notificationId, notification);
    }

    /**
     * 移除通知栏中指定id的通知
     */
    public static void removeNotification(Activity act, int notificationId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        NotificationManager manager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Any failure while cancelling is ignored.
        try {
            manager.cancel(notificationId);
        } catch (Exception e) {
        }
    }

    /**
     * 全屏模式
     */
    public static void fullScreenMode(Activity activity) {
        // API 12 to 18 only hide the status bar. API 19 and later also hide navigation in sticky
        // immersive mode, where bars swiped into view hide again. API 11 and below are left
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            View v = activity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
