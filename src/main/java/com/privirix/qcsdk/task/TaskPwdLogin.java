/*
 * Logs in with an account and password and then either continues to token refresh or forces the
 * guest to bind an account. doTask builds a JSON body with the account, password and the numeric
 * kGameId property, adds the device and channel headers, and POSTs it to three login endpoints.
 * Code 200 saves the account locally, records the login type and dispatches Func.RefreshToken with
 * the new JWT. Code 423 shows a dialog on the UI thread that leads to RegisterBindActivity or to
 * logout. TaskCreateGuest reaches this task with loginType GUEST, and callers pass a TaskParams as
 * the parameter.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskPwdLogin extends QCTask {
    private static final String TAG = "TaskPwdLogin";

    @Override
    void doTask(Object param) {
        super.doTask(param);
        // A wrong parameter type is logged and the method returns without calling the platform
        // callback.
        if (!(param instanceof TaskParams)) {
            Log.e(TAG, "Run pwd login task with unknown parameters");
            return;
        }

        final TaskParams tp = (TaskParams)param;

        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("account", tp.account);
            json.put("password", tp.password);
            // Integer.parseInt throws when kGameId is missing or not numeric, and the catch below
            // turns that into a failure callback with a null payload instead of "{}".
            json.put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId")));

            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, null);
            return;
        }

        String devId = DeviceInfo.getInstance().getDevId();
        HashMap<String, String> headers = null;
        // Unlike the guest task this only checks for null, so an empty device id is still sent as
        // a header.
        if (null != devId) {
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
                new String[] {
                        "https://sdk.primary-host.example/v3/login/account",  // 优先域名
                        "https://sdk.backup-host.example/v3/login/account",
                        "https://sdk.backup2-host.example/v3/login/account" },
                headers, body, HttpUtil.Method.POST, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String resp) {
                        final Activity activity = getActivity();
                        final String hint = activity.getString(R.string.qc_err_hint_account_login_failed);
                        if (null == resp) {
                            CtxUtil.showToast(hint);
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                            return;
                        }
                        try {
                            final JSONObject respJson = new JSONObject(resp);
                            int code = respJson.getInt("code");
                            // "message" is read before the code check, so a response without it
                            // fails through the JSONException branch even when the code is 200.
                            final String respMsg = respJson.getString("message");
                            if (code != 200 &&  // 登录成功
                                code != 423) {  // 既是登录成功，又要求立即绑定游客账户
                                CtxUtil.showToast(respMsg);
                                // A 401 also clears the stored login state, so the next attempt
                                // does not reuse the rejected session.
                                if (401 == code) {
                                    // 未授权，清除登录状态
                                    QCAccountManager.getInstance().clearLogin();
                                }
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                                return;
                            }

                            // Both 200 and 423 must carry data.access_token and data.expire_at;
                            // without them the response is treated as a parse failure.
                            final JSONObject objData = respJson.getJSONObject("data");
                            final String token = objData.getString("access_token");
                            final long expireAt = objData.getLong("expire_at");

                            // The 423 branch neither saves the account, nor dispatches
                            // RefreshToken, nor invokes the platform callback; the outcome depends
                            // on the button the user picks.
                            if (423 == code){
                                // 判断是否游客账户绑定
                                CtxUtil.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        QCAlertDialog dlg = QCAlertDialog.create(activity,
                                                respJson.optString("title", "游客登录"), respMsg);
                                        dlg.setPositiveBtn(respJson.optString("button", activity.getString(R.string.qc_btn_bind_acct)),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        QCAccountDesc desc = new QCAccountDesc();
                                                        desc.setJwtAndExpire(token, expireAt);
                                                        desc.setLoginType(tp.loginType);
                                                        desc.setAcctType(QCAccountManager.ACCT_TYPE_GUEST);
                                                        desc.setSrcFunc(srcFunc);
                                                        // The token is placed into the current account
                                                        // descriptor before the bind screen opens, so
                                                        // RegisterBindActivity can act for the logged-in
                                                        // guest.
                                                        QCAccountDesc.getCurrAcct().copy(desc);
                                                        // 跳转绑定账户页面
                                                        Intent intent = new Intent(activity, RegisterBindActivity.class);
                                                        // forceBind tells the bind screen that binding is
                                                        // required rather than optional.
                                                        intent.putExtra("forceBind", true);
                                                        ActivityUtil.startBaseActivity(activity, intent,  0);
                                                    }});

                                        dlg.setNegativeBtn(activity.getString(R.string.qc_btn_logout), new Runnable() {
                                            @Override
                                            public void run() {
                                                QCAccountManager.getInstance().logout(activity, null);
                                            }
                                        });

                                        dlg.show();
                                    }
                                });
                            } else {
                                // On plain success the account row is written first, so the token
                                // is stored locally before the refresh task runs.
                                saveAccount(tp, token, expireAt);

                                PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(tp.loginType));

                                TaskRefreshToken.TaskParams refreshParams = new TaskRefreshToken.TaskParams();
                                refreshParams.account = tp.account;
                                // The refresh task receives the token and expiry through its own
                                // descriptor, not through the database row.
                                refreshParams.desc.setJwtAndExpire(token, expireAt);
                                refreshParams.desc.setLoginType(tp.loginType);

                                MsgDispatcher.getInstance().doTask(null, Func.RefreshToken, refreshParams, srcFunc);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        }
                    }

                    @Override
                    public void onError(int code, String err, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, code, err, e);
                        CtxUtil.showToast(R.string.qc_login_failed);
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    }
                });
    }

    /**
     * Upserts the qclogin row for password and guest logins and skips every other login type. A
     * new row gets the current time for last_login, create and update; an existing row keeps
     * create_time and has its token, expiry, times, login type and password overwritten.
     */
    private void saveAccount(TaskParams tp, String accessToken, long expireAt) {
        // 只保存密码登录(1)和游客登录(2)的账户
        if (tp.loginType != QCAccountManager.LOGIN_TYPE_PWD &&
                tp.loginType != QCAccountManager.LOGIN_TYPE_GUEST) {
            return;
        }

        // The database is opened through the dispatcher's activity, so that activity must exist
        // when a login succeeds.
        SQLiteDatabase db = SQLiteHelper.getInstance(MsgDispatcher.getInstance().getActivity().getApplicationContext());

        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[] {tp.account});

        long timeCurr = System.currentTimeMillis();

        try {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO qclogin (account, password, access_token, token_expire, login_type, last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {tp.account, tp.password, accessToken, expireAt, tp.loginType, timeCurr, timeCurr, timeCurr});
                Log.d(TAG, "insertOrUpdate: insert new account");
            } else {
                db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, last_login_time=?, update_time=?, login_type=?, password=? WHERE account=?",
                        new Object[] {accessToken, expireAt, timeCurr, timeCurr, tp.loginType, tp.password, tp.account});
                Log.d(TAG, "insertOrUpdate: update old account");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Closed after the try so the cursor is released even when the write throws.
        cursor.close();
    }

    /**
     * Carries the login input; loginType stays 0 unless the caller sets it, and saveAccount skips
     * any value other than the password or guest constant.
     */
    public static class TaskParams {
        public String account = null;
        public String password = null;
        public int loginType = 0;
    }
}
