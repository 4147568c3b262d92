/*
 * Starts an Alipay payment for the current account: pay sends a pre-charge request built from the
 * game's order fields, then runs the Alipay SDK on a worker thread with the order string the
 * server returns. The SDK result comes back through one Handler, which shows a localized message
 * and reports a JSON status to the callback that pay stored. The single instance holds that
 * Handler and the latest callback, so every pay call shares them. Each path reports a "status"
 * field: "1" for paid, "2" for cancelled, "0" for anything else. Malformed input fields are the
 * exception: they end pay with a message and no callback.
 */
package com.privirix.qcsdk.plugin.alipay;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayDelegate {

    private static final String TAG = "AlipayDelegate";
    /**
     * Created on the first getInstance call and reused after that, so every caller shares one
     * mCallback and one mHandler.
     */
    private static AlipayDelegate _instance;

    /**
     * These are compared as strings with the "resultStatus" value from payV2. Only RESULT_OK and
     * RESULT_CANCEL get their own status. RESULT_CONFIRM and RESULT_BUSY only choose which message
     * is shown before status "0" is reported.
     */
    private final String RESULT_OK = "9000";
    private final String RESULT_CONFIRM = "8000";
    private final String RESULT_CANCEL = "6001";
    private final String RESULT_BUSY = "4000";

    /**
     * Set by each pay call and read only by the Handler when the SDK result arrives. A second pay
     * call before the first result comes back replaces it, so that result goes to the newer
     * callback.
     */
    private AsyncCallback<String> mCallback;
    private Handler mHandler;

    private AlipayDelegate() {
        // Handler(Callback) binds to the Looper of the thread that runs this constructor, so
        // payment results are handled on the thread that first called getInstance.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // The payload is the two-element array posted by the pay thread: the SDK
                    // result map, then the SKU. Any other length is dropped and no callback runs.
                    Object[] payload = (Object[])msg.obj;
                    if (payload.length != 2)
                        return false;
                    Map<String, String> resultMap = (Map<String, String>)payload[0];
                    String resultStatus = resultMap.get("resultStatus");
                    JSONObject result = new JSONObject();
                    // For example, a resultStatus of "6001" shows the cancel message and reports
                    // {"status":"2"}. A resultStatus of "8000" shows the confirm message but still
                    // reports {"status":"0"}.
                    if (TextUtils.equals(resultStatus, RESULT_OK)) {
                        QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_pay_ok));
                        result.put("status", "1");
                    } else {
                        if (TextUtils.equals(resultStatus, RESULT_CANCEL)) {
                            QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_pay_cancel));
                            result.put("status", "2");
                        } else {
                            if (TextUtils.equals(resultStatus, RESULT_CONFIRM))
                                QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_pay_confirm));
                            else if (TextUtils.equals(resultStatus, RESULT_BUSY)) {
                                QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_sys_busy));
                            } else {
                                // Unrecognized codes, including a missing resultStatus (which
                                // appears as "null"), show the raw value in parentheses after the
                                // failure text.
                                QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_pay_fail) + "(" + resultStatus + ")");
                            }
                            result.put("status", "0");
                        }
                    }
                    if (mCallback != null) {
                        mCallback.execute(result.toString());
                    }
                } catch (Exception ex) {
                    // A cast failure or a JSON error lands here, and then the callback is not
                    // invoked for this result.
                    ex.printStackTrace();
                }
                return false;
            }
        });
    }

    public static AlipayDelegate getInstance() {
        if (_instance == null)
            _instance = new AlipayDelegate();
        return _instance;
    }

    /**
     * The callback can run from several places: here in onSuccess, in onError, in a dialog button,
     * or later in the Handler once the SDK finishes. Each path invokes it at most once.
     */
    public void pay(JSONObject params, final AsyncCallback<String> callback) {
        Log.d(TAG, "pay params = " + params.toString());
        if (mHandler == null) {
            Log.w(TAG, "mHandler is null.");
            return;
        }
        mCallback = callback;

        HashMap<String, String> headers = new HashMap<>();
        // The Authorization header comes from the current account. The device and channel headers
        // are added only when those values are present.
        headers.put("Authorization", QCAccountDesc.getCurrAcct().getAuthString());
        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null)
            headers.put("X-Device-Id", devId);
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark))
            headers.put("X-Channel-Mark", channelMark);

        String body;
        final String sku;
        try {
            JSONObject jsObj = new JSONObject();
            // productId, gameOrderId, productDesc and price are required, and getString throws if
            // any is missing. In that case pay shows the pre-order failure message and returns
            // without invoking the callback.
            sku = params.getString("productId");
            jsObj.put("sku_id", sku);
            jsObj.put("trade_no", params.getString("gameOrderId"));
            jsObj.put("sku_desc", params.getString("productDesc"));
            jsObj.put("price", params.getString("price"));
            // notifyUrl defaults to an empty string. alipay_method, extra, serverId and currency
            // are copied only when the caller supplies them, with the keys renamed to the server's
            // snake_case form.
            jsObj.put("notify_url", params.optString("notifyUrl", ""));

            String method = params.optString("alipay_method");
            if (!TextUtils.isEmpty(method))
                jsObj.put("alipay_method", method);

            if (params.has("extra"))
                jsObj.put("extra", params.getString("extra"));
            if (params.has("serverId"))
                jsObj.put("server_id", params.getString("serverId"));
            if (params.has("currency"))
                jsObj.put("currency", params.getString("currency"));
            body = jsObj.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));
            return;
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        // All three pre-charge endpoints are passed to HttpWrapper in one call. The choice of
        // which to try is made there.
        final String[] urls = new String[]{
                "https://sdk.studio.example/v3/pay/precharge/alipay",
                "https://sdk3.studio.example/v3/pay/precharge/alipay",
                "https://sdk4.studio.example/v3/pay/precharge/alipay"
        };
        httpWrapper.sendHttpReq(urls, headers, body, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String resBody) {
                try {
                    // A null body is treated as a failed pre-order: a toast is shown and status
                    // "0" is reported at once.
                    if (resBody == null) {
                        CtxUtil.showToast(R.string.qc_errcode_preorder_fail);
                        if (callback != null) {
                            JSONObject jsObj = new JSONObject();
                            jsObj.put("status", "0");
                            callback.execute(jsObj.toString());
                        }
                        return;
                    }

                    JSONObject jsObjRes = new JSONObject(resBody);
                    final int code = jsObjRes.getInt("code");
                    // Any code other than 200 is a server-side refusal. "message" is required, so
                    // if it is missing the JSONException handler below reports status "0".
                    if (200 != code) {
                        final String title = jsObjRes.optString("title");
                        final String button = jsObjRes.optString("button");
                        final String respMessage = jsObjRes.getString("message");
                        // The server can ask for a dialog by sending both title and button. In
                        // that case the callback is not invoked until the user taps the button.
                        // Otherwise the message is shown as a toast and status "0" is reported
                        // immediately.
                        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(button)) {
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    QCAlertDialog dlg = QCAlertDialog.create(MsgDispatcher.getInstance().getGameActivity(), title, respMessage);
                                    dlg.setPositiveBtn(button, new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (callback != null) {
                                                    JSONObject jsObj = new JSONObject();
                                                    jsObj.put("status", "0");
                                                    callback.execute(jsObj.toString());
                                                }
                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }).show();
                                }
                            });
                        } else {
                            CtxUtil.showToast(jsObjRes.getString("message"));
                            if (callback != null) {
                                JSONObject jsObj = new JSONObject();
                                jsObj.put("status", "0");
                                callback.execute(jsObj.toString());
                            }
                        }
                        return;
                    }

                    // data.order is passed unchanged to payV2. A missing data or order field
                    // throws and is reported as status "0".
                    JSONObject jsObjData = jsObjRes.getJSONObject("data");
                    final String orderInfo = jsObjData.getString("order");
                    // payV2 blocks until the Alipay flow finishes, so it runs on a new thread. Its
                    // result map, together with the SKU, is then posted to mHandler, which reports
                    // the outcome.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(MsgDispatcher.getInstance().getActivity());
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Log.d(TAG, "pay result = " + result.toString());
                            Message msg = new Message();
                            msg.obj = new Object[]{result, sku};
                            mHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.execute("{\"status\":\"0\"}");
                    }
                }
            }

            @Override
            public void onError(int code, String message, Exception exception) {
                QCSdkToolkit.printHttpError(TAG, code, message, exception);
                QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));
                try {
                    if (callback != null) {
                        JSONObject jsObj = new JSONObject();
                        jsObj.put("status", "0");
                        callback.execute(jsObj.toString());
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true only when the package manager finds the Alipay app's package.
     * NameNotFoundException leaves the result false.
     */
    public boolean isAlipayInstalled(Activity activity) {
        boolean hasInstalled = false;
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.eg.android.AlipayGphone", 0);
            hasInstalled = info != null;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return hasInstalled;
    }
}
