/*
 * Runs the one-click login flow against the carrier gateway. Init checks the SIM, carrier and
 * mobile data and then pre-logs in; pre-login stores the masked number and its expiry; the token
 * call fetches a one-time token. Both gateway calls go through request, which picks a cellular
 * network when Wi-Fi is active, then send, which runs exchange in a RequestTask and handles its
 * timeout, then exchange, which posts, checks and unwraps the reply. Results reach the host only
 * through answer, and static fields hold the login page and its callback between calls.
 */
package com.ixrenix.jiyansdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.ixrenix.jiyansdk.ui.CustomUIConfig;
import com.ixrenix.jiyansdk.ui.LoginActivity;
import com.ixrenix.jiyansdk.ui.LoginActivityCallback;
import com.ixrenix.jiyansdk.unicom.guess.ui.UuidGenerator;
import com.ixrenix.jiyansdk.unicom.utils.CellularTransport;
import com.ixrenix.jiyansdk.unicom.utils.RequestTask;
import com.ixrenix.jiyansdk.utils.ActiveNetworkType;
import com.ixrenix.jiyansdk.utils.ApplicationContext;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;
import com.ixrenix.jiyansdk.utils.NetworkInfo;
import com.ixrenix.jiyansdk.utils.OperatorType;

import cn.com.chinatelecom.account.api.ApiConfig;
import cn.com.chinatelecom.account.api.ApiContext;
import cn.com.chinatelecom.account.api.cache.HelperAdapter;
import cn.com.chinatelecom.account.api.cache.NetworkUtils;
import cn.com.chinatelecom.account.api.cache.ReportCache;
import cn.com.chinatelecom.account.api.http.HttpRequester;
import cn.com.chinatelecom.account.api.http.HttpResult;
import cn.com.chinatelecom.account.sdk.common.TokenInfo;

import org.json.JSONObject;

/**
 * One-click login: init (SIM, mobile data, pre-login), the masked number, the one-time token and
 * the one-click page. The carrier gateway is asked over the cellular network; every answer
 * arrives on the main thread, success as handler(data, null).
 */
public class AuthHelper {

    private static final String PRE_LOGIN_PATH = "/api/oneclick/prelogin";
    private static final String TOKEN_PATH = "/api/oneclick/token";

    /**
     * Set by the page through setLoginActivity; closeLoginActivity finishes whatever was last set.
     */
    private static Activity loginActivity;
    private static LoginActivityCallback loginActivityCall;

    /**
     * Turns the gateway's data object into the value handed to the caller; a throw from it becomes
     * error 80001 in exchange.
     */
    private interface Reply {
        Object go(JSONObject data) throws Exception;
    }

    public static void initJiYanSDK(Context context, CompletionCallback callback) {
        // The application context is stored before init runs, since exchange reads it directly and
        // ApiConfig.getAppKey reads it through ApiContext.
        ApplicationContext.context = context.getApplicationContext();
        ApiContext.appContext = ApplicationContext.context;
        initJiYanSDK(callback);
    }

    /**
     * Fails with 10006 without a SIM, 10002 for another carrier, 10001 with mobile data off;
     * otherwise the pre-login's answer is init's answer.
     */
    public static void initJiYanSDK(final CompletionCallback callback) {
        // INITING is announced before any check, so a listener sees it even when init fails at
        // once.
        InitStateObserver.setState(InitState.INITING);
        OperatorType op = NetworkInfo.getOperatorType();
        // Recorded before the checks, so it is set even for a failed init.
        GlobalAuthInfo.initOpType = OperatorType.getString(op);
        JiYanException exception = null;
        // The checks run in this order, so with no SIM and mobile data off the error is 10006, not
        // 10001.
        if (op == OperatorType.NOSIM) {
            exception = new JiYanException("10006", "未检测到SIM卡", "no SIM card");
        } else if (op == OperatorType.UNKNOW) {
            exception = new JiYanException("10002", "当前运营商不支持一键登录", "unsupported operator");
        } else if (!NetworkInfo.isMobileDataEnabled()) {
            exception = new JiYanException("10001", "请开启移动数据", "mobile data is off");
        }
        CompletionCallback initCallback = new CompletionCallback() {
            @Override
            public <T> void handler(T data, JiYanException e) {
                // exp is written on every finish, so it is null after a successful init.
                InitState.FAILED.exp = e;
                // The state changes before the host's callback, and both run on the main thread
                // because answer posts initCallback there.
                InitStateObserver.setState(e == null ? InitState.SUCCESSED : InitState.FAILED);
                callback.handler(data, e);
            }
        };
        if (exception != null) {
            // Early failures also go through answer, so the callback never runs inside this call.
            answer(initCallback, null, exception);
            return;
        }
        preLogin(initCallback);
    }

    /**
     * The masked number of the SIM, kept with its expiry in GlobalAuthInfo.
     */
    public static void preLogin(CompletionCallback callback) {
        request(PRE_LOGIN_PATH, callback, new Reply() {
            @Override
            public Object go(JSONObject data) throws Exception {
                GlobalAuthInfo.securityPhone = data.getString("number");
                // expiresIn counts seconds: with 600 at time t the expiry is t + 600000 ms.
                GlobalAuthInfo.expiresTime = System.currentTimeMillis() + data.getLong("expiresIn") * 1000;
                return GlobalAuthInfo.securityPhone;
            }
        });
    }

    /**
     * A one-time token for the login server.
     */
    public static void oneClickLogin(CompletionCallback callback) {
        request(TOKEN_PATH, callback, new Reply() {
            @Override
            public Object go(JSONObject data) throws Exception {
                return data.getString("token");
            }
        });
    }

    /**
     * config is unused: the page reads CustomUIConfig's static fields.
     */
    public static void startLoginActivity(Activity activity, CustomUIConfig config, LoginActivityCallback callback) {
        // Stored before the page starts, so the page can fetch it through getLoginActivityCall.
        loginActivityCall = callback;
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public static void closeLoginActivity() {
        // Does nothing when no page has registered.
        if (loginActivity != null) {
            loginActivity.finish();
        }
    }

    public static void setLoginActivity(Activity activity) {
        loginActivity = activity;
    }

    public static void setLoginActivityCall(LoginActivityCallback callback) {
        loginActivityCall = callback;
    }

    public static LoginActivityCallback getLoginActivityCall() {
        return loginActivityCall;
    }

    /**
     * Over Wi-Fi the request is bound to the cellular network first, since the gateway knows the
     * number only on its own network.
     */
    private static void request(final String path, final CompletionCallback callback, final Reply reply) {
        if (NetworkInfo.getActiveNetworkType() == ActiveNetworkType.WIFI) {
            CellularTransport.transport(new CellularTransport.Available() {
                @Override
                public void go(Network network, JiYanException exception) {
                    // A failure to get the cellular network is answered without sending anything.
                    if (exception != null) {
                        answer(callback, null, exception);
                    } else {
                        send(path, network, callback, reply);
                    }
                }
            });
        } else {
            send(path, null, callback, reply);
        }
    }

    private static void send(final String path, final Network network, final CompletionCallback callback, final Reply reply) {
        RequestTask.start(new RequestTask.Task() {
            @Override
            public void go(RequestTask.Completion completion) {
                // exchange blocks on the network and reports {data, null} or {null, exception};
                // result[1] is cast back to JiYanException for answer.
                final Object[] result = exchange(path, network, reply);
                completion.completionIfAvailable(new RequestTask.Completion.Available() {
                    @Override
                    public void go() {
                        answer(callback, result[0], (JiYanException) result[1]);
                    }
                });
            }

            @Override
            public void timeout() {
                answer(callback, null, new JiYanException("80005", "请求超时", "request timeout"));
            }
        });
    }

    /**
     * Posts to the gateway, recording the request in ReportCache under its id; answers {data,
     * null} or {null, exception}.
     */
    private static Object[] exchange(String path, Network network, Reply reply) {
        Context context = ApplicationContext.context;
        OperatorType op = NetworkInfo.getOperatorType();
        // Each call gets a fresh id that ties its report entry to the request.
        String reqId = UuidGenerator.generateToken();
        // The id reaches ReportCache before anything can throw, and the finally block queues the
        // same id, so a report is queued on every path, failures included.
        ReportCache.getEntry(reqId);
        try {
            JSONObject params = new JSONObject();
            params.put("carrier", OperatorType.getString(op));
            String body = params.toString();
            HelperAdapter adapter = new HelperAdapter();
            // Only CTCC requests are wrapped by the carrier library, using the path, app key, JSON
            // parameters, current time and request id; other carriers send the plain JSON with its
            // carrier field.
            if (op == OperatorType.CTCC) {
                body = adapter.buildPrimary(context, path, ApiConfig.getAppKey(), body, System.currentTimeMillis(), reqId);
            }
            HttpResult result = HttpRequester.request(context, "https://" + NetworkUtils.getDomain() + path, body,
                    null, network, false, 0, OperatorType.getString(op), reqId, false, false);
            ReportCache.recordResult(reqId, result.data, result.data);
            // A reply that is not JSON throws into the catch and becomes 80001.
            JSONObject resObj = new JSONObject(result.data);
            // A failed transport leaves an ErrorFactory payload in data, so its result still
            // supplies the error code; e.g. a reply {"result":10010,"msg":"m"} gives
            // JiYanException("10010", "m", the whole reply).
            if (result.code != 0 || resObj.getInt("result") != 0) {
                return new Object[]{null, new JiYanException(String.valueOf(resObj.getInt("result")), resObj.optString("msg"), result.data)};
            }
            JSONObject data;
            if (op == OperatorType.CTCC) {
                // CTCC replies carry the payload wrapped in data.tokenInfo; it is unwrapped with
                // the library's primary value, and its number, token and authCode are kept in
                // GlobalAuthInfo's TokenInfo, with absent keys stored as null.
                data = new JSONObject(adapter.unwrap(resObj.getJSONObject("data").getString("tokenInfo"), adapter.primaryValue()));
                TokenInfo tokenInfo = new TokenInfo();
                tokenInfo.setResultCode(0);
                tokenInfo.setRequestId(reqId);
                tokenInfo.setMobileNumber(data.optString("number", null));
                tokenInfo.setToken(data.optString("token", null));
                tokenInfo.setAuthCode(data.optString("authCode", null));
                GlobalAuthInfo.tokenInfo = tokenInfo;
            } else {
                data = resObj.getJSONObject("data");
            }
            // reply.go runs inside the try, so a missing key in data also ends as 80001.
            return new Object[]{reply.go(data), null};
        } catch (Exception e) {
            return new Object[]{null, new JiYanException("80001", "请求网络异常", e.toString())};
        } finally {
            ReportCache.queueEntry(reqId);
        }
    }

    private static void answer(final CompletionCallback callback, final Object data, final JiYanException exception) {
        // Every answer is posted to the main looper, even from the main thread, so callbacks
        // always run later, on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.handler(data, exception);
            }
        });
    }
}
