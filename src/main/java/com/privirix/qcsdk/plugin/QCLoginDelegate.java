/*
 * Runs the SDK's login flows and keeps their local state in a SQLCipher database, which holds a
 * qclogin table of saved accounts, passwords and tokens and a guest_timer table of accumulated
 * guest play time. Each login entry point fills a task-parameter object and hands it to the
 * MsgDispatcher singleton together with a function code naming the flow, so results arrive through
 * that dispatcher rather than as return values. Guest login tries a guest row already in qclogin
 * first, then a guest file in the shared public Documents directory, and creates a new guest only
 * when neither yields credentials. On Android M and later it may first ask for storage
 * permissions, and the activity must pass the permission result to onRequestPermissionsResult for
 * the flow to go on. The timer methods add up guest play time against a threshold, and
 * onGuestLimitTrigger shows the dialog that offers binding the account or logging out.
 */
package com.privirix.qcsdk.plugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.QCTimer;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskCodeLogin;
import com.privirix.qcsdk.task.TaskCreateGuest;
import com.privirix.qcsdk.task.TaskPwdLogin;
import com.privirix.qcsdk.task.TaskRefreshToken;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.EncryptUtil;
import com.privirix.qcsdk.util.FileUtil;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class QCLoginDelegate {
    private static final String TAG = "QCLoginDelegate";
    /**
     * Starts guest login. A null database gives a toast and a FuncLogin failure callback. A stored
     * guest row leads to a password login with its credentials. With no row, it reads the external
     * file or creates a guest, possibly after a permission prompt.
     */
    public static void guestLogin(final Activity activity) {
        SQLiteDatabase db = SQLiteHelper.getInstance(activity);
        if(db == null) {
            CtxUtil.showToast(R.string.qc_err_sql_fatal_error);
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, null);
            return;
        }
        try {
            // Without ORDER BY, only the first guest row that SQLite returns is used.
            Cursor cursor = db.rawQuery("SELECT account, password FROM qclogin WHERE login_type=? LIMIT 1;", new Object[]{QCAccountManager.LOGIN_TYPE_GUEST});
            if(!cursor.moveToFirst()) {
                cursor.close();
                // Runtime storage permissions exist only from M on. The list gets only the
                // permissions not yet granted, so it holds at most the two added here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final List<String> permissions = new ArrayList<>(2);
                    if(ActivityUtil.checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if(ActivityUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if(permissions.size() > 0) {
                        // The dialog must be built on the UI thread. requestPermissions delivers
                        // its answer to the activity under RC_GuestStorage, and the activity must
                        // forward it to onRequestPermissionsResult.
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                QCAlertDialog.create(activity,
                                        CtxUtil.getLocalizedString(R.string.qc_title_guest_storage_hint),
                                        CtxUtil.getLocalizedString(R.string.qc_desc_guest_storage_hint))
                                        .setPositiveBtn(null, new Runnable() {
                            @Override
                            public void run() {
                                activity.requestPermissions(permissions.toArray(new String[0]), SDKPubConst.RC_GuestStorage);
                            }
                        })
                                        .show();
                            }
                        });
                        // The flow stops here without a callback and resumes only in
                        // onRequestPermissionsResult. If the user never presses the button, no
                        // login result is produced.
                        return;
                    }
                }
                // Reached before M, or on M and later when both storage permissions are already
                // granted.
                loadExternalOrCreateGuest(activity);
            } else {
                String account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
                String pwd = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                cursor.close();
                //有游客账号，直接登录
                TaskPwdLogin.TaskParams para = new TaskPwdLogin.TaskParams();
                para.account = account;
                para.password = pwd;
                para.loginType = QCAccountManager.LOGIN_TYPE_GUEST;
                // The fourth argument tags the task with CreateGuest, the same tag every guest
                // path in this file uses, including brand-new guest creation.
                MsgDispatcher.getInstance().doTask(activity, QCTask.Func.PwdLogin, para, QCTask.Func.CreateGuest);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, null);
        }
    }

    /**
     * Builds the file name from the package name with dots turned into underscores, so
     * "com.example.game" gives "com_example_game_guest_account.txt". It reads the file,
     * DES-decrypts it and parses JSON with account and password. Only when both are non-empty are
     * they saved and used for a guest password login. Every other miss dispatches CreateGuest
     * instead, and an exception fails the whole login.
     */
    private static void loadExternalOrCreateGuest(Activity activity) {
        try {
            String filename = activity.getApplicationInfo().packageName.replace('.', '_') + "_guest_account.txt";
            //查外存有没有账号，有的话拿外存的，没有才创建
            String guestDir;
            // DIRECTORY_DOCUMENTS exists only from KITKAT. The older branch passes the same
            // "Documents" name literally, so both branches resolve to the same folder.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                guestDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + File.separator + "PriviRix";
            } else {
                //noinspection deprecation
                guestDir = Environment.getExternalStoragePublicDirectory("Documents").getPath() + File.separator + "PriviRix";
            }
            String path = guestDir + File.separator + filename;
            File file = new File(path);
            if(file.exists()) {
                // Both File.exists and FileUtil.isFileExist must agree before the file is read;
                // otherwise a new guest is created.
                if(FileUtil.isFileExist(path)) {
                    String content = FileUtil.readFile(path);
                    if(!TextUtils.isEmpty(content)) {
                        // An empty decryption result falls through to guest creation rather than
                        // to the exception path.
                        content = EncryptUtil.desDecrypt(content, "!@#$%^&*");
                        if(!TextUtils.isEmpty(content)) {
                            JSONObject guestJson = new JSONObject(content);
                            // JSONObject.getString throws when the key is absent. That exception
                            // lands in the catch below and fails the login instead of creating a
                            // guest.
                            String account = guestJson.getString("account");
                            String pwd = guestJson.getString("password");
                            if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
                                //用外存数据登录
                                TaskCreateGuest.saveGuest(activity, account, pwd);
                                TaskPwdLogin.TaskParams para = new TaskPwdLogin.TaskParams();
                                para.loginType = QCAccountManager.LOGIN_TYPE_GUEST;
                                para.account = account;
                                para.password = pwd;
                                MsgDispatcher.getInstance().doTask(activity, QCTask.Func.PwdLogin,para, QCTask.Func.CreateGuest);
                            } else {
                                MsgDispatcher.getInstance().doTask(activity, QCTask.Func.CreateGuest, null, QCTask.Func.CreateGuest);
                            }
                        } else {
                            MsgDispatcher.getInstance().doTask(activity, QCTask.Func.CreateGuest, null, QCTask.Func.CreateGuest);
                        }
                    } else {
                        MsgDispatcher.getInstance().doTask(activity, QCTask.Func.CreateGuest, null, QCTask.Func.CreateGuest);
                    }
                } else {
                    MsgDispatcher.getInstance().doTask(activity, QCTask.Func.CreateGuest, null, QCTask.Func.CreateGuest);
                }
            } else {
                //创建一个游客
                MsgDispatcher.getInstance().doTask(activity, QCTask.Func.CreateGuest, null, QCTask.Func.CreateGuest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CtxUtil.showToast(R.string.qc_err_load_external_guest_failed);
            QCAccountManager.getInstance().clearLogin();
            ActivityUtil.finishAllActivities();
            QCAccountManager.getInstance().loginCallback(SDKPubConst.ResultFailed, null);
        }
    }

    /**
     * Handles only RC_GuestStorage and ignores other codes. grantResults is not read: both storage
     * permissions are re-checked directly. The external file is tried only when both are granted;
     * otherwise a fresh guest is created without reading storage.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == SDKPubConst.RC_GuestStorage) {
            boolean granted = true;
            if(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
            if(activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
            if(granted) {
                loadExternalOrCreateGuest(activity);
            } else {
                MsgDispatcher.getInstance().doTask(activity, QCTask.Func.CreateGuest, null, QCTask.Func.CreateGuest);
            }
        }
    }

    /**
     * Explicit account and password login, tagged PwdLogin so its result is routed apart from
     * guest and silent logins.
     */
    public static void pwdLogin(Activity activity, String account, String pwd) {
        TaskPwdLogin.TaskParams params = new TaskPwdLogin.TaskParams();
        params.account = account;
        params.password = pwd;
        params.loginType = QCAccountManager.LOGIN_TYPE_PWD;
        MsgDispatcher.getInstance().doTask(activity, QCTask.Func.PwdLogin, params, QCTask.Func.PwdLogin);
    }

    /**
     * The SMS code is sent as an int. Non-numeric, empty or out-of-range text such as "12a4"
     * throws NumberFormatException and reports FuncLogin failure. Leading zeros are lost, so
     * "012345" is sent as 12345.
     */
    public static void codeLogin(Activity activity, String mobile, String smsCode) {
        try {
            TaskCodeLogin.TaskParams para = new TaskCodeLogin.TaskParams();
            para.account = mobile;
            para.code = Integer.valueOf(smsCode);
            MsgDispatcher.getInstance().doTask(activity, QCTask.Func.CodeLogin, para, QCTask.Func.CodeLogin);
        } catch(Exception e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, null);
        }
    }

    /**
     * Returns true once a task has been dispatched, not when login succeeds. It returns false for
     * a null database, no row of that type, an unhandled type or an SQL error. It uses the newest
     * row by update_time, and every dispatched task is tagged SilentLogin.
     */
    public static boolean silentLogin(Activity activity, int loginType) {
        SQLiteDatabase db = SQLiteHelper.getInstance(activity);
        if(db == null) {
            return false;
        }
        try {
            Cursor cursor = db.rawQuery("SELECT account, password, access_token, token_expire FROM qclogin WHERE login_type=? ORDER BY update_time DESC LIMIT 1;", new Object[]{loginType});
            if(!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
            String account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
            String pwd = cursor.getString(cursor.getColumnIndexOrThrow("password"));
            String accessToken = cursor.getString(cursor.getColumnIndexOrThrow("access_token"));
            long tokenExpire = cursor.getLong(cursor.getColumnIndexOrThrow("token_expire"));
            cursor.close();
            // token_expire is stored in seconds, so current milliseconds are divided by 1000
            // first. At 1,700,000,000,000 ms the stored value must exceed 1,700,000,000 for the
            // token to be reused.
            if(tokenExpire > System.currentTimeMillis() / 1000) {
                // An unexpired token skips re-authentication and only fetches user info with the
                // stored JWT.
                QCAccountDesc acct = new QCAccountDesc();
                acct.setJwtAndExpire(accessToken, tokenExpire);
                acct.setLoginType(loginType);
                MsgDispatcher.getInstance().doTask(activity, QCTask.Func.QueryUserInfo, acct, QCTask.Func.SilentLogin);
            } else {
                // An expired token with password or guest type logs in again with the stored
                // password.
                if(loginType == QCAccountManager.LOGIN_TYPE_PWD || loginType == QCAccountManager.LOGIN_TYPE_GUEST) {
                    //账号密码登录
                    TaskPwdLogin.TaskParams para = new TaskPwdLogin.TaskParams();
                    para.account = account;
                    para.password = pwd;
                    para.loginType = loginType;
                    MsgDispatcher.getInstance().doTask(activity, QCTask.Func.PwdLogin, para, QCTask.Func.SilentLogin);
                } else if(loginType == QCAccountManager.LOGIN_TYPE_CODE || loginType == QCAccountManager.LOGIN_TYPE_QUICK) {
                    //第三方流程自动登录
                    TaskRefreshToken.TaskParams para = new TaskRefreshToken.TaskParams();
                    // Code and quick logins have no usable password, so only the stored token, its
                    // expiry and the login type are passed for refresh.
                    para.account = null;
                    para.desc.setJwtAndExpire(accessToken, tokenExpire);
                    para.desc.setLoginType(loginType);
                    MsgDispatcher.getInstance().doTask(activity, QCTask.Func.RefreshToken, para, QCTask.Func.SilentLogin);
                } else {
                    return false;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reports the outcome only through cb, which may be null. For none, password, guest, code and
     * last types, nothing local is removed and success is reported at once. For the quick type,
     * all quick rows are deleted, so a later silentLogin for that type finds nothing. Any other
     * type fails.
     */
    public static void logout(QCAccountDesc desc, AsyncCallback<Integer> cb) {
        int loginType = desc.getLoginType();
        if(loginType == QCAccountManager.LOGIN_TYPE_NONE || loginType == QCAccountManager.LOGIN_TYPE_PWD
                || loginType == QCAccountManager.LOGIN_TYPE_GUEST || loginType == QCAccountManager.LOGIN_TYPE_CODE || loginType == QCAccountManager.LOGIN_TYPE_LAST) {
            if(cb != null) {
                cb.execute(SDKPubConst.ResultSuccess);
            }
        } else if(loginType == QCAccountManager.LOGIN_TYPE_QUICK) {
            SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
            if(db == null) {
                Log.e(TAG, "logout: db null");
                if(cb != null) {
                    cb.execute(SDKPubConst.ResultFailed);
                }
                return;
            }
            try {
                db.execSQL("DELETE FROM qclogin WHERE login_type=?", new Object[]{loginType});
                if(cb != null) {
                    cb.execute(SDKPubConst.ResultSuccess);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                if(cb != null) {
                    cb.execute(SDKPubConst.ResultFailed);
                }
            }
        } else {
            if(cb != null) {
                cb.execute(SDKPubConst.ResultFailed);
            }
        }
    }

    /**
     * Creates guest_timer. The code uses it as a single row: the UPDATE statements in
     * increaseGuestTimer have no WHERE clause and so apply to every row.
     */
    public static void createGuestTimerTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE guest_timer (\n" +
                "\tid INTEGER PRIMARY KEY autoincrement,\n" +
                "\ttime_begin INTEGER DEFAULT 0,\t" +
                "total_time INTEGER DEFAULT 0,\n" +
                "\tcreate_time INTEGER,\n" +
                "\tupdate_time INTEGER,\n" +
                "\tdelete_time INTEGER\n" +
                ");");
    }

    /**
     * Returns true when the guest has reached the threshold (or the clock stepped back), false
     * otherwise, including for non-guest accounts and a non-positive incr. The first call only
     * inserts the row and starts the window without counting incr. incr and addictionTime must
     * share a unit; time_begin and update_time are in milliseconds.
     */
    public static boolean increaseGuestTimer(long incr, long addictionTime) {
        if(QCAccountDesc.getCurrAcct().getAcctType() != QCAccountManager.ACCT_TYPE_GUEST) {
            return false;
        }
        if(incr <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
            long currTime = System.currentTimeMillis();
            cursor = db.rawQuery("SELECT time_begin, total_time, update_time FROM guest_timer", null);
            if(!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO guest_timer (time_begin, total_time, create_time, update_time) VALUES (?, ?, ?, ?)",
                        new Object[]{currTime, 0, currTime, currTime});
                Log.i(TAG, "increaseGuestTimer: insert new record");
                cursor.close();
                return false;
            } else {
                long timeBegin = cursor.getLong(cursor.getColumnIndexOrThrow("time_begin"));
                long totalTime = cursor.getLong(cursor.getColumnIndexOrThrow("total_time"));
                long updateTime = cursor.getLong(cursor.getColumnIndexOrThrow("update_time"));
                cursor.close();
                // If the clock reads at or before the last update, it returns true, the same
                // result as reaching the limit, and leaves the stored row unchanged.
                if(currTime <= updateTime) {//短暂修改时间，不清除数据
                    QCLog.d(TAG, "increaseGuestTimer: currTime <= update_time");
                    return true;
                }
                // The window is 15 × 24 × 3600 × 1000 = 1,296,000,000 ms. Once it has passed since
                // time_begin, the total resets to 0 and a new window starts at now, without
                // counting this incr.
                if(timeBegin + 15 * 24 * 3600 * 1000L < currTime) {//超过15天需要清零
                    QCLog.d(TAG, "increaseGuestTimer: time_begin = " + timeBegin + " curr_time = " + currTime);
                    db.execSQL("UPDATE guest_timer SET time_begin=?, total_time=?, update_time=?",
                            new Object[]{currTime, 0L, currTime});
                    QCLog.d(TAG, "increaseGuestTimer: over 15 days");
                    return false;
                } else {
                    // Example: total 3,500 plus incr 60 gives 3,560, which is below a 3,600
                    // threshold, so false. The next call of 60 gives 3,620, so true.
                    totalTime += incr;
                    db.execSQL("UPDATE guest_timer SET total_time=?, update_time=?",
                            new Object[]{totalTime, currTime});
                    QCLog.d(TAG, "increaseGuestTimer: add timer total_time=" + totalTime + " threshold=" + addictionTime);
                    if(totalTime < addictionTime) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Returns 0 when no timer row exists and -1 on any error, including a null database, so
     * callers can tell "never played" from "unreadable".
     */
    public static long getGuestTime() {
        try {
            SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
            Cursor cursor = db.rawQuery("SELECT total_time FROM guest_timer", null);
            long ret;
            if(!cursor.moveToFirst()) {
                ret = 0;
            } else {
                ret = cursor.getLong(cursor.getColumnIndexOrThrow("total_time"));
            }
            cursor.close();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * After this, the next increaseGuestTimer call inserts a fresh row and starts a new 15-day
     * window.
     */
    public static void clearGuestTimer() {
        try {
            SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
            db.execSQL("DELETE FROM guest_timer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the "addiction" timer first so the limit does not fire again while the dialog is
     * open. The guest notification is removed and the dialog is built on the UI thread against the
     * dispatcher's game activity.
     */
    public static void onGuestLimitTrigger() {
        QCTimer.cancelTimer("addiction");
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                QCAccountManager.getInstance().removeGuestNotification(MsgDispatcher.getInstance().getGameActivity());
                QCAlertDialog.create(MsgDispatcher.getInstance().getGameActivity(),
                        CtxUtil.getLocalizedString(R.string.qc_title_guest_time_limit),
                        CtxUtil.getLocalizedString(R.string.qc_desc_guest_time_warn))
                        .setPositiveBtn(CtxUtil.getLocalizedString(R.string.qc_btn_bind_acct), new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MsgDispatcher.getInstance().getGameActivity(), RegisterBindActivity.class);
                        // Opens the bind screen with request code 0. The guest stays logged in
                        // until binding finishes elsewhere.
                        ActivityUtil.startBaseActivity(MsgDispatcher.getInstance().getGameActivity(), intent, 0);
                    }
                })
                        .setNegativeBtn(CtxUtil.getLocalizedString(R.string.qc_btn_logout), new Runnable() {
                    @Override
                    public void run() {
                        // Logs out through the account manager with no callback, so this dialog
                        // receives no result.
                        QCAccountManager.getInstance().logout(MsgDispatcher.getInstance().getGameActivity(), null);
                    }
                })
                        .show();
            }
        });
    }

    /**
     * login_type is NOT NULL because every lookup filters on it. token_expire defaults to 0, so a
     * row inserted without a token counts as expired in silentLogin.
     */
    public static void createLoginTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE qclogin (\n" +
                "\tid INTEGER PRIMARY KEY autoincrement,\n" +
                "\taccount TEXT,\n" +
                "\tpassword TEXT,\n" +
                "\taccess_token TEXT,\n" +
                "\ttoken_expire INTEGER DEFAULT 0,\n" +
                "\taccount_type INTEGER,\n" +
                "\tlogin_type INTEGER NOT NULL,\n" +
                "\tlast_login_time INTEGER DEFAULT 0,\n" +
                "\tcreate_time INTEGER,\n" +
                "\tupdate_time INTEGER,\n" +
                "\tdelete_time INTEGER\n" +
                ");");
    }

    /**
     * Deletes every row with that account, whatever its login_type. A null database is a silent
     * no-op, and SQL errors are not caught here.
     */
    public static void removeNormal(Context context, String account) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context);
        if(db != null) {
            db.execSQL("DELETE FROM qclogin WHERE account=?", new Object[]{account});
            Log.d(TAG, "removeNormal: " + account);
        }
    }

    /**
     * Removes all guest rows; later guestLogin calls will go to the external file or create a new
     * guest. SQL errors propagate to the caller.
     */
    public static void clearGuest() {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        if(db != null) {
            db.execSQL("DELETE FROM qclogin WHERE login_type=?", new Object[]{QCAccountManager.LOGIN_TYPE_GUEST});
            Log.d(TAG, "clearGuest");
        }
    }

    /**
     * Removes only password-type rows; code and quick rows stay. SQL errors propagate to the
     * caller.
     */
    public static void clearNormal() {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        if(db != null) {
            db.execSQL("DELETE FROM qclogin WHERE login_type=?", new Object[]{QCAccountManager.LOGIN_TYPE_PWD});
            Log.d(TAG, "clearNormal");
        }
    }

    /**
     * Also clears qclogin's AUTOINCREMENT counter in sqlite_sequence, so new rows start again from
     * id 1.
     */
    public static void clearAll() {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        if(db != null) {
            db.execSQL("DELETE FROM qclogin; ");
            db.execSQL("DELETE FROM sqlite_sequence WHERE name='qclogin';");
            Log.d(TAG, "clearAll");
        }
    }

    /**
     * Lists non-guest rows that have a password, newest first. The password<>'' test also drops
     * NULL passwords, because a comparison with NULL is never true. The caller owns the returned
     * cursor and must close it; null means no database.
     */
    public static Cursor loadCacheAccounts(Context context) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context);
        if(db != null) {
            return db.rawQuery("SELECT account, password FROM qclogin " +
                    "WHERE password<>'' AND login_type<>? ORDER BY update_time DESC", new Object[]{QCAccountManager.LOGIN_TYPE_GUEST});
        }
        return null;
    }

    /**
     * Moves accounts stored as key/value pairs by PersistentUtil into qclogin and nulls each key
     * after use, so a second run inserts nothing again. A SQLException or IllegalStateException is
     * logged and stops the migration there, leaving any keys not yet moved in place.
     */
    public static void loadOldData(Context context) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context);
        if(db != null) {
            Log.d(TAG, "loadOldData");
            try {
                long utc = System.currentTimeMillis();
                String entry_count_str = PersistentUtil.getInstance().getPersistentValue("cache_account_count");
                if(entry_count_str != null) {
                    int entry_count = Integer.parseInt(entry_count_str);
                    // Indexes run from count − 1 down to 0. Every migrated row gets the same utc,
                    // so their update_time order ties.
                    for(int i = entry_count - 1; i >= 0; -- i) {
                        db.execSQL("INSERT INTO qclogin (account, password, login_type, create_time, update_time) VALUES (?, ?, ?, ?, ?)",
                                new Object[]{
                                        PersistentUtil.getInstance().getPersistentValue(String.format("cache_account_%d", i)),
                                        PersistentUtil.getInstance().getPersistentValue(String.format("cache_password_%d", i)),
                                        QCAccountManager.LOGIN_TYPE_PWD, utc, utc
                                });
                        PersistentUtil.getInstance().setPersistentValue(String.format("cache_account_%d", i), null);
                        PersistentUtil.getInstance().setPersistentValue(String.format("cache_password_%d", i), null);
                    }
                    PersistentUtil.getInstance().setPersistentValue("cache_account_count", null);
                }
                String guest_account = PersistentUtil.getInstance().getPersistentValue("guest_account");
                String guest_password = PersistentUtil.getInstance().getPersistentValue("guest_password");
                // The guest pair is migrated only when both values exist, as one guest-type row.
                if(guest_account != null && guest_password != null) {
                    db.execSQL("INSERT INTO qclogin (account, password, login_type, create_time, update_time) VALUES (?, ?, ?, ?, ?)",
                            new Object[]{guest_account, guest_password,
                                    QCAccountManager.LOGIN_TYPE_GUEST, utc, utc});
                    PersistentUtil.getInstance().setPersistentValue("guest_account", null);
                    PersistentUtil.getInstance().setPersistentValue("guest_password", null);
                }
                String last_account = PersistentUtil.getInstance().getPersistentValue("last_account");
                String last_password = PersistentUtil.getInstance().getPersistentValue("last_password");
                if(last_account != null && last_password != null) {
                    Cursor cursor = db.rawQuery("SELECT * FROM qclogin WHERE account=?", new Object[]{last_account});
                    // utc + 10 makes the last-used account newer than every row migrated in this
                    // call. ORDER BY update_time DESC in silentLogin and loadCacheAccounts
                    // therefore returns it first.
                    db.execSQL("UPDATE qclogin SET update_time=? WHERE account=?",
                            new Object[]{utc + 10, last_account});
                    cursor.close();
                    PersistentUtil.getInstance().setPersistentValue("last_account", null);
                    PersistentUtil.getInstance().setPersistentValue("last_password", null);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
