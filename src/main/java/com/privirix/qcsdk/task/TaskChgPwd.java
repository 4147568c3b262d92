/*
 * Changes an account's password, checked by a verification code, through a PUT to the account
 * endpoint, then either continues into binding or asks the user to log out. doTask builds the JSON
 * body and the optional headers. The HTTP callback checks the reply code and calls
 * onChangePasswordSuccess, which branches on srcFunc. Errors only show toasts or write logs; this
 * task sends no result callback to QCPlatformEx.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskChgPwd extends QCTask {
    private static final String TAG = "TaskChgPwd";

    public static class TaskParams {
        public String account;
        public String password;
        /**
         * Verification code sent together with the new password.
         */
        public int code;
    }

    @Override
    void doTask(Object params) {
        super.doTask(params);

        if (!(params instanceof TaskParams)) {
            Log.e(TAG, "Run chg_pwd task with unknown parameters");
            return;
        }

        final TaskParams taskParams = (TaskParams)params;
        String content;
        try {
            JSONObject json = new JSONObject();
            json.put("account", taskParams.account);
            json.put("password", taskParams.password);
            json.put("code", taskParams.code);
            content = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        // headers stays null when neither the dispatch id nor the channel mark is available, so
        // the request goes out with no extra headers.
        HashMap<String, String> headers = null;
        String did = QCSdkToolkit.getDispatchId();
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
        httpWrapper.sendHttpReq(new String[]{"https://sdk.gameservice.example/v3/account",
                        "https://sdk.gameservice3.example/v3/account",
                        "https://sdk.gameservice4.example/v3/account"}, headers, content, HttpUtil.Method.PUT,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        Activity activity = getActivity();
                        // activity must be non-null here, because its string resource is read
                        // directly.
                        String failMsg = activity.getString(R.string.qc_change_password_failed);
                        if (null == response) {
                            CtxUtil.showToast(failMsg);
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            int code = json.getInt("code");
                            // A non-200 code shows the server's message and stops; only 200
                            // reaches the success step.
                            if (200 != code) {
                                CtxUtil.showToast(json.getString("message"));
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CtxUtil.showToast(failMsg);
                            return;
                        }

                        onChangePasswordSuccess(taskParams, activity);
                    }

                    @Override
                    public void onError(int code, String errMsg, Exception ex) {
                        QCSdkToolkit.printHttpError(TAG, code, errMsg, ex);
                    }
                });
    }

    private void onChangePasswordSuccess(final TaskParams params, final Activity activity) {
        // Flows that started from a login or guest creation continue by binding the guest to this
        // account and new password through GuestBind, keeping the same srcFunc.
        switch (srcFunc) {
            case SilentLogin:
            case CreateGuest:
            case GuestBind:
            case QuickLogin:
            case PwdLogin:
            case CodeLogin: {
                TaskBindAccount.TaskParams bindParams = new TaskBindAccount.TaskParams();
                bindParams.account = params.account;
                bindParams.password = params.password;
                MsgDispatcher.getInstance().doTask(getActivity(), Func.GuestBind, bindParams, srcFunc);
                break;
            }
            default: {
                // Any other source shows a dialog on the UI thread; confirming it logs out and,
                // once logout reports back, finishes all activities.
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        QCAlertDialog.create(activity, activity.getString(R.string.qc_title_chg_pwd),
                                activity.getString(R.string.qc_desc_chg_pwd_success_and_logout))
                                .setPositiveBtn(activity.getString(R.string.qc_btn_confirm), new Runnable() {
                                    @Override
                                    public void run() {
                                        QCAccountManager.getInstance().logout(activity, new AsyncCallback<JSONObject>() {
                                            @Override
                                            public void execute(JSONObject result) {
                                                ActivityUtil.finishAllActivities();
                                            }
                                        });
                                    }
                                })
                                .show();
                    }
                });
                break;
            }
        }
    }
}
