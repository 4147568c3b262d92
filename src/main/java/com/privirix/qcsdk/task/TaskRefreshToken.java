/*
 * Renews an expired login token before the login flow moves on to querying user info. doTask makes
 * no request while the held token is still valid. Otherwise it POSTs the current auth string, plus
 * device and channel headers when present, through HttpWrapper. A 200 reply stores the new token
 * and expiry in the shared QCAccountDesc, writes them to the qclogin table, then dispatches
 * Func.QueryUserInfo with the same desc and srcFunc. Other outcomes report a failed login through
 * QCPlatformEx, and a timeout reruns doTask.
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
import java.util.concurrent.TimeoutException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 刷新JWT token
 */
public class TaskRefreshToken extends QCTask {

    private final static String TAG = "TaskRefreshToken";

    public TaskRefreshToken() {
        nextFunc = Func.QueryUserInfo;
    }

    /**
     * Input for doTask. account selects the qclogin row to update, and when it is null the update
     * matches by login type instead. desc carries the token, its expiry and the login type, and is
     * changed in place on success.
     */
    public static class TaskParams {
        public String account = null;
        public QCAccountDesc desc = new QCAccountDesc();
    }

    @Override
    void doTask(Object param) {
        super.doTask(param);

        // Any other parameter type is only logged; no failure callback is sent, so the login flow
        // stops here.
        if (!(param instanceof TaskParams)) {
            Log.e(TAG, "Run refresh_token_task with unknown parameters");
            return;
        }

        final TaskParams taskParams = (TaskParams) param;

        // 如果JWT没有过期，直接进行下一步操作
        if (!taskParams.desc.isJwtExpired()) {
            MsgDispatcher.getInstance().doTask(null, Func.QueryUserInfo, taskParams.desc, srcFunc);
            return;
        }

        // The request carries no body (null is passed below), so everything the refresh sends
        // travels in these headers.
        HashMap<String, String> headers = new HashMap<>();
        // 添加用户Token
        headers.put("Authorization", taskParams.desc.getAuthString());

        // 添加设备ID
        String devId = DeviceInfo.getInstance().getDevId();
        // Optional headers are added only when they have a value; a null device ID or an empty
        // channel mark is left out.
        if (devId != null) {
            headers.put("X-Device-Id", devId);
        }

        String chMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(chMark)) {
            headers.put("X-Channel-Mark", chMark);
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        String[] urls = new String[]{
                "https://sdk.gamehub.example/v3/login/refresh",
                "https://sdk.gamehub3.example/v3/login/refresh",
                "https://sdk.gamehub4.example/v3/login/refresh"};

        httpWrapper.sendHttpReq(urls, headers, null, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                Activity activity = getActivity();
                String failText = activity.getString(R.string.qc_login_failed);

                // A null body counts as failure: a toast, then a failed FuncLogin callback with an
                // empty JSON object.
                if (response == null) {
                    CtxUtil.showToast(failText);
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    int code = jsonObj.getInt("code");

                    // code为200表示成功，其它代码表示失败
                    if (200 != code) {
                        // The server's own message is shown. A 401 also logs the current account
                        // out before the failure callback.
                        CtxUtil.showToast(jsonObj.getString("message"));
                        // 401时注销当前账号
                        if (401 == code) {
                            QCAccountManager.getInstance().logout(activity, null);
                        }
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        return;
                    }

                    // 刷新成功，账号开始进入下一个环节
                    JSONObject dataObj = jsonObj.getJSONObject("data");

                    // getString and getLong throw JSONException if a field is missing, which leads
                    // to the catch below before desc is touched.
                    String newJwt = dataObj.getString("access_token");
                    long newExpire = dataObj.getLong("expire_at");

                    // desc must be updated first, because saveAccessToken reads the new token and
                    // expiry back from desc rather than taking them as arguments.
                    taskParams.desc.setJwtAndExpire(newJwt, newExpire);

                    Log.i(TAG, "refresh token task: token refreshed");

                    // 保存刷新后的access_token
                    saveAccessToken(taskParams);

                    // 刷新完成，下一步
                    MsgDispatcher.getInstance().doTask(activity, Func.QueryUserInfo, taskParams.desc, srcFunc);
                } catch (JSONException e) {
                    // Covers malformed JSON and any missing code, message, data or token field
                    // alike.
                    e.printStackTrace();
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                }
            }

            @Override
            public void onError(int errCode, String errMsg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, errCode, errMsg, e);
                // Only a timeout retries, by rerunning the whole doTask with the original param,
                // which re-checks expiry and rebuilds the headers. Any other HTTP error reports a
                // failed login.
                if (e instanceof TimeoutException) {
                    doTask(param);
                } else {
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                }
            }
        });
    }

    /**
     * Writes to the database only for the four login types listed. Any other type is logged and
     * nothing is saved, though desc keeps the new token in memory.
     */
    private void saveAccessToken(TaskParams taskParams) {
        // 刷新token后一定要保存到数据库
        int loginType = taskParams.desc.getLoginType();
        switch (loginType) {
            case QCAccountManager.LOGIN_TYPE_PWD:
            case QCAccountManager.LOGIN_TYPE_GUEST:
            case QCAccountManager.LOGIN_TYPE_CODE:
            case QCAccountManager.LOGIN_TYPE_QUICK:
                String newJwt = taskParams.desc.getJwt();
                long newExpire = taskParams.desc.getJwtExpire();
                updateAccessToken(taskParams.account, newJwt, newExpire, loginType);
                break;
            default:
                Log.w(TAG, "saveAccessToken: unknown login type " + loginType);
                break;
        }
    }

    /**
     * With an account, only that account's row changes. With a null account, every row of the
     * given login_type gets the token; for example, a null account with LOGIN_TYPE_GUEST updates
     * all guest rows. update_time is in epoch milliseconds. A SQL error is printed and swallowed,
     * and the caller still moves on.
     */
    private void updateAccessToken(String account, String accessToken, long tokenExpire, int loginType) {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        long updateTime = System.currentTimeMillis();
        try {
            if (account != null) {
                String sql = "UPDATE qclogin SET access_token=?, token_expire=?, update_time=? WHERE account=?";
                db.execSQL(sql, new Object[]{accessToken, tokenExpire, updateTime, account});
            } else {
                String sql = "UPDATE qclogin SET access_token=?, token_expire=?, update_time=? WHERE login_type=?";
                db.execSQL(sql, new Object[]{accessToken, tokenExpire, updateTime, loginType});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
