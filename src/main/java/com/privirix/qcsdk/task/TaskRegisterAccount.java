/*
 * Registers a new account with the server and, on success, continues either as a guest-account
 * bind or as a password login. doTask serializes account, password and code into a JSON body and
 * attaches device and channel headers when available. It then POSTs the body through HttpWrapper.
 * Only a reply with code 200 and a data object counts as success, and any failure ends the flow
 * without starting another task. srcFunc, the function that started this task, picks the
 * follow-up.
 */
package com.privirix.qcsdk.task;

import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册账号任务，注册成功之后执行绑定账号或密码登录任务
 */

public class TaskRegisterAccount extends QCTask {

    private final static String TAG = "TaskRegisterAccount";

    /**
     * Registration input; code is sent as a JSON number next to the credentials.
     */
    public static class TaskParams {
        public String account;
        public String password;
        public int code;
    }

    @Override
    void doTask(Object param) {
        super.doTask(param);

        if (!(param instanceof TaskParams)) {
            Log.e(TAG, "Run register_account_task task with unknown parameters");
            return;
        }

        final TaskParams taskParams = (TaskParams) param;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("account", taskParams.account);
            jsonObj.put("password", taskParams.password);
            jsonObj.put("code", taskParams.code);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String postStr = jsonObj.toString();

        // The map is created lazily by whichever header comes first. It stays null when neither
        // applies, so the request can go out with no custom headers.
        HashMap<String, String> headMap = null;
        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            headMap = new HashMap<>();
            headMap.put("X-Device-Id", devId);
        }

        String chMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(chMark)) {
            if (headMap == null) {
                headMap = new HashMap<>();
            }
            headMap.put("X-Channel-Mark", chMark);
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        String[] urls = new String[]{
                "https://sdk.gamehub.example/v3/register",
                "https://sdk.gamehub3.example/v3/register",
                "https://sdk.gamehub4.example/v3/register"};

        httpWrapper.sendHttpReq(urls, headMap, postStr, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                if (response == null) {
                    CtxUtil.showToast(R.string.qc_reg_failed);
                    return;
                }

                try {
                    JSONObject respObj = new JSONObject(response);
                    int code = respObj.getInt("code");
                    // A 200 without a data object is also a failure, and the server's message is
                    // shown.
                    if (200 != code || respObj.optJSONObject("data") == null) {
                        CtxUtil.showToast(respObj.getString("message"), true);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                onRegisterSuccess(taskParams);
            }

            @Override
            public void onError(int errCode, String errMsg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, errCode, errMsg, e);
                CtxUtil.showToast(R.string.qc_reg_failed);
            }
        });
    }

    /**
     * For the six guest and login flows listed, the new credentials go to GuestBind. Any other
     * srcFunc logs in with them as a password login. In both cases srcFunc is passed on unchanged.
     */
    private void onRegisterSuccess(TaskParams params) {
        switch (this.srcFunc) {
            case GuestBind:
            case CreateGuest:
            case QuickLogin:
            case SilentLogin:
            case PwdLogin:
            case CodeLogin:
                TaskBindAccount.TaskParams bindParams = new TaskBindAccount.TaskParams();
                bindParams.account = params.account;
                bindParams.password = params.password;
                MsgDispatcher.getInstance().doTask(getActivity(), Func.GuestBind, bindParams, srcFunc);
                break;
            default:
                // 否则，执行密码登录任务
                TaskPwdLogin.TaskParams loginParams = new TaskPwdLogin.TaskParams();
                loginParams.account = params.account;
                loginParams.password = params.password;
                loginParams.loginType = QCAccountManager.LOGIN_TYPE_PWD;
                MsgDispatcher.getInstance().doTask(getActivity(), Func.PwdLogin, loginParams, srcFunc);
                break;
        }
    }
}
