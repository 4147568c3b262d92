/*
 * Wraps the JiYan one-click login SDK behind one shared instance. init starts SDK setup on the UI
 * thread. startLoginActivity either re-runs setup through loginInit, or applies the login page
 * look through customUI and opens the SDK login page. Results reach the caller through
 * LoginCallback as one of four status codes plus an optional JSON payload. mInitState records
 * whether setup succeeded, mIsActivityShow keeps a second login page from opening while one is up,
 * and the clause checkbox state lives in private shared preferences and is set to checked after a
 * successful login.
 */
package com.privirix.qcsdk.plugin.jiyan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.R;
import com.ixrenix.jiyansdk.AuthHelper;
import com.ixrenix.jiyansdk.GlobalAuthInfo;
import com.ixrenix.jiyansdk.ui.CustomUIConfig;
import com.ixrenix.jiyansdk.ui.LoginActivityCallback;
import com.ixrenix.jiyansdk.utils.ActiveNetworkType;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;
import com.ixrenix.jiyansdk.utils.NetworkInfo;
import com.ixrenix.jiyansdk.utils.OperatorType;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class JiYanImpl {

    /**
     * Status values handed to LoginCallback: OK carries the token JSON, Cancel has no payload,
     * FailHint carries the SDK code and message for the listed network or SIM cases, and Fail may
     * carry a message or null.
     */
    static final int Status_OK = 1;
    static final int Status_Cancel = 2;
    static final int Status_Fail = 3;
    static final int Status_FailHint = 4;
    /**
     * 0 before any setup, 1 after setup succeeded, -1 after init got a nonzero error code;
     * startLoginActivity opens the page only when this is 1 and otherwise re-runs setup.
     */
    private int mInitState = 0;

    private String TAG = "JiYanIpl";
    /**
     * True from the moment the SDK login page is requested until one of its four callbacks fires;
     * read and written only through the synchronized accessors below.
     */
    private boolean mIsActivityShow = false;
    private static final JiYanImpl ourInstance = new JiYanImpl();

    public static JiYanImpl getInstance() {
        return ourInstance;
    }

    private JiYanImpl() {
    }

    /**
     * Starts SDK setup on the UI thread without waiting. The result only updates mInitState, so a
     * later startLoginActivity either sees 1 and opens the page directly or re-runs setup through
     * loginInit.
     */
    void init(final Activity activity) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AuthHelper.initJiYanSDK(activity.getApplication().getApplicationContext(), new CompletionCallback() {
                    @Override
                    public <T> void handler(T t, JiYanException e) {
                        if (e != null) {
                            // The SDK can report success as an exception with code "0", so that
                            // code counts as initialized; any other code stores -1.
                            mInitState = Objects.equals(e.getCode(), "0") ? 1 : -1;
                            // 初始化非0则不能继续一键登录
                            Log.e("JiYan", e.getDetail());
                        } else {
                            mInitState = 1;
                        }
                    }
                });
            }
        };

        CtxUtil.runOnUIThread(r);
    }


    /**
     * Re-runs SDK setup and, once it succeeds, calls startLoginActivity again; mInitState is set
     * to 1 first so that call goes on to open the page instead of landing back here. Every failure
     * goes to cb and no page opens.
     */
    private void loginInit(final Activity activity, final LinkedHashMap<String, String> clauseArray, final LoginCallback cb) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AuthHelper.initJiYanSDK(activity.getApplication().getApplicationContext(), new CompletionCallback() {
                    @Override
                    public <T> void handler(T t, JiYanException e) {
                        if (e != null) {
                            Log.e("JiYan", e.getDetail());
                            try {
                                // A code that is not an integer throws NumberFormatException,
                                // which the catch below reports as Status_Fail with no payload.
                                switch (Integer.parseInt(e.getCode())) {
                                    case 0:
                                        // 初始化成功
                                        mInitState = 1;
                                        startLoginActivity(activity, clauseArray, cb);
                                        break;
                                    case 30001:
                                        //用户取消了一键登录
                                        cb.loginCallback(Status_Cancel, null);
                                        break;
                                    case 10001: //没有开启蜂窝流量
                                    case 10006: //没有插卡
                                        cb.loginCallback(Status_FailHint, makeCallbackMsg(e));
                                        break;
                                    case 10002: //DUIP不支持
                                        // Unlike the same code from the login page, here 10002 is
                                        // a plain failure whose msg is a localized hint string in
                                        // place of the SDK message.
                                        cb.loginCallback(Status_Fail, makeCallbackMsg(activity.getString(R.string.qc_jiyan_login_error_10002), e));
                                        break;
                                    default:
                                        cb.loginCallback(Status_Fail, makeCallbackMsg(e));
                                        break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                cb.loginCallback(Status_Fail, null);
                            }
                        } else {
                            mInitState = 1;
                            startLoginActivity(activity, clauseArray, cb);
                        }
                    }
                });
            }
        };

        CtxUtil.runOnUIThread(r);
    }

    /**
     * Fills the SDK's static CustomUIConfig for the next login page and returns false when the
     * current operator type is not one of the three handled below. Landscape is any orientation
     * other than portrait. Popup style, and with it a hidden nav bar, is used below Android 8.0
     * (API 26). The checkbox starts from the stored preference, which defaults to unchecked.
     */
    private boolean customUI(final Activity activity, LinkedHashMap<String, String> clauseArray) {
        SharedPreferences pref = activity.getSharedPreferences("com.privirix.jyplugin", Context.MODE_PRIVATE);
        boolean clauseChecked = pref.getBoolean("clause_check_state", false);

        int orientation = activity.getResources().getConfiguration().orientation;

        CustomUIConfig.reset();
        CustomUIConfig.isLandspace = orientation != Configuration.ORIENTATION_PORTRAIT;
        CustomUIConfig.isPopupStyle = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        CustomUIConfig.switchAccHidden = true;
        CustomUIConfig.clauseColor = CtxUtil.getColor(R.color.qc_jiyan_clause_color);
        CustomUIConfig.logoImgID = activity.getResources().getIdentifier("qc_logo", "drawable", activity.getPackageName());
        CustomUIConfig.loginBtnImgID = R.drawable.qc_drawable_jiyan_login_btn;
        CustomUIConfig.clauseCheckState = clauseChecked;
        CustomUIConfig.clauseCheckHidden = false;
        CustomUIConfig.navHidden = CustomUIConfig.isPopupStyle;
        CustomUIConfig.manualCloseVC = true;
        // The clause text is the header, one ", {*}" placeholder per caller-supplied clause, then
        // the tail; with two clauses it reads header + ", {*}, {*}" + tail.
        StringBuilder sb = new StringBuilder(activity.getString(R.string.qc_jiyan_clause_header));
        if (clauseArray != null) {
            for (int i = 0; i < clauseArray.size(); i++) {
                sb.append(", {*}");
            }
        }
        sb.append(activity.getString(R.string.qc_jiyan_clause_tail));
        CustomUIConfig.clauseString = sb.toString();
        // This is the caller's own map, not a copy, so the operator clause put below is added to
        // the map passed in; a new map is created only when the caller passed null.
        CustomUIConfig.clauseArray = clauseArray;

        OperatorType op = NetworkInfo.getOperatorType();
        switch (op) {
            case CMCC:
                if (clauseArray == null) {
                    CustomUIConfig.clauseArray = new LinkedHashMap<>();
                }
                CustomUIConfig.clauseArray.put(activity.getString(R.string.qc_jiyan_cmcc_clause_name), "https://wap.cmpassport.com/resources/html/contract.html");
                break;
            case CTCC:
                if (clauseArray == null) {
                    CustomUIConfig.clauseArray = new LinkedHashMap<>();
                }
                CustomUIConfig.clauseArray.put(activity.getString(R.string.qc_jiyan_ctcc_clause_name), "https://e.189.cn/sdk/agreement/detail.do?hidetop=true");
                break;
            case CUCC:
                if (clauseArray == null) {
                    CustomUIConfig.clauseArray = new LinkedHashMap<>();
                }
                CustomUIConfig.clauseArray.put(activity.getString(R.string.qc_jiyan_cucc_clause_name), "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true");
                break;
            // Any other operator type, such as UNKNOW or NOSIM, makes startLoginActivity report
            // failure code 9000 without opening the page.
            default:
                return false;
        }


        return true;
    }

    /**
     * Builds {"msg", "code"} from the SDK error; returns null only if JSONObject.put throws.
     */
    private JSONObject makeCallbackMsg(final JiYanException e) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("msg", e.getMsg());
            msg.put("code", e.getCode());
            return msg;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same shape, but msg is the caller-supplied hint while code still comes from the SDK error.
     */
    private JSONObject makeCallbackMsg(final String hint, final JiYanException e) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("msg", hint);
            msg.put("code", e.getCode());
            return msg;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    synchronized private boolean isActivityShow() {
        return mIsActivityShow;
    }

    synchronized private void setIsActivityShow(boolean showed) {
        mIsActivityShow = showed;
    }

    /**
     * Entry point for a login attempt, taken in order: setup must be done, the UI config must
     * apply, and only then does the page open. With a null cb it returns once the config is
     * applied, so no page opens. The method is synchronized on the instance, as are the flag
     * accessors it calls.
     */
    synchronized void startLoginActivity(final Activity activity, final LinkedHashMap<String, String> clauseArray, final LoginCallback cb) {
        if (mInitState != 1) {
            loginInit(activity, clauseArray, cb);
            return;
        }

        if (!customUI(activity, clauseArray)) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("msg", activity.getString(R.string.qc_jiyan_custom_ui_failed));
                msg.put("code", 9000);
                if (cb != null) cb.loginCallback(Status_Fail, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        if (cb == null) return;
        // A request while a page is up is dropped without any callback, so only the first caller's
        // cb receives a result.
        if (isActivityShow()) {
            Log.w(TAG, "startLoginActivity: LoginActivity already showed");
            return;
        }
        // Set before the page opens; each callback below clears it so the next request can open a
        // new page.
        setIsActivityShow(true);
        AuthHelper.startLoginActivity(activity, null, new LoginActivityCallback() {
            // 一键登录过程中发生异常
            @Override
            public void aExceptionOccurred(final JiYanException e) {
                setIsActivityShow(false);
                if (e != null) {
                    String code = e.getCode();
                    try {
                        switch (Integer.parseInt(code)) {
                            case 30001:
                                //用户点击了取消登录
                                cb.loginCallback(Status_Cancel, null);
                                break;
                            case 10001: //没有开启蜂窝流量
                            // Here 10002 joins the hint group, unlike in loginInit, where it is a
                            // plain failure.
                            case 10002: //DUIP不支持
                            case 10006: //没有插卡
                                cb.loginCallback(Status_FailHint, makeCallbackMsg(e));
                                break;
                            default:
                                cb.loginCallback(Status_Fail, makeCallbackMsg(e));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        cb.loginCallback(Status_Fail, null);
                    }
                } else {
                    //出现异常，一键登录失败
                    cb.loginCallback(Status_Fail, null);
                }
                // Runs after cb on every branch, including code parse failures and a null
                // exception.
                AuthHelper.closeLoginActivity();
            }

            // 一键登录完成
            @Override
            public void oneClickLoginCompletion(final String token) {
                // With no active network, or below with an unknown operator or no SIM, the token
                // is dropped and cb gets Status_Fail with no payload.
                if (NetworkInfo.getActiveNetworkType() == ActiveNetworkType.UNKNOW) {
                    // 当前网络不通
                    setIsActivityShow(false);
                    cb.loginCallback(Status_Fail, null);
                    AuthHelper.closeLoginActivity();
                    return;
                }
                OperatorType op = NetworkInfo.getOperatorType();
                if (op == OperatorType.UNKNOW || op == OperatorType.NOSIM) {
                    setIsActivityShow(false);
                    cb.loginCallback(Status_Fail, null);
                    AuthHelper.closeLoginActivity();
                    return;
                }
                // carrier is the SDK's string name for op and is passed back unchanged. authCode
                // is added only for the CTCC type or a "telecom" name, and only when non-empty,
                // giving {"token": t, "carrier": c} plus "authCode" when present.
                final String carrier = OperatorType.getString(op);
                String authCode = null;
                // 电信运营商需附带AuthCode
                if (OperatorType.CTCC == op || "telecom".equals(carrier)) {
                    authCode = GlobalAuthInfo.getAuthCode();
                }
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("token", token);
                    jsonObj.put("carrier", carrier);
                    if (!TextUtils.isEmpty(authCode))
                        jsonObj.put("authCode", authCode);
                    cb.loginCallback(Status_OK, jsonObj);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    cb.loginCallback(Status_Fail, null);
                }
                // Cleared after cb runs, whether cb got Status_OK or a JSON-failure Status_Fail.
                setIsActivityShow(false);

                SharedPreferences pref = activity.getSharedPreferences("com.privirix.jyplugin", Context.MODE_PRIVATE);
                // customUI reads this, so once a login has succeeded in this app the clause box
                // starts checked.
                pref.edit().putBoolean("clause_check_state", true).apply();

                //完成登录页面的销毁（清理界面资源）。
                AuthHelper.closeLoginActivity();
            }

            // 切换按钮被点击
            @Override
            public void clickedSwitchAccountButton() {
                // Only clears the flag and logs; cb is not called, so the caller gets no result
                // for this button.
                setIsActivityShow(false);
                Log.i(TAG, "Switch account button clicked");
            }

            // 关闭按钮被点击
            @Override
            public void clickedCloseButton() {
                setIsActivityShow(false);
                // 用户点击了关闭按钮
                cb.loginCallback(Status_Cancel, null);
            }

        });
    }

    /**
     * status is one of the Status_ constants above; obj is null for Cancel and for several Fail
     * paths.
     */
    interface LoginCallback {
        void loginCallback(int status, JSONObject obj);
    }
}
