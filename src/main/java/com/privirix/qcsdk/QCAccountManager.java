/*
 * Coordinates the SDK's account session and purchase flow. It picks a login route, reports login,
 * logout and purchase results through QCPlatformEx callbacks, requests SMS codes, and keeps an
 * in-memory list of cached account and password pairs. login first tries silentLogin, which reuses
 * an already active account or replays the type stored under "last_login_type". Only when that
 * returns false does login choose between automatic guest login and a login screen. The stored
 * "last_login_type" value is shared state: logout and clearLogin set it to LOGIN_TYPE_LOGOUT,
 * which makes silentLogin return false and blocks the automatic guest login. Purchases take two
 * steps: checkPayment asks the server for payment config and opens PayActivity, and pay then hands
 * the chosen channel to its delegate and turns the returned status text into a result code.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.PayActivity;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.plugin.alipay.AlipayDelegate;
import com.privirix.qcsdk.plugin.jiyan.JiYanDelegate;
import com.privirix.qcsdk.plugin.wechat.WechatDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class QCAccountManager {

    /**
     * These values are stored as strings under "last_login_type" and compared with
     * QCAccountDesc.getLoginType. silentLogin replays only PWD, GUEST, CODE and QUICK, so NONE,
     * LAST and LOGOUT make it return false. LOGOUT also turns off the automatic guest login in
     * login.
     */
    public static final int LOGIN_TYPE_NONE = 0;
    public static final int LOGIN_TYPE_PWD = 1;
    public static final int LOGIN_TYPE_GUEST = 2;
    public static final int LOGIN_TYPE_CODE = 3;
    public static final int LOGIN_TYPE_QUICK = 4;
    public static final int LOGIN_TYPE_LAST = 5;
    public static final int LOGIN_TYPE_LOGOUT = 6;

    public static final int ACCT_TYPE_NONE = 0;
    public static final int ACCT_TYPE_NORMAL = 1;
    public static final int ACCT_TYPE_GUEST = 2;

    private static final String TAG = "QCAccountManager";
    /**
     * The instance is created eagerly when the class loads, so getInstance needs no locking and
     * always returns this one object.
     */
    private static QCAccountManager _instance = new QCAccountManager();

    public static QCAccountManager getInstance() {
        return _instance;
    }
    /**
     * This is an inner, non-static class, so each instance holds a reference to the manager.
     * Equality compares both account and password, so the same account with a new password counts
     * as a different entry.
     */
    public class CacheAccount {
        public String account;
        public String password;

        CacheAccount(String acct, String pwd) {
            this.account = acct;
            this.password = pwd;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (o instanceof CacheAccount) {
                CacheAccount that = (CacheAccount) o;
                return this.account.equals(that.account) && this.password.equals(that.password);
            } else {
                return false;
            }
        }
    }

    /**
     * The list is ordered oldest first, because cacheLoginAccount moves a reused pair to the end.
     * loadCacheAccountList replaces the whole list object rather than clearing it.
     */
    private List<CacheAccount> mCacheAccountList = new ArrayList<>();

    /**
     * The order of steps matters here. If silentLogin finishes the login itself and returns true,
     * nothing else in this method runs.
     */
    void login(Activity activity) {
        if (silentLogin(activity)) {
            return;
        }

        // The stored type is read again only to learn whether the user logged out on purpose. A
        // value of LOGIN_TYPE_LOGOUT (6) turns off the automatic guest login below.
        boolean manualLogout = false;
        String strLoginType = PersistentUtil.getInstance().getPersistentValue("last_login_type");
        Log.d(TAG, "silentLogin: loginType=" + strLoginType);
        if (strLoginType != null) {
            try {
                manualLogout = (LOGIN_TYPE_LOGOUT == Integer.parseInt(strLoginType));
                if (manualLogout) {
                    Log.d(TAG, "login: manualLogout");
                }
            } catch (NumberFormatException ex) {
                // A non-numeric stored value is reset to LOGIN_TYPE_NONE so later reads parse
                // cleanly. In that case manualLogout stays false.
                PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(LOGIN_TYPE_NONE));
            }
        }

        // Guest login runs automatically only when three things hold: game settings give guest
        // mode 2, the server allows guests, and the user did not log out manually. For example,
        // after logout the stored type is "6", so the login screens are shown even when both flags
        // are set.
        if (QCConfigManager.getGameSettingsInst().getGuestMode() == 2 &&
                QCConfigManager.getInstance().getServerConfigs().getAllowGuest() && !manualLogout) {
            guestLogin(activity);
        } else {
            // If HomeActivity reports at most one item, NormalLoginActivity opens directly with
            // "serviceEnabled" set to true. Otherwise HomeActivity is started.
            if(HomeActivity.getItemCount() <= 1){
                Intent intent = new Intent(activity, NormalLoginActivity.class);
                intent.putExtra("serviceEnabled",true);
                ActivityUtil.startBaseActivity(activity, intent, 0);
            }else {
                Intent homeIntent = new Intent(activity, HomeActivity.class);
                ActivityUtil.startBaseActivity(activity, homeIntent, 0);
            }

        }
    }

    /**
     * The four login methods below share one pattern. If the current account already holds this
     * login type and its JWT has not expired, success is reported at once with no network call.
     * Otherwise the request goes to the matching delegate.
     */
    public void guestLogin(final Activity activity) {
        QCAccountDesc acct = QCAccountDesc.getCurrAcct();

        if (acct.getLoginType() == LOGIN_TYPE_GUEST && !acct.isJwtExpired()) {
            loginCallback(SDKPubConst.ResultSuccess, acct);
        } else {
            QCLoginDelegate.guestLogin(activity);
        }
    }

    /**
     * This uses the same reuse rule as guestLogin, but for LOGIN_TYPE_QUICK, and JiYanDelegate
     * performs a fresh login.
     */
    public void quickLogin(Activity activity) {
        QCAccountDesc acct = QCAccountDesc.getCurrAcct();

        if (acct.getLoginType() == LOGIN_TYPE_QUICK && !acct.isJwtExpired()) {
            loginCallback(SDKPubConst.ResultSuccess, acct);
        } else {
            JiYanDelegate.login(activity);
        }
    }

    /**
     * The account and password passed in are ignored when a valid password session already exists.
     */
    public void pwdLogin(Activity activity, String account, String password) {
        QCAccountDesc acct = QCAccountDesc.getCurrAcct();

        if (acct.getLoginType() == LOGIN_TYPE_PWD && !acct.isJwtExpired()) {
            loginCallback(SDKPubConst.ResultSuccess, acct);
        } else {
            QCLoginDelegate.pwdLogin(activity, account, password);
        }
    }

    /**
     * As with pwdLogin, the account and code are used only when a fresh login is needed.
     */
    public void codeLogin(Activity activity, String account, String code) {
        QCAccountDesc acct = QCAccountDesc.getCurrAcct();

        if (acct.getLoginType() == LOGIN_TYPE_CODE && !acct.isJwtExpired()) {
            loginCallback(SDKPubConst.ResultSuccess, acct);
        } else {
            QCLoginDelegate.codeLogin(activity, account, code);
        }
    }

    /**
     * Returns true only when the login is handled without user input. That happens when a session
     * is already active or when the stored type is one that QCLoginDelegate can replay. The result
     * decides whether login goes on to the UI.
     */
    private boolean silentLogin(Activity activity) {
        // Any current login type other than NONE is reported as success straight away.
        if (QCAccountDesc.getCurrAcct().getLoginType() != LOGIN_TYPE_NONE) {
            loginCallback(SDKPubConst.ResultSuccess, QCAccountDesc.getCurrAcct());
            return true;
        }

        String strLoginType = PersistentUtil.getInstance().getPersistentValue("last_login_type");
        Log.d(TAG, "silentLogin: loginType=" + strLoginType);
        // A null stored value means there is nothing to replay.
        if (strLoginType == null) {
            return false;
        }

        int loginType;
        try {
            loginType = Integer.parseInt(strLoginType);
        } catch (NumberFormatException e) {
            // A corrupt stored value is reset to NONE so the same parse failure does not repeat,
            // and the caller falls back to the UI.
            e.printStackTrace();
            PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(QCAccountManager.LOGIN_TYPE_NONE));
            return false;
        }

        // Only the four replayable types get past this check. For example, a stored "5"
        // (LOGIN_TYPE_LAST, set by loadOldData) or "6" (after logout) returns false here.
        if (loginType != LOGIN_TYPE_PWD &&
        loginType != LOGIN_TYPE_GUEST &&
        loginType != LOGIN_TYPE_CODE &&
        loginType != LOGIN_TYPE_QUICK ) {
            return false;
        }

        // The delegate's own result is returned, so a failed replay also sends login on to the
        // guest or screen branch.
        return QCLoginDelegate.silentLogin(activity, loginType);
    }

    /**
     * All login results are reported here. A null account sends "{}" with the given code
     * unchanged. On success, the cached account list is reloaded before the callback, so the list
     * holds the stored entries by the time the caller is notified.
     */
    public void loginCallback(int res, QCAccountDesc acct) {
        if (acct == null) {
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, res, "{}");
            return;
        }

        if (res == SDKPubConst.ResultSuccess) {
            loadCacheAccountList(CtxUtil.getAppContext());
        }
        JSONObject info = acct.toJson();
        // If the account cannot be turned into JSON, the result becomes ResultFailed with "{}",
        // even when res was success.
        if (info != null) {
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, res, info.toString());
        } else {
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
        }
    }

    /**
     * QYModule logs out first, and then QCLoginDelegate logs out the current account
     * asynchronously. All local cleanup happens in the delegate's callback, whatever its result.
     */
    public void logout(final Activity activity, final AsyncCallback<JSONObject> cb) {
        QYModule.getInstance().logout();
        QCLoginDelegate.logout(QCAccountDesc.getCurrAcct(), new AsyncCallback<Integer>() {
            @Override
            public void execute(Integer res) {
                if (cb != null) {
                    // The caller gets an empty JSON object on success and null on any other
                    // result. This happens before the local state is reset.
                    cb.execute(res == SDKPubConst.ResultSuccess ? new JSONObject() : null);
                }

                // Local state is cleared even if the server logout failed. After that, every
                // activity is closed and the guest notification is removed.
                QCAccountDesc.getCurrAcct().reset();
                ActivityUtil.finishAllActivities();
                removeGuestNotification(activity);
                // Storing LOGIN_TYPE_LOGOUT is what stops the next login from replaying a session
                // or logging in a guest automatically.
                PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(QCAccountManager.LOGIN_TYPE_LOGOUT));
                // The platform receives the delegate's actual result code, unlike silentLogout,
                // which always reports success.
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogout, res, "{}");
            }
        });
    }

    /**
     * This does the same local cleanup as logout, but with no server call. "last_login_type" is
     * left as it is, so the next login may silently replay the stored type.
     */
    public void silentLogout(final Activity activity) {
        QYModule.getInstance().logout();
        QCAccountDesc.getCurrAcct().reset();
        ActivityUtil.finishAllActivities();
        removeGuestNotification(activity);
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogout, SDKPubConst.ResultSuccess, "{}");
    }

    /**
     * Resets the session and marks a manual logout. It does not close activities, remove the
     * notification or send any callback.
     */
    public void clearLogin () {
        QYModule.getInstance().logout();
        QCAccountDesc.getCurrAcct().reset();
        PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(QCAccountManager.LOGIN_TYPE_LOGOUT));
    }

    /**
     * Asks the server to send an SMS code, with the account sent as "mobile" and the purpose as
     * "channel". The callback gets the response's "data" object. It gets null instead if the body
     * cannot be built, the HTTP call fails, or the reply code is not 200.
     */
    public void requestSecurityCode(String account, String purpose, final AsyncCallback<JSONObject> callback) {
        String postBodyStr;
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("mobile", account);
            postBody.put("channel", purpose);
            postBodyStr = postBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.execute(null);
            }
            return;
        }

        // The channel mark header is sent only when a mark is available. Otherwise customHeaders
        // stays null and no custom headers are passed.
        String channel =  QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        HashMap<String, String> customHeaders = null;
        if (!TextUtils.isEmpty(channel)) {
            customHeaders = new HashMap<>();
            customHeaders.put("X-Channel-Mark", channel);
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        // Three hosts for the same path are passed together to HttpWrapper.
        String[] urls = { "https://sdk.example/v3/send/sms", "https://sdk-b.example/v3/send/sms", "https://sdk-c.example/v3/send/sms" };
        httpWrapper.sendHttpReq(urls, customHeaders, postBodyStr, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String respMsg) {
                if (callback != null) {
                    // processRespMsg shows its own toast on failure. It uses qc_sms_failed only
                    // when the body is null.
                    callback.execute(processRespMsg(respMsg, R.string.qc_sms_failed));
                }
            }

            @Override
            public void onError(int errCode, String errMsg, Exception e) {

                QCSdkToolkit.printHttpError(TAG, errCode, errMsg, e);
                // Transport errors always show the SMS failure text, whatever the error code.
                QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_sms_failed));
                if (callback != null) {
                    callback.execute(null);
                }
            }
        });
    }

    /**
     * Unwraps the server's reply. Code 200 gives the "data" object, or null if that is absent or
     * not an object. Any other code toasts the server's "message" and gives null. defErrTipResId
     * is shown only for a null body, and passing 0 suppresses that toast.
     */
    private JSONObject processRespMsg(String respMsg, int defErrTipResId) {
        if (respMsg == null) {
            if (defErrTipResId != 0) {//默认Toast提示
                CtxUtil.showToast(defErrTipResId);
            }
            return null;
        }

        try {
            JSONObject respObj = new JSONObject(respMsg);
            int respCode = respObj.getInt("code");
            if (200 != respCode) {
                String message = respObj.getString("message");
                CtxUtil.showToast(message);
                // A 401 reply also logs the user out through QCPlatform, after the message has
                // been shown.
                if(401 == respCode){
                    QCPlatform.getInstance().logout();
                }
                return null;
            } else {
                return respObj.optJSONObject("data");
            }
        } catch (JSONException e) {
            // Unparseable JSON returns null with no toast. So does a body missing "code", or
            // missing "message" when the code is not 200.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reports payment failure as code -2 with status "0" and an empty channel. Without a productId
     * (or with params that are not JSON) the failure is sent as "{}".
     */
    private void onPayCheckFailed(String jsonParams) {
        try {
            JSONObject json = new JSONObject(jsonParams);

            JSONObject check = new JSONObject();
            check.put("status", "0");
            check.put("channel", "");
            check.put("extra", json.optString("extra", ""));
            check.put("productId", json.getString("productId"));

            QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, SDKPubConst.ResultFailed, check.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, SDKPubConst.ResultFailed, "{}");
        }
    }

    // 下单之后，调起支付界面之前的检查
    public void checkPayment(final Activity activity, final String jsonParams) {
        // On a 200 reply, PayActivity is started with the original params plus three hints. A
        // non-200 reply reports failure only after its dialog is confirmed. Parse errors and
        // non-timeout HTTP errors report failure through onPayCheckFailed.
        QCAccountDesc acct = QCAccountDesc.getCurrAcct();
        HashMap<String, String> customHeaders = new HashMap<>();
        // The current account's auth string is sent as Authorization. The device id header is
        // added only when one is available.
        customHeaders.put("Authorization", acct.getAuthString());
        String did = DeviceInfo.getInstance().getDevId();
        if (did != null) {
            customHeaders.put("X-Device-Id", did);
        }
        String channel =  QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channel)) {
            customHeaders.put("X-Channel-Mark", channel);
        }

        // priceCents stays 0 only if parsing fails, and in that case the method returns before any
        // request is sent.
        int priceCents = 0;
        String[] urls = {"https://sdk.example/v3/pay/config", "https://sdk-b.example/v3/pay/config" , "https://sdk-c.example/v3/pay/config"};

        try {
            JSONObject json = new JSONObject(jsonParams);
            // The price is scaled by 100 and rounded to the nearest cent, so "19.99" becomes 1999.
            // The same query is appended to every alternative URL.
            priceCents = (int) Math.round(Double.parseDouble(json.getString("price")) * 100);
            // The URLs array is changed in place, but it is local to this call, so a retry builds
            // fresh URLs without doubled queries.
            for (int i=0; i<urls.length; i++) {
                urls[i]+="?price=" + priceCents;
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            // A missing or non-numeric "price" fails the purchase at once, with no request sent.
            onPayCheckFailed(jsonParams);
            return;
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        // This is a GET with no body, so the price travels only in the query string.
        httpWrapper.sendHttpReq(urls, customHeaders, null, HttpUtil.Method.GET, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String respMsg) {
                String errmsg = activity.getString(R.string.qc_errcode_preorder_fail3);
                // A null body counts as failure: the preorder error text is toasted and the
                // purchase is reported as failed.
                if (respMsg == null) {
                    CtxUtil.showToast(errmsg);
                    onPayCheckFailed(jsonParams);
                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(respMsg);
                        int respCode = jsonObject.getInt("code");
                        if (200 != respCode) {
                            // A non-200 reply shows a dialog whose title and button text may come
                            // from the server, with local strings as defaults. "message" is
                            // required; if it is missing, getString throws and failure is reported
                            // at once.
                            String title = jsonObject.optString("title", CtxUtil.getLocalizedString(R.string.qc_title_purchase));
                            String button = jsonObject.optString("button", CtxUtil.getLocalizedString(R.string.qc_btn_confirm));
                            final String respMessage = jsonObject.getString("message");
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    QCAlertDialog.create(activity, title, respMessage)
                                            .setPositiveBtn(button, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The failure callback fires only when the dialog's
                                                    // positive button is pressed.
                                                    onPayCheckFailed(jsonParams);
                                                }
                                            })
                                            .show();
                                }
                            });

                        } else {
                            Log.i(TAG, "onSuccess: " + respMsg);
                            // A 200 reply without a "data" object throws, and that is reported as
                            // a payment failure.
                            JSONObject config = jsonObject.getJSONObject("data");

                            Intent intent = new Intent();
                            intent.setClass(activity, PayActivity.class);
                            // PayActivity receives the JSON string unchanged, not the parsed
                            // object.
                            intent.putExtra("params", jsonParams);
                            // All three hints are required. If any is missing, getString throws,
                            // nothing is opened, and payment failure is reported.
                            intent.putExtra("alipayHint", config.getString("alipay"));
                            intent.putExtra("wechatHint", config.getString("wechat"));
                            intent.putExtra("pcreditHint", config.getString("pcredit"));

                            ActivityUtil.startBaseActivity(activity, intent, 0);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onPayCheckFailed(jsonParams);
                    }
                }

            }

            @Override
            public void onError(int errCode, String errMsg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, errCode, errMsg, e);
                if (e instanceof TimeoutException) {
                    // A timeout restarts the whole check with the same params, rebuilding the
                    // headers and URLs.
                    checkPayment(activity, jsonParams);
                } else {
                    // Any other error shows the raw HTTP code and message in a long toast and then
                    // reports failure. Both steps run on the activity's UI thread.
                    final String errText = "Http code " + errCode + " msg " + errMsg;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, errText, Toast.LENGTH_LONG).show();
                            onPayCheckFailed(jsonParams);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts payment through the chosen channel and converts its result. Only "wechat" and
     * "alipay" are handled; any other channel string does nothing and sends no callback.
     */
    public void pay(String channel, final JSONObject params) {
        switch (channel) {
            case "wechat":
                // Before the delegate's status JSON is passed on, it gains channel "wxpay" plus
                // productId, gameOrderId and extra from params.
                WechatDelegate.getInstance().pay(params, new AsyncCallback<String>() {
                    @Override
                    public void execute(String statusJson) {
                        try {
                            JSONObject status = new JSONObject(statusJson);
                            status.put("channel", "wxpay");
                            status.put("productId", params.getString("productId"));
                            status.put("gameOrderId", params.getString("gameOrderId"));
                            status.put("extra", params.optString("extra", ""));

                            // The status text maps to a result: "1" is success, "2" is cancelled
                            // and "0" is failed. Any other text keeps the initial ResultSuccess,
                            // so a status of "3" is reported as success.
                            int code = SDKPubConst.ResultSuccess;
                            String statusText = status.getString("status");
                            if (!statusText.equals("1")) {
                                if (statusText.equals("2")) {// 取消
                                    code = SDKPubConst.ResultCancelled;
                                } else if (statusText.equals("0")) {// 失败
                                    code = SDKPubConst.ResultFailed;
                                }
                            }

                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, code, status.toString());
                        } catch (JSONException e) {
                            // If the status JSON, its "status" field, or a required params field
                            // is missing, the error is only logged and no purchase callback is
                            // sent.
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "alipay":
                // This branch uses the same additions and status mapping as the "wechat" branch,
                // with channel set to "alipay".
                AlipayDelegate.getInstance().pay(params, new AsyncCallback<String>() {
                    @Override
                    public void execute(String payResultJson) {
                        try {
                            JSONObject status = new JSONObject(payResultJson);
                            status.put("channel", "alipay");
                            status.put("productId", params.getString("productId"));
                            status.put("gameOrderId", params.getString("gameOrderId"));
                            status.put("extra", params.optString("extra", ""));

                            int code = SDKPubConst.ResultSuccess;
                            String statusText = status.getString("status");
                            if (!statusText.equals("1")) {
                                if (statusText.equals("2")) {// 取消
                                    code = SDKPubConst.ResultCancelled;
                                } else if (statusText.equals("0")) {// 失败
                                    code = SDKPubConst.ResultFailed;
                                }
                            }

                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, code, status.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

        }
    }

    /**
     * Opens the support page from the current activity.
     */
    public void manualService () {
        QCSdkToolkit.openUrl(ActivityUtil.getCurrActivity(), "https://sdk.example/customer");
    }

    public void clearCachedNormalAccount() {
        QCLoginDelegate.clearNormal();
    }

    public void clearCachedGuestAccount() {
        QCLoginDelegate.clearGuest();
    }

    public void clearCachedLoginAccountList() {
        mCacheAccountList.clear();
        saveCachedLoginAccountList();
    }

    public int getCacheAccountListSize() {
        return mCacheAccountList.size();
    }

    /**
     * Index 0 is the oldest entry, and an index out of range throws IndexOutOfBoundsException.
     */
    public CacheAccount getCacheAccount(int index) {
        return mCacheAccountList.get(index);
    }

    /**
     * An equal pair (same account and password) is removed before appending, so it moves to the
     * end instead of appearing twice. The same account with a different password is kept as a
     * second entry.
     */
    public void cacheLoginAccount(String account, String password) {
        CacheAccount newAcct = new CacheAccount(account, password);
        mCacheAccountList.remove(newAcct);
        mCacheAccountList.add(newAcct);
    }

    /**
     * Removes only the first entry whose account matches, both from memory and through
     * QCLoginDelegate. An account with no match changes nothing.
     */
    public void removeCachedLoginAccount(String account) {
        for (int i = 0; i < mCacheAccountList.size(); i += 1) {
            if (mCacheAccountList.get(i).account.equals(account)) {
                mCacheAccountList.remove(i);
                QCLoginDelegate.removeNormal(CtxUtil.getAppContext(), account);
                return;
            }
        }
    }

    /**
     * Removes the entry by position and also removes the stored entry for that account through
     * QCLoginDelegate.
     */
    public void removeCachedLoginAccount(int index) {
        CacheAccount removed = mCacheAccountList.remove(index);
        if (removed != null) {
            QCLoginDelegate.removeNormal(CtxUtil.getAppContext(), removed.account);
        }
    }

    public void saveCachedLoginAccountList() {
        // Drops an entry cached with an empty account name
        removeCachedLoginAccount("");
    }

    /**
     * Rebuilds the list from QCLoginDelegate's cursor, one entry per row in cursor order. A null
     * cursor or no rows leaves an empty list. The cursor is closed after an empty result or after
     * the last row, and a missing "account" or "password" column throws.
     */
    void loadCacheAccountList(Context context) {
        // A fresh list is assigned first, so an empty load or a null cursor still drops the
        // earlier entries.
        mCacheAccountList = new ArrayList<>();

        Cursor cur = QCLoginDelegate.loadCacheAccounts(context);
        if (cur == null) {
            return;
        }

        // If moveToFirst returns false there are no rows, so the cursor is closed before
        // returning.
        if (!cur.moveToFirst()) {
            cur.close();
            return;
        }

        do {
            String account = cur.getString(cur.getColumnIndexOrThrow("account"));
            String password = cur.getString(cur.getColumnIndexOrThrow("password"));
            mCacheAccountList.add(new CacheAccount(account, password));
        } while (cur.moveToNext());

        cur.close();
    }

    /**
     * Builds and posts the guest reminder on the UI thread, with an intent for
     * RegisterBindActivity. getGuestTimeLeft is divided by 60 with integer division, so 150 is
     * shown as 2.
     */
    public void guestNotification(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = activity.getString(R.string.qc_title_guest_hint);
                String text = String.format(Locale.getDefault(), activity.getString(R.string.qc_desc_guest_time_notification), QCPlatformEx.getInstance().getGuestTimeLeft() / 60L);
                Intent intent = new Intent(activity, RegisterBindActivity.class);
                // removeGuestNotification uses the same notification ID, so it clears the
                // notification posted here.
                ActivityUtil.sendNotification(activity, "com.privirix.qcsdk.guest.alert", "游客提醒", title, text, intent, SDKPubConst.RC_GuestNotification, SDKPubConst.ID_GuestNotification);
            }
        });
    }

    public void removeGuestNotification(Activity activity) {
        ActivityUtil.removeNotification(activity, SDKPubConst.ID_GuestNotification);
    }

    /**
     * Stores LOGIN_TYPE_LAST only when both "last_account" and "last_password" exist. silentLogin
     * does not replay that type. QCLoginDelegate.loadOldData runs in either case.
     */
    public void loadOldData(Context context) {
        String account = PersistentUtil.getInstance().getPersistentValue("last_account");
        String password = PersistentUtil.getInstance().getPersistentValue("last_password");
        if (account != null && password != null) {
            PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(QCAccountManager.LOGIN_TYPE_LAST));
        }
        QCLoginDelegate.loadOldData(context);
    }

    /**
     * Routes permission results by request code: RC_LoginPermission goes to JiYanDelegate and
     * RC_GuestStorage goes to QCLoginDelegate. Results for other codes are ignored.
     */
    void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (SDKPubConst.RC_LoginPermission == requestCode) {
            JiYanDelegate.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }

        if (SDKPubConst.RC_GuestStorage == requestCode) {
            QCLoginDelegate.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }
}
