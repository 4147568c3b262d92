/*
 * Binds the current guest account to an account name and password by posting them to the bind
 * endpoint, then stores the returned token and continues with a user info query. The guest check,
 * headers and JSON body are built synchronously in doTask. The HTTP callback parses the reply,
 * updates the in-memory QCAccountDesc, writes the qclogin table and dispatches QueryUserInfo with
 * the same srcFunc. Failures from body building, the HTTP call or reply parsing report
 * ResultFailed for FuncBindAccount through QCPlatformEx, while a non-guest account or wrong
 * parameter type returns with no callback.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskBindAccount extends QCTask {
    private static final String TAG = "TaskBindAccount";

    /**
     * Passed as Object through MsgDispatcher; any other parameter type is rejected.
     */
    public static class TaskParams {
        public String account;
        public String password;
    }

    @Override
    void doTask(Object params) {
        super.doTask(params);

        if (!(params instanceof TaskParams)) {
            Log.w(TAG, "Run bind_account_task with unknown parameters");
            return;
        }

        final TaskParams taskParams = (TaskParams)params;
        // desc is captured here and updated later by the callback, so the bind applies to the
        // account that was current when the task started.
        final QCAccountDesc desc = QCAccountDesc.getCurrAcct();
        // Only a guest account can be bound
        if (desc.getAcctType() != QCAccountManager.ACCT_TYPE_GUEST) {
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        // The guest's auth string authorizes the bind; the device id and channel mark headers are
        // added only when available.
        headers.put("Authorization", desc.getAuthString());
        String did = DeviceInfo.getInstance().getDevId();
        if (null != did) {
            headers.put("X-Device-Id", did);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        String content;
        try {
            JSONObject json = new JSONObject();
            json.put("account", taskParams.account);
            json.put("password", taskParams.password);
            content = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
            return;
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        // HttpWrapper receives three alternative bind URLs for the same request body and headers.
        httpWrapper.sendHttpReq(new String[]{"https://sdk.gameservice.example/v3/account/bind",
                        "https://sdk.gameservice3.example/v3/account/bind",
                        "https://sdk.gameservice4.example/v3/account/bind"}, headers, content, HttpUtil.Method.POST,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        Activity activity = getActivity();
                        String failMsg = CtxUtil.getAppContext().getString(R.string.qc_bind_failed);
                        if (null == response) {
                            CtxUtil.showToast(failMsg);
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            int code = json.getInt("code");
                            // Any code other than 200 shows the server message; 401 also logs out
                            // the current account before failure is reported.
                            if (200 != code) {
                                CtxUtil.showToast(json.getString("message"));
                                if (401 == code) {
                                    QCAccountManager.getInstance().logout(activity, null);
                                }
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
                                return;
                            }

                            json = json.getJSONObject("data");
                            String jwt = json.getString("access_token");
                            long expire = json.getLong("expire_at");
                            // The in-memory account gets the new token before the database writes,
                            // so the QueryUserInfo step sees it.
                            desc.setJwtAndExpire(jwt, expire);

                            // The bound account row is saved as a password login, then guest rows
                            // get the same token.
                            saveAccount(taskParams.account, taskParams.password, jwt, expire);
                            updateGuestToken(jwt, expire);
                            // Passing srcFunc on lets later steps know which flow started the
                            // bind.
                            MsgDispatcher.getInstance().doTask(activity, Func.QueryUserInfo, desc, srcFunc);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
                        }
                    }

                    @Override
                    public void onError(int code, String errMsg, Exception ex) {
                        QCSdkToolkit.printHttpError(TAG, code, errMsg, ex);
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
                    }
                });
    }

    /**
     * Upserts the account row: with no matching account it inserts one with create, update and
     * last login times all set to now; otherwise it updates token, expiry, times, login type and
     * password.
     */
    private void saveAccount(String account, String password, String accessToken, long expire) {
        // The dispatcher's activity must be non-null here, since its application context is read
        // directly.
        SQLiteDatabase db = SQLiteHelper.getInstance(MsgDispatcher.getInstance().getActivity()
                .getApplicationContext());
        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[]{account});

        int loginType = QCAccountManager.LOGIN_TYPE_PWD;
        long now = System.currentTimeMillis();
        try {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO qclogin (account, password, access_token, token_expire, " +
                        "login_type, last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{account, password, accessToken, expire, loginType, now, now, now});
                Log.d(TAG, "insertOrUpdate: insert new account");
            } else {
                db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, last_login_time=?, " +
                                "update_time=?, login_type=?, password=? WHERE account=?",
                        new Object[]{accessToken, expire, now, now, loginType, password, account});
                Log.d(TAG, "insertOrUpdate: update old account");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The cursor is closed after a caught SQLException as well.
        cursor.close();
    }

    /**
     * Rewrites token, expiry and update time on every row with the guest login type, so a stored
     * guest entry carries the bound account's token.
     */
    private void updateGuestToken(String jwt, long expire) {
        SQLiteDatabase db = SQLiteHelper.getInstance(MsgDispatcher.getInstance().getActivity()
                .getApplicationContext());

        long now = System.currentTimeMillis();
        try {
            db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, update_time=? " +
                    "WHERE login_type=?", new Object[]{jwt, expire, now, QCAccountManager.LOGIN_TYPE_GUEST});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
