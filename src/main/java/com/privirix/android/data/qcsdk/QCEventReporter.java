/*
 * Uploads stored events one at a time on a single background thread. The thread waits until a work
 * id is known, then reads the oldest rows in batches of up to ten. It turns each row into a JSON
 * payload of device, build and event fields and posts it, and a row is deleted once the server
 * answers with code 200. When the table is empty, the thread sleeps on reportLock until
 * reportNotify is called by a new insert or by the work-id fetch.
 */
package com.privirix.android.data.qcsdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.android.channel.util.PropertiesUtil;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/*package private*/ class QCEventReporter {
    /**
     * Paired with reportNotify. The reporter thread waits on it both for the work id and for new
     * rows.
     */
    private final static Object reportLock = new Object();
    private final static String TAG = "EvtRpt";

    /**
     * Lets only one reporter thread run. A thread started by a later init returns at once, and the
     * flag is cleared when the running thread ends.
     */
    private final static AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Loaded from channels.properties in the app assets. Its channelMark value is sent as
     * src_ad_tag.
     */
    private static Properties mChannelProp = null;

    static void init(final Context context) {
        mChannelProp = PropertiesUtil.loadAssetsPropFile(context, "channels.properties");
        startReportEvent(context);
    }

    /**
     * notify wakes at most one waiter, and only one reporter thread can be waiting. A notify sent
     * while that thread is busy uploading wakes no one, but the thread reads the table again
     * before it waits.
     */
    static void reportNotify() {
        synchronized (reportLock) { reportLock.notify(); }
    }

    private static void startReportEvent(final Context ctx) {
        Thread reportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isRunning.compareAndSet(false, true)) {
                    return;
                }

                synchronized (reportLock) {
                    // flakeID is checked again after each wake, so a notify from a new row before
                    // the work id arrives does not start uploads.
                    while (0 == QCDataInternal.flakeID) {
                        try {
                            reportLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

                try {
                    // Runs until interrupted. An interrupt during the empty-table wait ends the
                    // thread and clears isRunning, so a later init can start a new thread.
                    while (true) {
                        final List<QCEventLog> logs = QCEventLogger.getLogs(ctx);
                        if (logs.size() > 0) {
                            for (QCEventLog curLog : logs) {
                                // Stops the current batch when a row fails to build. That row
                                // is deleted, so the outer loop goes on with the rows after it.
                                if (!reportLog(curLog, ctx)) break;
                            }
                        } else {
                            // Checked again under the lock, so a row stored since is not missed.
                            synchronized (reportLock) {
                                if (QCEventLogger.getLogs(ctx).isEmpty()) reportLock.wait();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    isRunning.compareAndSet(true, false);
                }

            }
        });
        reportThread.start();
    }

    /**
     * Copies the event fields the server expects into the payload, under the server's key names.
     * Empty params add nothing, and events without a case, such as EVT_ACTIVATE, send only the
     * common fields. getString and getInt throw when a field is absent, and reportLog then deletes
     * the row.
     */
    private static void putParams(int evtId, String evtParams, JSONObject jsPayload) throws JSONException {
        if (TextUtils.isEmpty(evtParams)) {
            return;
        }

        final JSONObject jsEvtParams = new JSONObject(evtParams);

        switch (evtId) {
            case QCDataAPIConst.EVT_PUT_CART: {
                // Here sku_desc, role_id and an integer server are all required. A cart row
                // missing any of them throws and is deleted instead of sent.
                jsPayload.put("sku_id", jsEvtParams.getString(QCDataAPIConst.kSku));
                jsPayload.put("sku_desc", jsEvtParams.getString(QCDataAPIConst.kSkuDesc));
                jsPayload.put("role_id", jsEvtParams.getString(QCDataAPIConst.kRoleID));
                // server must be an integer and is sent as text, so 3 becomes "3".
                jsPayload.put("server_id", String.valueOf(jsEvtParams.getInt(QCDataAPIConst.kServer)));
                jsPayload.put("channel", jsEvtParams.getString(QCDataAPIConst.kChannel));
                jsPayload.put("token", jsEvtParams.getString(QCDataAPIConst.kChanAccount));
                jsPayload.put("goods_num", jsEvtParams.getInt(QCDataAPIConst.kQuantity));
                // cart events carry no price fields
                break;
            }
            case QCDataAPIConst.EVT_PURCHASE_FINISHED:
            case QCDataAPIConst.EVT_PURCHASE: {
                jsPayload.put("sku_id", jsEvtParams.getString(QCDataAPIConst.kSku));
                jsPayload.put("sku_desc", jsEvtParams.getString(QCDataAPIConst.kSkuDesc));
                jsPayload.put("role_id", jsEvtParams.getString(QCDataAPIConst.kRoleID));
                jsPayload.put("server_id", String.valueOf(jsEvtParams.getInt(QCDataAPIConst.kServer)));
                jsPayload.put("channel", jsEvtParams.getString(QCDataAPIConst.kChannel));
                jsPayload.put("token", jsEvtParams.getString(QCDataAPIConst.kChanAccount));
                jsPayload.put("price", jsEvtParams.getLong(QCDataAPIConst.kPrice));
                jsPayload.put("currency", jsEvtParams.getString(QCDataAPIConst.kCurrencyCode));
                jsPayload.put("cny_price", jsEvtParams.getLong(QCDataAPIConst.kCnyPrice));
                jsPayload.put("goods_num", jsEvtParams.getInt(QCDataAPIConst.kQuantity));
                if (QCDataAPIConst.EVT_PURCHASE_FINISHED == evtId) {
                    // Missing order ids are sent as empty text, and a missing pay_method as
                    // unknown.
                    jsPayload.put("cp_order_id", jsEvtParams.optString(QCDataAPIConst.kPayCpOrderId, ""));
                    jsPayload.put("chan_order_id", jsEvtParams.optString(QCDataAPIConst.kPayChannelOrderId, ""));
                    jsPayload.put("pay_method", jsEvtParams.optString(QCDataAPIConst.kPayMethod, "unknown"));
                }
                break;
            }
            case QCDataAPIConst.EVT_CHANNEL_LOGIN: {
                jsPayload.put("channel", jsEvtParams.getString(QCDataAPIConst.kChannel));
                jsPayload.put("token", jsEvtParams.getString(QCDataAPIConst.kChanAccount));
                break;
            }
            case QCDataAPIConst.EVT_CREATE_ROLE:
            case QCDataAPIConst.EVT_REWARDED_AD_LOAD:
            case QCDataAPIConst.EVT_REWARDED_AD_SHOW:
            case QCDataAPIConst.EVT_REWARDED_AD_REWARD:
            case QCDataAPIConst.EVT_ROLE_LOGIN: {
                // For these events role_id and server are optional and default to empty text and
                // "0". channel and chan_account are still required.
                jsPayload.put("role_id", jsEvtParams.optString(QCDataAPIConst.kRoleID, ""));
                jsPayload.put("server_id", String.valueOf(jsEvtParams.optInt(QCDataAPIConst.kServer, 0)));
                jsPayload.put("channel", jsEvtParams.getString(QCDataAPIConst.kChannel));
                jsPayload.put("token", jsEvtParams.getString(QCDataAPIConst.kChanAccount));
                break;
            }
            case QCDataAPIConst.EVT_FAILURE: {
                // The raw stored text is sent unchanged as a string, not as a nested object.
                jsPayload.put("error", evtParams);
            }
        }
    }

    /**
     * Returns false only when the row cannot be built; such a row is deleted. Send outcomes are
     * handled in the callback: the row is deleted only on a code 200 reply.
     */
    private static boolean reportLog(final QCEventLog logEntry, final Context ctx) {
        // Returns false without deleting the row, so the batch stops and the row stays for the
        // next read.
        if (0 == QCDataInternal.gameId) {
            Log.wtf(TAG, "No gameId specified");
            return false;
        }

        if (0 == QCDataInternal.flakeID) {
            Log.wtf(TAG, "No flakeID");
            return false;
        }

        final String androidId = DeviceInfo.getAndroidId(ctx);
        final String imei = DeviceInfo.getImei(ctx);
        final String oaid = DeviceInfo.getInstance().getOaid();

        // Built from the work id, the row UUID and the row id, so flakeID 42 and row 7 give
        // 42:<uuid>:7. A resent row keeps the same value.
        final String eventId = QCDataInternal.flakeID + ":" + logEntry.uuid + ":" + logEntry.id;
        final String mark = PropertiesUtil.getPropValue(mChannelProp, "channelMark");
        try {
            JSONObject jsLogEntry = new JSONObject();
            jsLogEntry.put("event", QCEventLog.getEventString(logEntry.event));
            jsLogEntry.put("event_id", eventId);
            // In seconds, as the logger stored it.
            jsLogEntry.put("event_at", logEntry.eventTime);
            jsLogEntry.put("game_version", QCDataInternal.gameVersion);
            jsLogEntry.put("android_id", androidId);
            jsLogEntry.put("imei", imei);
            jsLogEntry.put("oaid", oaid);
            jsLogEntry.put("terminal", Build.MODEL);
            jsLogEntry.put("brand", Build.BRAND);
            jsLogEntry.put("os_version", "android " + Build.VERSION.SDK_INT);
            jsLogEntry.put("src_ad_tag", mark);
            jsLogEntry.put("operators", logEntry.simOperator);
            jsLogEntry.put("net_type", logEntry.netType);
            putParams(logEntry.event, logEntry.params, jsLogEntry);

            if (QCDataInternal.isDebug) {
                Log.d(TAG, "log: " + logEntry.toString());
                Log.d(TAG, "gameId:" + QCDataInternal.gameId + " report " + jsLogEntry.toString());
            }
            // Uses the same host choice as the work-id request. The post is made with
            // sendHttpReqSync.
            final String url = QCDataInternal.getServerUrl("log_reporting", QCDataInternal.isDebug);
            HttpUtil.sendHttpReqSync(url, null, jsLogEntry.toString(), HttpUtil.Method.POST, null, null, new HttpUtil.Callback() {
                @Override
                public void onSuccess(String body) {
                    try {
                    JSONObject jsRspBody = new JSONObject(body);
                    int code = jsRspBody.getInt("code");
                    String message = jsRspBody.getString("message");
                    // Any code other than 200 goes through onError, so the row is kept and read
                    // again in a later batch.
                    if (200 != code) {
                        onError(code, message, null);
                        return;
                    }
                    QCEventLogger.deleteDataEvent(ctx, logEntry.id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.wtf(TAG, body);
                    }
                }

                @Override
                public void onError(int statusCode, String reason, Exception e) {
                    // A timeout resends the same row at once by calling reportLog again, with no
                    // limit on attempts.
                    if (e instanceof TimeoutException) {
                        reportLog(logEntry, ctx);
                        return;
                    }
                    Log.e(TAG, statusCode + ":" + reason);
                    if (null != e) e.printStackTrace();
                    Log.wtf(TAG, url);
                    // Other failures keep the row and pause for 30 seconds in the callback before
                    // returning.
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException ignored) {
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            QCEventLogger.deleteDataEvent(ctx, logEntry.id);
            return false;
        }
        // true is returned whether or not the send succeeded, so the loop goes on to the next row
        // in the batch.
        return true;
    }
}
