/*
 * Starts WeChat Pay for a game order. pay posts the order to a pre-charge service through
 * HttpWrapper, turns the reply's data into a PayReq and hands it to the WeChat app via IWXAPI.
 * Failures before the handoff reach the caller right away as the string {"status":"0"}. After a
 * handoff the outcome comes back later through onPayResult, which forwards the raw response to the
 * callback that pay saved in mCallback. One lazily created instance holds the IWXAPI registered
 * with the manifest app ID.
 */
package com.privirix.qcsdk.plugin.wechat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatDelegate {
    private static final String TAG = "WechatDelegate";

    /**
     * Created on the first getInstance call and then reused through the static field.
     */
    private static WechatDelegate _instance = null;
    private IWXAPI mApi = null;
    /**
     * Callback of the latest pay call that passed the install check; onPayResult delivers to it,
     * and nothing here clears it.
     */
    private AsyncCallback<String> mCallback;

    public static WechatDelegate getInstance() {
        if (null == _instance) {
            _instance = new WechatDelegate();
        }
        return _instance;
    }

    /**
     * Reads the app ID from the manifest entry WechatAppID, creates the IWXAPI with signature
     * checking on (the third argument) and registers the ID; a failed registration is only logged.
     */
    private WechatDelegate() {
        Context ctx = CtxUtil.getAppContext();
        String appID = QCSdkToolkit.getManifestData("WechatAppID");
        mApi = WXAPIFactory.createWXAPI(ctx, appID, true);
        boolean registerResult = mApi.registerApp(appID);
        Log.d(TAG, "Wechat sdk init result : " + registerResult + ", appID =" + appID);
    }

    /**
     * jsonParams must hold productId, gameOrderId, productDesc and price as strings; notifyUrl,
     * extra, serverId and currency are optional. callback may be null, and every delivery below
     * checks it.
     */
    public void pay(JSONObject jsonParams, final AsyncCallback<String> callback) {
        Log.d(TAG, "pay jsonParams = " + jsonParams.toString());
        // Without WeChat installed, a message is shown and the callback gets a failure; mCallback
        // keeps its old value.
        if (!this.mApi.isWXAppInstalled()) {
            QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_wechat_not_install));
            if (callback != null) {
                callback.execute("{\"status\":\"0\"}");
            }
            return;
        }

        // Saved before the request so that onPayResult can reach this caller once WeChat replies.
        mCallback = callback;
        HashMap<String, String> headers = new HashMap<String, String>();
        // Authorization is always sent; the device ID and channel mark headers are added only when
        // those values are available.
        headers.put("Authorization", QCAccountDesc.getCurrAcct().getAuthString());
        String devID = DeviceInfo.getInstance().getDevId();
        if (devID != null) {
            headers.put("X-Device-Id", devID);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        // The body maps productId to sku_id, gameOrderId to trade_no and productDesc to sku_desc,
        // with notify_url defaulting to empty. For example
        // {"productId":"p1","gameOrderId":"o9","productDesc":"d","price":"6"} becomes
        // {"sku_id":"p1","trade_no":"o9","sku_desc":"d","price":"6","notify_url":""}.
        String postContent = "";
        try {
            JSONObject jsonPostParam = new JSONObject();
            jsonPostParam.put("sku_id", jsonParams.getString("productId"));
            jsonPostParam.put("trade_no", jsonParams.getString("gameOrderId"));
            jsonPostParam.put("sku_desc", jsonParams.getString("productDesc"));
            jsonPostParam.put("price", jsonParams.getString("price"));
            jsonPostParam.put("notify_url", jsonParams.optString("notifyUrl",""));
            if (jsonParams.has("extra")) {
                jsonPostParam.put("extra", jsonParams.getString("extra"));
            }
            if (jsonParams.has("serverId")) {
                jsonPostParam.put("server_id", jsonParams.getString("serverId"));
            }
            if (jsonParams.has("currency")) {
                jsonPostParam.put("currency", jsonParams.getString("currency"));
            }
            postContent = jsonPostParam.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));
            return;
        }

        // The same headers and body go to HttpWrapper along with three endpoint URLs; how they are
        // tried is decided inside HttpWrapper.
        new HttpWrapper().sendHttpReq(new String[]{
                        "https://sdk.payhost.example/v3/pay/precharge/wechat",
                        "https://sdk.payhost3.example/v3/pay/precharge/wechat",
                        "https://sdk.payhost4.example/v3/pay/precharge/wechat"},
                headers, postContent, HttpUtil.Method.POST, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String resp) {
                        try {
                            if (resp == null) {
                                QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));
                                if (callback != null) {
                                    JSONObject failedStatus = new JSONObject();
                                    failedStatus.put("status", "0");
                                    callback.execute(failedStatus.toString());
                                }
                                return;
                            }
                            JSONObject jsonObject = new JSONObject(resp);
                            int code = jsonObject.getInt("code");
                            // Any code other than 200 is a refusal, and the reply's message goes
                            // to the user before the failure status is sent.
                            if (200 != code) {
                                final String title = jsonObject.optString("title");
                                final String button = jsonObject.optString("button");
                                final String respMessage = jsonObject.getString("message");
                                // With both title and button present, the failure shows a dialog
                                // and callback gets the failure status only when the button is
                                // tapped. Otherwise the message is toasted and the failure is sent
                                // at once.
                                if (!TextUtils.isEmpty(title) &&
                                        !TextUtils.isEmpty(button)) {
                                    CtxUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            QCAlertDialog.create(MsgDispatcher.getInstance().getGameActivity(), title, respMessage)
                                                    .setPositiveBtn(button, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                if (callback != null) {
                                                                    JSONObject failedStatus = new JSONObject();
                                                                    failedStatus.put("status", "0");
                                                                    callback.execute(failedStatus.toString());
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).show();
                                        }
                                    });
                                } else {
                                    CtxUtil.showToast(jsonObject.getString("message"));
                                    if (callback != null) {
                                        JSONObject failedStatus = new JSONObject();
                                        failedStatus.put("status", "0");
                                        callback.execute(failedStatus.toString());
                                    }
                                }
                                return;
                            }

                            // Each PayReq field must be present as a string in data; a missing one
                            // lands in the catch below and is reported as a failure.
                            JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                            PayReq req = new PayReq();
                            req.appId = jsonObjectData.getString("appid");
                            req.partnerId = jsonObjectData.getString("partnerid");
                            req.prepayId = jsonObjectData.getString("prepayid");
                            req.nonceStr = jsonObjectData.getString("noncestr");
                            req.timeStamp = jsonObjectData.getString("timestamp");
                            req.packageValue = jsonObjectData.getString("package");
                            req.sign = jsonObjectData.getString("sign");

                            // No callback runs here whatever ret is; the payment outcome arrives
                            // later through onPayResult.
                            boolean ret = mApi.sendReq(req);
                            Log.d(TAG, "Wechat sendReq ret :" + ret);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                if (callback != null) {
                                    JSONObject failedStatus = new JSONObject();
                                    failedStatus.put("status", "0");
                                    callback.execute(failedStatus.toString());
                                }
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String msg, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, code, msg, e);
                        QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));
                        try {
                            if (callback != null) {
                                JSONObject failedStatus = new JSONObject();
                                failedStatus.put("status", "0");
                                callback.execute(failedStatus.toString());
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Forwards response unchanged to the callback saved by the latest pay that passed the install
     * check; with none saved it does nothing.
     */
    public void onPayResult(String response) {
        if (mCallback != null) {
            mCallback.execute(response);
        }
    }

}
