/*
 * Captures the Application, the main thread and a weak Activity reference in init, and builds
 * static helpers on them: manifest metadata lookups, process-name queries, resource access,
 * main-thread dispatch and toasts. init must run before the package-name and metadata helpers,
 * which dereference sApp without a check. The resource helpers go through getAppContext, which
 * returns null until then. Every toast overload goes through runOnUIThread, so toasts can be
 * requested from any thread.
 */
package com.privirix.android.channel.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class CtxUtil {

    private final static String TAG = "CtxUtil";

    private static Application sApp;
    private static Thread sUIThread;

    /**
     * A weak reference, so that holding the Activity here does not keep it alive. It starts empty,
     * so get() returns null before init.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

    /**
     * Any exception is swallowed; a null act fails on the first statement, so none of the fields
     * change.
     */
    public static synchronized void init(Activity act) {
        try {
            sApp = act.getApplication();
            sUIThread = Looper.getMainLooper().getThread();
            activityRef = new WeakReference<>(act);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAppPackageName() {
        return sApp.getPackageName();
    }

    public static Context getAppContext() {
        return sApp == null ? null : sApp.getApplicationContext();
    }

    /**
     * Returns 0 when the package is not found, the manifest has no meta-data bundle, or the key is
     * absent (the Bundle.getInt default), so a stored 0 cannot be told apart from a missing key.
     */
    public static int getAppMetaDataInt(String key) {
        try {
            ApplicationInfo appInfo = sApp.getPackageManager().getApplicationInfo(sApp.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) return 0;

            return appInfo.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Metadata " + key + " not found");
            return 0;
        }
    }

    /**
     * The main process of an app carries the package name, while a process declared with a suffix
     * such as ":remote" does not match; a null name also gives false.
     */
    public static boolean isMainProcess(Context context) {
        return TextUtils.equals(context.getPackageName(), getCurrentProcessName(context));
    }

    public static String getCurrentProcessName(Context context) {
        int pid = Process.myPid();
        return getProcessName(context, pid);
    }

    /**
     * Scans the running processes returned by ActivityManager for this pid; returns null when the
     * service is unavailable or no entry matches.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(am == null) return null;

        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }

        return null;
    }

    /**
     * Reads the pid's command line from /proc. Its arguments are NUL-separated, and trim() strips
     * the trailing NUL characters because it removes every character up to U+0020. An IOException,
     * for example a missing file, gives null.
     */
    public static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            File file = new File("/proc/" + pid + "/" + "cmdline");
            reader = new BufferedReader(new FileReader(file));
            return reader.readLine().trim();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a missing key as well as for a missing bundle or package.
     */
    public static String getAppMetaDataString(String key) {
        try {
            ApplicationInfo appInfo = sApp.getPackageManager().getApplicationInfo(sApp.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) return null;

            return appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Metadata " + key + " not found");
        }
        return null;
    }

    /**
     * The return type is boxed so that null can mean a missing package or bundle; a missing key in
     * an existing bundle still gives false, the Bundle.getBoolean default.
     */
    public static Boolean getAppMetaDataBoolean(String key) {
        try {
            ApplicationInfo appInfo = sApp.getPackageManager().getApplicationInfo(sApp.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) return null;

            return appInfo.metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Metadata " + key + " not found");
        }
        return null;
    }

    /**
     * When already on the UI thread, the task runs inline and finishes before this returns;
     * otherwise it is queued on the main looper and runs later. Before init, sUIThread is null, so
     * every call is posted.
     */
    public static void runOnUIThread(Runnable task) {
        if (task == null) return;

        if (Thread.currentThread() == sUIThread) {
            task.run();
        } else {
            // Fallback when no main looper is available: the captured Activity's runOnUiThread is
            // used while it is still alive; otherwise the task runs on the calling thread.
            if (Looper.getMainLooper() == null) {
                Activity act = activityRef.get();
                if (act != null) {
                    act.runOnUiThread(task);
                } else {
                    task.run();
                }
            } else {
                new Handler(Looper.getMainLooper()).post(task);
            }
        }
    }

    public static String getLocalizedString(int id) {
        Context ctx = CtxUtil.getAppContext();
        if (ctx != null) {

            return ctx.getString(id);
        } else {
            return null;
        }
    }

    /**
     * Returns 0 when there is no context. API 23 and later use Context.getColor; older releases
     * use the Resources call.
     */
    public static int getColor(int id) {
        Context ctx = CtxUtil.getAppContext();
        if (ctx == null) return 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ctx.getColor(id);
        } else {
            return ctx.getResources().getColor(id);
        }
    }

    public static Drawable getDrawable(int id) {
        Context ctx = CtxUtil.getAppContext();
        if (ctx == null) return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ctx.getDrawable(id);
        } else {
            return ctx.getResources().getDrawable(id);
        }
    }

    /**
     * gravity goes to Toast.setGravity with zero x and y offsets. The toast is built inside the
     * Runnable, so creation and show both happen on the thread runOnUIThread picks.
     */
    public static void showToast(final String msg, final int gravity, final boolean isLongDuration) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(
                        CtxUtil.getAppContext(),
                        msg,
                        isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT
                );
                toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        });
    }

    public static void showToast(final String msg, final boolean isLongDuration) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        CtxUtil.getAppContext(),
                        msg,
                        isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    public static void showToast(final int stringId, final boolean isLongDuration) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        CtxUtil.getAppContext(),
                        stringId,
                        isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    public static void showToast(final String msg) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        CtxUtil.getAppContext(),
                        msg,
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    public static void showToast(final int id) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        CtxUtil.getAppContext(),
                        id,
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }
}
