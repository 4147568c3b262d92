/*
 * Logs in with an account and an SMS verification code: posts them with the configured game id to
 * the SMS login endpoint, saves the returned token and hands off to RefreshToken. doTask builds
 * the body and the optional headers. The HTTP callback parses the reply, writes the qclogin row as
 * a code login, records the last login type, and dispatches RefreshToken with a params object that
 * carries the token. After the parameter type check, each failure path reports ResultFailed for
 * FuncLogin through QCPlatformEx.
 */
package com.privirix.qcsdk.task;

import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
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

public class TaskCodeLogin extends QCTask {
    private static final String TAG = "TaskCodeLogin";

    public static class TaskParams {
        public String account;
        public int code;
    }

    public TaskCodeLogin() {
        // Sets RefreshToken as the next function on a new instance; MsgDispatcher.doTask assigns
        // nextFunc again before each run.
        nextFunc = Func.RefreshToken;
    }

    @Override
    void doTask(Object params) {
        super.doTask(params);

        if (!(params instanceof TaskParams)) {
            Log.e(TAG, "Run code_login_task with unknown parameters");
            return;
        }

        final TaskParams taskParams = (TaskParams)params;
        String content;
        try {
            JSONObject json = new JSONObject();
            json.put("account", taskParams.account);
            json.put("code", taskParams.code);

            // kGameId must parse as an integer; a missing or non-numeric value throws, and the
            // catch below reports login failure.
            int gameId = Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId"));
            json.put("game_id", gameId);

            content = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
            return;
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        HashMap<String, String> headers = null;
        String did = DeviceInfo.getInstance().getDevId();
        if (null != did) {
            headers = new HashMap<>();
            headers.put("X-Device-Id", did);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            if (null == headers) {
                headers = new HashMap<>();
            }
            headers.put("X-Channel-Mark", channelMark);
        }
        httpWrapper.sendHttpReq(new String[]{"https://sdk.gameservice.example/v3/login/sms",
                        "https://sdk.gameservice3.example/v3/login/sms",
                        "https://sdk.gameservice4.example/v3/login/sms"}, headers, content, HttpUtil.Method.POST,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        String failMsg = getActivity().getString(R.string.qc_err_hint_code_login_failed);
                        if (null == response) {
                            CtxUtil.showToast(failMsg);
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            int code = json.getInt("code");
                            if (200 != code) {
                                CtxUtil.showToast(json.getString("message"));
                                // 401 clears the stored login instead of a full logout, then
                                // failure is reported as for any other non-200 code.
                                if (401 == code) {
                                    QCAccountManager.getInstance().clearLogin();
                                }
                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                                return;
                            }

                            json = json.getJSONObject("data");
                            String jwt = json.getString("access_token");
                            long expire = json.getLong("expire_at");
                            // The row is saved before RefreshToken runs, so the local store
                            // already holds the new token.
                            saveAccount(taskParams.account, jwt, expire);
                            // Stored as the string form of the code login type.
                            PersistentUtil.getInstance().setPersistentValue("last_login_type",
                                    String.valueOf(QCAccountManager.LOGIN_TYPE_CODE));

                            // RefreshToken gets the account plus a descriptor preset with the
                            // token, its expiry and the code login type.
                            TaskRefreshToken.TaskParams refreshParams = new TaskRefreshToken.TaskParams();
                            refreshParams.account = taskParams.account;
                            refreshParams.desc.setJwtAndExpire(jwt, expire);
                            refreshParams.desc.setLoginType(QCAccountManager.LOGIN_TYPE_CODE);
                            // A null activity keeps the dispatcher's stored activity, and srcFunc
                            // carries the original caller through to the refresh.
                            MsgDispatcher.getInstance().doTask(null, Func.RefreshToken, refreshParams, srcFunc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        }
                    }

                    @Override
                    public void onError(int code, String errMsg, Exception ex) {
                        QCSdkToolkit.printHttpError(TAG, code, errMsg, ex);
                        // Transport errors show the generic login failure text rather than the
                        // code login message.
                        CtxUtil.showToast(R.string.qc_login_failed);
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    }
                });
    }

    /**
     * Upserts by account: a new row gets the login type, token, expiry and now for all three
     * times; an existing row keeps its password column and gets the new token, expiry, times and
     * code login type.
     */
    private void saveAccount(String account, String accessToken, long expire) {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[]{account});

        int loginType = QCAccountManager.LOGIN_TYPE_CODE;
        long now = System.currentTimeMillis();
        try {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO qclogin (account, login_type, access_token, token_expire, " +
                                "last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{account, loginType, accessToken, expire, now, now, now});
                Log.d(TAG, "insertOrUpdate: insert new account of code login");
            } else {
                db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, last_login_time=?, " +
                                "update_time=?, login_type=? WHERE account=?",
                        new Object[]{accessToken, expire, now, now, loginType, account});
                Log.d(TAG, "insertOrUpdate: update old account");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The cursor is closed after a caught SQLException as well.
        cursor.close();
    }
}
