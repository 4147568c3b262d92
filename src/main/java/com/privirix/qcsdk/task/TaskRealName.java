/*
 * Submits real-name verification for the current account. If the account is already verified or is
 * not a normal account, success is reported without a request. Otherwise, name and ID number are
 * sent with a PUT that carries the authorization header, device id and channel mark. A null or
 * non-200 reply shows a dialog and reports failure when dismissed. A 200 reply dispatches
 * QueryUserInfo with the same srcFunc, so that task reloads the profile and reports the
 * FuncRealName result. Network errors report failure at once, with no retry on timeout.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRealName extends QCTask {
    private static final String TAG = "TaskRealName";

    public static class TaskParams {
        public String name;
        public String id_number;
    }

    @Override
    void doTask(Object obj) {
        super.doTask(obj);

        if (!(obj instanceof TaskParams)) {
            // Unknown parameters only raise a toast, and no callback fires.
            CtxUtil.showToast("Run real_name_task with unknown parameters");
            return;
        }

        final TaskParams params = (TaskParams)obj;

        QCAccountDesc accountDesc = QCAccountDesc.getCurrAcct();
        // An already verified account reports success without contacting the server.
        if (accountDesc.isRealName()) {
            CtxUtil.showToast(R.string.qc_err_hint_real_name_already);
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultSuccess, "{}");
            return;
        }

        // Guests and any other non-normal type need no verification and are also reported as
        // success.
        if (accountDesc.getAcctType() != QCAccountManager.ACCT_TYPE_NORMAL) {
            CtxUtil.showToast(R.string.qc_err_hint_real_name_no_need);
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultSuccess, "{}");
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", accountDesc.getAuthString());
        String sdid = DeviceInfo.getInstance().getDevId();
        if (sdid != null) {
            headers.put("X-Device-Id", sdid);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        String body;
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("real_name", params.name);
            jsonParam.put("card_no", params.id_number);
            body = jsonParam.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            CtxUtil.showToast(R.string.qc_err_hint_input_real_name_info);
            return;
        }

        String[] urls = new String[] {"https://sdk-primary.example/v3/account",
                "https://sdk-backup1.example/v3/account", "https://sdk-backup2.example/v3/account"};
        HttpWrapper httpWrapper = new HttpWrapper();
        httpWrapper.sendHttpReq(urls, headers, body, HttpUtil.Method.PUT, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String result) {
                final Activity activity = getActivity();
                // This hint is used only for the null-body dialog.
                final String nullHint = activity.getString(R.string.qc_err_hint_real_name_failed);
                if (result == null) {
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            QCAlertDialog.create(activity, activity.getString(R.string.qc_title_real_name), nullHint)
                                    .setPositiveBtn(null, new Runnable() {
                                        @Override
                                        public void run() {
                                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultFailed, "{}");
                                        }
                                    }).show();
                        }
                    });

                    return;
                }

                try {
                    JSONObject respObj = new JSONObject(result);
                    // Declared final so the dialog's button runnable can check for a 401.
                    final int code = respObj.getInt("code");
                    if (200 != code) {
                        final String respMsg = respObj.getString("message");
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                QCAlertDialog.create(getActivity(), activity.getString(R.string.qc_title_real_name), respMsg)
                                        .setPositiveBtn(null, new Runnable() {
                                            @Override
                                            public void run() {
                                                // The failure is reported before the logout, the
                                                // reverse order from TaskQueryUserInfo.
                                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultFailed, "{}");
                                                if (401 == code) {
                                                    QCAccountManager.getInstance().logout(activity, null);
                                                }
                                            }
                                        }).show();
                            }
                        });

                        // Only a 200 reply gets past this block to the QueryUserInfo dispatch
                        // below.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing "code" or "message" shows the parser's message as a toast and
                    // reports failure.
                    CtxUtil.showToast(e.getLocalizedMessage());
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultFailed, "{}");
                    return;
                }

                //成功后需要刷新个人信息
                MsgDispatcher.getInstance().doTask(activity, Func.QueryUserInfo, QCAccountDesc.getCurrAcct(), srcFunc);
            }

            @Override
            public void onError(int statusCode, String response, Exception ex) {
                // Every transport error, timeouts included, reports failure immediately instead of
                // rerunning the task.
                QCSdkToolkit.printHttpError(TAG, statusCode, response, ex);
                CtxUtil.showToast(R.string.qc_err_hint_real_name_failed);
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultFailed, "{}");
            }
        });
    }
}
