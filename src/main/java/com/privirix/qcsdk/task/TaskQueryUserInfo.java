/*
 * Fetches the signed-in account's profile from the server with a GET request and applies it to the
 * account. The request carries the account's authorization string plus the device id and channel
 * mark when they exist, and the three endpoints go to HttpWrapper together. A 200 reply fills the
 * QCAccountDesc passed in and copies it into the shared current account. processUserInfo then acts
 * according to srcFunc: it may report login success, open the real-name screen, start guest
 * play-time tracking or report a bind result. Server error codes are reported as a failed login,
 * transport errors go through onTaskFailed, and timeouts rerun the task.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.android.channel.util.QCTimer;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskQueryUserInfo extends QCTask {
    private static final String TAG = "TaskQueryUserInfo";

    @Override
    void doTask(Object obj) {
        // The base class step runs before the type check, so it also runs for an argument that is
        // then rejected.
        super.doTask(obj);
        // Anything that is not a QCAccountDesc, null included, is only logged, and no callback
        // fires for it.
        if (!(obj instanceof QCAccountDesc)) {
            Log.e(TAG, "Run query_user_info task with unknown parameters");
            return;
        }

        // Declared final so the callback can write the parsed profile back into this same object.
        final QCAccountDesc acct = (QCAccountDesc)obj;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", acct.getAuthString());
        String sdid = DeviceInfo.getInstance().getDevId();
        if (sdid != null) {
            headers.put("X-Device-Id", sdid);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        String[] urls = new String[] {"https://sdk-primary.example/v3/account/userinfo",
                "https://sdk-backup1.example/v3/account/userinfo", "https://sdk-backup2.example/v3/account/userinfo"};
        HttpWrapper httpWrapper = new HttpWrapper();
        httpWrapper.sendHttpReq(urls, headers, null, HttpUtil.Method.GET, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String result) {
                // The error hint is read through the attached activity, so an activity must be
                // present when the reply arrives.
                Activity activity = getActivity();
                final String err_hint = activity.getString(R.string.qc_err_hint_query_user_info_failed);
                // A null body is always reported as a failed login, whatever srcFunc started the
                // task; parse errors take the onTaskFailed route instead.
                if (result == null) {
                    CtxUtil.showToast(err_hint);
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    return;
                }

                try {
                    JSONObject respObj = new JSONObject(result);
                    // getInt and getString throw JSONException when "code" or "message" is
                    // missing, which lands in the catch and onTaskFailed.
                    final int code = respObj.getInt("code");
                    if (200 != code) {
                        String title = respObj.optString("title");
                        String button = respObj.optString("button");
                        String errorMsg = respObj.getString("message");
                        // The failure is reported at once only when the reply lacks a title or a
                        // button label. When the reply has both, a dialog is shown and the failure
                        // is reported only after its button is pressed.
                        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(button)) {
                            CtxUtil.showToast(errorMsg);
                            // For a 401, the account is logged out before the failed login is
                            // reported.
                            if (401 == code) {
                                QCAccountManager.getInstance().logout(activity, null);
                            }

                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        } else {
                            // The dialog is posted to the UI thread. The title, message and button
                            // text are captured as effectively final locals for that.
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    QCAlertDialog.create(getActivity(), title, errorMsg)
                                            .setPositiveBtn(button, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (401 == code) {
                                                        QCAccountManager.getInstance().logout(getActivity(), null);
                                                    }

                                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                                                }
                                            }).show();
                                }
                            });

                        }

                        // Both branches end here, so a non-200 reply never changes any field of
                        // the account.
                        return;
                    }

                    // Required fields use get* and throw on absence, which leaves the account
                    // partly updated before onTaskFailed runs. guest_create_time and vip_level use
                    // opt* with defaults 0 and -1.
                    final JSONObject respData = respObj.getJSONObject("data");
                    QCLog.d(TAG, "onSuccess: " + respData.toString());
                    acct.setAcctName(respData.getString("name"));
                    String type = respData.getString("type");
                    // Any type other than "guest" or "account" leaves the account's previous type
                    // in place.
                    if ("guest".equals(type)) {
                        acct.setAcctType(QCAccountManager.ACCT_TYPE_GUEST);
                    } else if ("account".equals(type)) {
                        acct.setAcctType(QCAccountManager.ACCT_TYPE_NORMAL);
                    }

                    int age = respData.getInt("age");
                    // The account counts as real-name verified only when age is strictly between 0
                    // and 255. For example, 18 gives true, while 0 or 255 give false. The raw age
                    // is stored in every case.
                    acct.setRealName(age > 0 && age < 255);
                    acct.setAge(age);

                    int level = respData.getInt("level");
                    // The level is kept as its decimal string, e.g. 7 becomes "7".
                    acct.setUserLv(String.valueOf(level));
                    long playLimit = respData.getLong("play_duration");
                    acct.setPlayLimitQuota(playLimit);
                    acct.setPubToken(respData.getString("token"));
                    long payLimitOnce = respData.getLong("single_pay");
                    acct.setPayLimitOnce(payLimitOnce);
                    int payLimitMonth = respData.getInt("month_pay");
                    acct.setPayLimitMonth(payLimitMonth);
                    long payLimitLeft = respData.getLong("remainder_pay");
                    acct.setPayLimitLeft(payLimitLeft);
                    long createTime = respData.optLong("guest_create_time", 0);
                    acct.setGuestCreateTime(createTime);
                    int vipLevel = respData.optInt("vip_level", -1);
                    acct.setVipLevel(vipLevel);

                    // The fields are copied into the shared current account before
                    // processUserInfo, which reads that account through getCurrAcct().
                    QCAccountDesc currAcct = QCAccountDesc.getCurrAcct();
                    currAcct.copy(acct);

                    processUserInfo(acct);

                } catch (JSONException e) {
                    e.printStackTrace();
                    onTaskFailed();
                }
            }

            @Override
            public void onError(int statusCode, String response, Exception ex) {
                QCSdkToolkit.printHttpError(TAG, statusCode, response, ex);
                // Each timeout reruns doTask with the same argument, which builds and sends a
                // fresh request.
                if (ex instanceof TimeoutException) {
                    doTask(obj);
                } else {
                    onTaskFailed();
                }
            }
        });
    }

    /**
     * Acts on a freshly applied profile according to srcFunc; functions not listed reach default
     * and do nothing.
     */
    private void processUserInfo(QCAccountDesc acctInfo) {
        // For every srcFunc, any non-guest account clears the guest notification first, including
        // one whose type string was unrecognised.
        if (acctInfo.getAcctType() != QCAccountManager.ACCT_TYPE_GUEST) {
            QCAccountManager.getInstance().removeGuestNotification(getActivity());
        }

        switch (srcFunc) {
            case CreateGuest:
            case RegisterAcct:
            case PwdLogin:
            case CodeLogin:
            case QuickLogin:
            // For a guest, login success is reported only if registerGuestTimer started the timer.
            // If the guest quota is already used up, the guest limit is triggered instead. All
            // activities are closed in both cases.
            case SilentLogin: {
                if (acctInfo.getAcctType() == QCAccountManager.ACCT_TYPE_GUEST) {
                    if (registerGuestTimer()) {
                        QCAccountDesc currAccount = QCAccountDesc.getCurrAcct();
                        QCAccountManager.getInstance().loginCallback(SDKPubConst.ResultSuccess, currAccount);
                    }

                    ActivityUtil.finishAllActivities();
                } else {
                    // An unverified normal account is sent to RealNameActivity on the game
                    // activity. When real name is not forced, login success is reported before the
                    // screen opens. Otherwise, srcFunc is stored on the current account and no
                    // login result is reported here.
                    if (!acctInfo.isRealName() && acctInfo.getAcctType() == QCAccountManager.ACCT_TYPE_NORMAL) {
                        ActivityUtil.finishAllActivities();

                        if (!QCConfigManager.getInstance().getServerConfigs().getForceRealName()) {
                            QCAccountDesc currAccount = QCAccountDesc.getCurrAcct();
                            QCAccountManager.getInstance().loginCallback(SDKPubConst.ResultSuccess, currAccount);
                        } else {
                            QCAccountDesc currAccount = QCAccountDesc.getCurrAcct();
                            currAccount.setSrcFunc(srcFunc);
                        }

                        ActivityUtil.startBaseActivity(MsgDispatcher.getInstance().getGameActivity(),
                                new Intent(MsgDispatcher.getInstance().getGameActivity(), RealNameActivity.class),
                                0);
                    } else {
                        // This branch covers verified normal accounts and accounts of any other
                        // type. It clears the stored srcFunc to None and reports login success.
                        ActivityUtil.finishAllActivities();
                        QCAccountDesc.getCurrAcct().setSrcFunc(Func.None);
                        QCAccountDesc currAccount = QCAccountDesc.getCurrAcct();
                        QCAccountManager.getInstance().loginCallback(SDKPubConst.ResultSuccess, currAccount);
                    }
                }
                break;
            }

            // Reached when this query follows a successful real-name submission. It shows a toast,
            // closes the screens and reports FuncRealName success.
            case RealName: {
                CtxUtil.showToast(R.string.qc_real_name_error_0);
                ActivityUtil.finishAllActivities();
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultSuccess, "{}");
                break;
            }

            // The bind result is reported first, carrying the account as JSON. Afterwards, an
            // unverified account under forced real name gets the real-name screen; otherwise a
            // toast is shown and the screens close.
            case GuestBind: {
                JSONObject jsonObject = acctInfo.toJson();
                if (null != jsonObject) {
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultSuccess, jsonObject.toString());
                } else {
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultFailed, "{}");
                }

                if (!QCAccountDesc.getCurrAcct().isRealName() && QCConfigManager.getInstance().getServerConfigs().getForceRealName()) {
                    ActivityUtil.startBaseActivity(getActivity(), new Intent(getActivity(), RealNameActivity.class), 0);
                } else {
                    CtxUtil.showToast(R.string.qc_bind_error_0);
                    ActivityUtil.finishAllActivities();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Reports a failed query according to srcFunc. Login functions get a failed FuncLogin
     * callback. RealName and GuestBind close all activities, send ResultSuccess with "{}", and
     * show the query-failed toast.
     */
    private void onTaskFailed() {
        switch (srcFunc) {
            case CreateGuest:
            case RegisterAcct:
            case PwdLogin:
            case CodeLogin:
            case QuickLogin:
            case SilentLogin: {
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                break;
            }

            case RealName: {
                ActivityUtil.finishAllActivities();
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultSuccess, "{}");
                CtxUtil.showToast(R.string.qc_err_hint_query_user_info_failed);
                break;
            }

            case GuestBind: {
                ActivityUtil.finishAllActivities();
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncBindAccount, SDKPubConst.ResultSuccess, "{}");
                CtxUtil.showToast(R.string.qc_err_hint_query_user_info_failed);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Returns whether the guest may keep playing. The limit is the smaller of the game-settings
     * and server thresholds; for example, 3600 and 1800 give 1800. If the accumulated guest time
     * already reaches the limit, srcFunc is saved, the limit handler runs and false is returned.
     */
    private boolean registerGuestTimer() {
        long settingsGuestDuration = QCConfigManager.getGameSettingsInst().getGuestThreshold();
        long serverGuestDuration = QCConfigManager.getInstance().getServerConfigs().getGuestThreshold();
        long guestThreshold = settingsGuestDuration < serverGuestDuration ? settingsGuestDuration : serverGuestDuration;
        long guestTime = QCLoginDelegate.getGuestTime();
        if (guestTime >= guestThreshold) {
            QCAccountDesc.getCurrAcct().setSrcFunc(srcFunc);
            QCLoginDelegate.onGuestLimitTrigger();
            return false;
        } else {
            final long interval = 30; //游客在线时长统计，每30秒统计一次
            // The timer repeats every 30 × 1000 = 30000 ms. Its fixed name "addiction" lets the
            // tick cancel its own timer.
            QCTimer.registerTimer("addiction", interval * 1000, true, new Runnable() {
                @Override
                public void run() {
                    QCLog.i(TAG, "execute: addGuestTime");

                    // The timer cancels itself as soon as the current account is no longer a
                    // guest.
                    if (QCAccountDesc.getCurrAcct().getAcctType() != QCAccountManager.ACCT_TYPE_GUEST) {
                        Log.d(TAG, "execute: not guest now2");
                        QCTimer.cancelTimer("addiction");
                        return;
                    }

                    // The limit is recomputed on every tick from both configs rather than reusing
                    // guestThreshold.
                    long settingsGuestDuration = QCConfigManager.getGameSettingsInst().getGuestThreshold();
                    long serverGuestDuration = QCConfigManager.getInstance().getServerConfigs().getGuestThreshold();
                    long guestLimitTime = settingsGuestDuration < serverGuestDuration ? settingsGuestDuration : serverGuestDuration;
                    // The tick adds 30 seconds. A true result means the limit is reached, so the
                    // timer stops and the limit handler runs.
                    boolean needLimit = QCLoginDelegate.increaseGuestTimer(interval, guestLimitTime);
                    if (needLimit) {
                        QCTimer.cancelTimer("addiction");
                        QCLoginDelegate.onGuestLimitTrigger();
                    } else {
                        long guestAlertThreshold = QCConfigManager.getGameSettingsInst().getGuestAlertThreshold();
                        // An alert threshold of 0 or less disables the reminder. The window is
                        // [threshold, threshold + 30), so with a 600 threshold and time rising by
                        // 30 per tick, 600 alerts and 630 does not.
                        if (guestAlertThreshold > 0) {
                            long guestTime = QCLoginDelegate.getGuestTime();
                            //游客在线时长达到指定阈值后，弹出提醒窗口，在之后的时间内，只弹一次
                            if (guestTime >= guestAlertThreshold && guestTime < guestAlertThreshold + interval) {
                                QCAccountManager.getInstance().guestNotification(getActivity());
                            }
                        }
                    }
                }
            });

            return true;
        }
    }
}
