/*
 * Performs phone quick login: builds a JSON body from the carrier token, carrier name, optional
 * code, game id, OS and optional game version, and POSTs it without an Authorization header. On a
 * 200 reply, the returned access token and expiry are upserted into the local qclogin table, and
 * quick login is recorded as the last login type. The token is then handed to the RefreshToken
 * task through MsgDispatcher together with the original srcFunc. Failures report a failed
 * FuncLogin callback, a 401 also clears the stored login, and a timeout reruns the task.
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
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskQuickLogin extends QCTask {
    private static final String TAG = "TaskQuickLogin";
    /**
     * nextFunc names RefreshToken, the task this one dispatches after a successful login.
     */
    public TaskQuickLogin() {
        nextFunc = Func.RefreshToken;
    }

    /**
     * code is optional and is only sent when non-empty. With org.json, putting a null token or
     * carrier removes that key instead of sending null.
     */
    public static class TaskParams {
        public String token;
        public String carrier;
        public String code;
    }

    @Override
    void doTask(Object obj) {
        super.doTask(obj);

        if (!(obj instanceof TaskParams)) {
            Log.e(TAG, "Run quick_login_task with unknown parameters");
            return;
        }

        TaskParams param = (TaskParams)obj;

        String body;
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("token", param.token);
            jsonParam.put("carrier", param.carrier);
            if (!TextUtils.isEmpty(param.code)) {
                jsonParam.put("code", param.code);
            }

            // parseInt throws when kGameId is missing or not numeric. The broad catch below turns
            // that into a failed login before any request is made.
            int gameId = Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId"));
            jsonParam.put("game_id", gameId);
            jsonParam.put("os", "android");

            String gameVersion = PropertiesUtil.getPropertyValue("kGameVersion");
            if (!TextUtils.isEmpty(gameVersion)) {
                jsonParam.put("version", gameVersion);
            }

            body = jsonParam.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
            return;
        }

        QCLog.d(TAG, body);

        // headers stays null when there is neither a device id nor a channel mark.
        HashMap<String, String> headers = null;
        String sdid = DeviceInfo.getInstance().getDevId();
        if (sdid != null) {
            headers = new HashMap<>();
            headers.put("X-Device-Id", sdid);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("X-Channel-Mark", channelMark);
        }

        String[] urls = new String[] {"https://sdk-primary.example/v3/login/phone",
                "https://sdk-backup1.example/v3/login/phone", "https://sdk-backup2.example/v3/login/phone"};
        HttpWrapper httpWrapper = new HttpWrapper();
        httpWrapper.sendHttpReq(urls, headers, body, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String result) {
                Activity activity = getActivity();
                final String err_hint = activity.getString(R.string.qc_err_hint_quick_login_failed);
                // A null body shows the quick-login hint and reports a failed login.
                if (result == null) {
                    CtxUtil.showToast(err_hint);
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    return;
                }

                try {
                    JSONObject respObj = new JSONObject(result);
                    int code = respObj.getInt("code");
                    if (200 != code) {
                        String errMsg = respObj.getString("message");
                        CtxUtil.showToast(errMsg);
                        if (401 == code) {
                            // For a 401, the stored login is cleared rather than calling logout as
                            // other tasks do.
                            QCAccountManager.getInstance().clearLogin();
                        }

                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        return;
                    }

                    JSONObject dataObject = respObj.getJSONObject("data");
                    String accessToken = dataObject.getString("access_token");
                    long expireAt = dataObject.getLong("expire_at");

                    // The token is written to the database before the refresh step, so it stays
                    // stored even if RefreshToken fails later.
                    saveAccount(accessToken, expireAt);

                    //缓存登录方式
                    PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(QCAccountManager.LOGIN_TYPE_QUICK));

                    // The new JWT, expiry and login type go to RefreshToken. srcFunc is passed on
                    // so the final result reaches the function that started the login. The
                    // activity argument is null.
                    TaskRefreshToken.TaskParams tokenParams = new TaskRefreshToken.TaskParams();
                    tokenParams.desc.setJwtAndExpire(accessToken, expireAt);
                    tokenParams.desc.setLoginType(QCAccountManager.LOGIN_TYPE_QUICK);
                    MsgDispatcher.getInstance().doTask(null, Func.RefreshToken, tokenParams, srcFunc);

                } catch (JSONException e) {
                    e.printStackTrace();
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                }
            }

            @Override
            public void onError(int statusCode, String response, Exception ex) {
                QCSdkToolkit.printHttpError(TAG, statusCode, response, ex);
                if (ex instanceof TimeoutException) {
                    doTask(obj);
                } else {
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                }
            }
        });
    }

    /**
     * Upserts the single qclogin row keyed by the quick-login type. An insert stamps the
     * last-login, create and update times with the same now. An update leaves create_time
     * untouched. SQL errors are only printed, and the login continues either way.
     */
    private void saveAccount(String accessToken, long expireAt) {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        String findRowSql = "SELECT id FROM qclogin WHERE login_type=?";
        Object[] findRowArg = new Object[] {QCAccountManager.LOGIN_TYPE_QUICK};
        Cursor foundRow = db.rawQuery(findRowSql, findRowArg);
        long now = System.currentTimeMillis();
        try {
            if (!foundRow.moveToFirst()) {
                String insertSql = "INSERT INTO qclogin" +
                        " (login_type, access_token, token_expire, last_login_time, create_time, update_time)" +
                        " VALUES (?, ?, ?, ?, ?, ?)";
                Object[] insertArg = new Object[] {
                        QCAccountManager.LOGIN_TYPE_QUICK,
                        accessToken,
                        expireAt,
                        now,
                        now,
                        now
                };

                db.execSQL(insertSql, insertArg);
                Log.d(TAG, "insertOrUpdate: insert new account of quick login");
            } else {
                String sql = "UPDATE qclogin SET access_token=?, token_expire=?, last_login_time=?, update_time=? WHERE login_type=?";
                Object[] arg = new Object[] {accessToken, expireAt, now, now, QCAccountManager.LOGIN_TYPE_QUICK};
                db.execSQL(sql, arg);
                Log.d(TAG, "insertOrUpdate: update quick login account");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The cursor is closed after the try, so it is also closed when a SQLException was caught.
        foundRow.close();
    }
}
