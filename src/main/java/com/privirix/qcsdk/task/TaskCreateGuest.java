/*
 * Creates a guest account on the server and then logs into it through the password-login task.
 * doTask POSTs an empty body with optional device and channel headers to three guest endpoints,
 * the first being the preferred domain. On a 200 response it takes the server-issued account and
 * password and stores them twice, in the local qclogin table and in an encrypted file under public
 * Documents. It then records the guest as the last login type and dispatches Func.PwdLogin with
 * the same srcFunc. Every failure path reports ResultFailed for FuncLogin through QCPlatformEx.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.util.EncryptUtil;
import com.privirix.qcsdk.util.FileUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.io.File;
import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCreateGuest extends QCTask {
    private static final String TAG = "TaskCreateGuest";

    @Override
    void doTask(Object param) {
        super.doTask(param);

        String devId = DeviceInfo.getInstance().getDevId();
        // Headers stay null when neither the device id nor the channel mark is available, so the
        // request may go out with no custom headers at all.
        HashMap<String, String> headers = null;
        if (!TextUtils.isEmpty(devId)) {
            headers = new HashMap<>();
            headers.put("X-Device-Id", devId);
        }

        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            if (null == headers) {
                headers = new HashMap<>();
            }
            headers.put("X-Channel-Mark", channelMark);
        }
        new HttpWrapper().sendHttpReq(
                new String[]{ "https://sdk.primary-host.example/v3/guest",  // 优先域名
                        "https://sdk.backup-host.example/v3/guest",
                        "https://sdk.backup2-host.example/v3/guest"},
                headers, null, HttpUtil.Method.POST, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String resp) {
                        // getActivity() is dereferenced before the null-response check, so the
                        // task needs a live activity even on the failure path; hint is only used
                        // when resp is null.
                        final Activity activity = getActivity();
                        final String hint = activity.getString(R.string.qc_create_guest_failed);
                        if (null == resp) {
                            CtxUtil.showToast(hint);
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                            return;
                        }
                        try {
                            JSONObject respJson = new JSONObject(resp);
                            int code = respJson.getInt("code");
                            // Any code other than 200 shows the server's own message rather than
                            // the local hint; a missing "message" field throws and lands in the
                            // JSONException branch.
                            if (code != 200) {
                                CtxUtil.showToast(respJson.getString("message"));
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                                return;
                            }

                            JSONObject objData = respJson.getJSONObject("data");
                            String account = objData.getString("account");
                            String pwd = objData.getString("password");

                            TaskPwdLogin.TaskParams loginParams = new TaskPwdLogin.TaskParams();
                            loginParams.account = account;
                            loginParams.password = pwd;
                            loginParams.loginType = QCAccountManager.LOGIN_TYPE_GUEST;

                            // The credentials are persisted before the login is attempted, so a
                            // guest account survives even if the following PwdLogin request fails.
                            saveGuest(activity, account, pwd);
                            saveGuestToExternal(activity, account, pwd);

                            PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(QCAccountManager.LOGIN_TYPE_GUEST));
                            // Hands control to TaskPwdLogin with loginType GUEST; its saveAccount
                            // later finds the row inserted here and updates it with the token and
                            // login time.
                            MsgDispatcher.getInstance().doTask(null, Func.PwdLogin, loginParams, srcFunc);
                        } catch (JSONException e) {
                            // Malformed JSON or a missing data/account/password field reports
                            // failure without a toast.
                            e.printStackTrace();
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        }
                    }

                    @Override
                    public void onError(int code, String err, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, code, err, e);
                        CtxUtil.showToast(R.string.qc_create_guest_failed);
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    }
                });
    }

    public TaskCreateGuest() {
        // Marks PwdLogin as the step that follows this task in the dispatcher chain.
        nextFunc = Func.PwdLogin;
    }

    /**
     * Inserts the guest only when no row with this account exists, leaving an existing row,
     * including its password, unchanged. last_login_time is written as 0 because no login has
     * happened yet.
     */
    public static void saveGuest(Activity activity, String account, String pwd) {
        SQLiteDatabase db = SQLiteHelper.getInstance(activity.getApplicationContext());
        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[]{account});

        long timeCurr = System.currentTimeMillis();
        try {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO qclogin (account, password, login_type, last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{account, pwd, QCAccountManager.LOGIN_TYPE_GUEST, 0, timeCurr, timeCurr});
                Log.d(TAG, "insertOrUpdate: insert new guest account");
            } else {
                Log.e(TAG, "Guest account already exist, no need to save a new one");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Closed outside the try so the cursor is released whether or not the insert throws an
        // SQLException.
        cursor.close();
    }

    /**
     * Any failure here, such as missing storage permission or an unwritable directory, is
     * swallowed, so the external copy is best effort and never blocks the login flow.
     */
    public static void saveGuestToExternal(Activity activity, String account, String pwd) {
        try {
            // Dots in the package name become underscores, e.g. "com.example.game" gives
            // "com_example_game_guest_account.txt".
            final String kFileName = activity.getApplicationInfo().packageName.replace('.', '_') + "_guest_account.txt";
            String documentsDir;
            // Environment.DIRECTORY_DOCUMENTS only exists from API 19, so older devices fall back
            // to the same folder name as a literal string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
            } else {
                documentsDir = Environment.getExternalStoragePublicDirectory("Documents").getPath();
            }

            documentsDir = documentsDir + File.separator + "PriviRix";
            File dir = new File(documentsDir);
            if (!dir.exists()) {
                boolean successMakeDir  = dir.mkdirs();

                // If the directory cannot be created the method returns quietly and nothing is
                // written.
                if (! successMakeDir) {
                    return;
                }
            }

            String strPath = documentsDir + File.separator + kFileName;

            JSONObject json = new JSONObject();
            json.put("account", account);
            json.put("password", pwd);

            // The JSON holding account and password is encrypted with EncryptUtil.desEncrypt under
            // a fixed key string before it is written.
            FileUtil.saveFile(strPath, EncryptUtil.desEncrypt(json.toString(), "!@#$%^&*"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
