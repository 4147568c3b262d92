/*
 * Validates game events, adds the shared account fields and queues each event for upload. init
 * stores the game id, version and debug flag in QCDataInternal, then starts the local store and
 * the upload thread. logEvent parses the parameters and sends each event id to its handler. Each
 * handler checks the fields it needs and adds the channel account and channel saved at the last
 * login. It then passes a fresh UUID, the event id, the JSON text and the current time in
 * milliseconds to QCEventLogger.insertDataEvent. A true result means the row was handed to a
 * background thread, not that it was sent.
 */
package com.privirix.android.data.qcsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.privirix.android.channel.util.DeviceInfo;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class QCDataAPI {

    /**
     * Must run before any logEvent call, because every handler uses the context stored here. The
     * application context is kept instead of the caller's context because it lives as long as the
     * process.
     */
    public static boolean init(Context context, JSONObject jsInitParam) {
        QCDataInternal.appContext = context.getApplicationContext();

        try {
            // game_id is required. getInt throws when it is missing or not numeric, and init then
            // returns false before either background thread starts.
            QCDataInternal.gameId = jsInitParam.getInt(QCDataAPIConst.kGameID);
            QCDataInternal.gameVersion = jsInitParam.optString(QCDataAPIConst.kGameVersion, "0");
            QCDataInternal.isDebug =jsInitParam.optBoolean("debug", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // The settings must be stored first because both threads read them. The logger thread
        // builds the work-id URL from gameId, and the reporter checks gameId and sends
        // gameVersion.
        QCEventLogger.init(QCDataInternal.appContext);
        QCEventReporter.init(QCDataInternal.appContext);

        return true;
    }

    /**
     * Takes the parameters as JSON text. Text that does not parse returns false and stores
     * nothing.
     */
    public static boolean logEvent(int evtId, String evtParams) {
        try {
            final JSONObject jsParams = new JSONObject(evtParams);
            return logEvent(evtId, jsParams);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean logEvent(int evtId, JSONObject jsParams) {
        return logEventImpl(QCDataInternal.appContext, evtId, jsParams);
    }

    /**
     * Any id without a case, such as 1, returns false and stores nothing. The two purchase ids
     * share one handler, as do the three rewarded-ad ids, and evtId is passed along so the stored
     * row keeps the exact id.
     */
    private static boolean logEventImpl(Context appContext, int evtId, JSONObject jsParams) {
        boolean result = false;
        switch (evtId) {
            case QCDataAPIConst.EVT_PURCHASE_FINISHED:
            case QCDataAPIConst.EVT_PURCHASE: {
                result = logPurchase(appContext, evtId, jsParams);
                break;
            }
            case QCDataAPIConst.EVT_CHANNEL_LOGIN: {
                result = logLogin(appContext, jsParams);
                break;
            }
            case QCDataAPIConst.EVT_ACTIVATE: {
                result = logActivation(appContext, jsParams);
                break;
            }
            case QCDataAPIConst.EVT_CREATE_ROLE: {
                result = logCreateRole(appContext, jsParams);
                break;
            }
            case QCDataAPIConst.EVT_ROLE_LOGIN: {
                result = logRoleLogin(appContext, jsParams);
                break;
            }
            case QCDataAPIConst.EVT_PUT_CART: {
                result = logPutInCart(appContext, jsParams);
                break;
            }
            case QCDataAPIConst.EVT_REWARDED_AD_LOAD:
            case QCDataAPIConst.EVT_REWARDED_AD_SHOW:
            case QCDataAPIConst.EVT_REWARDED_AD_REWARD: {
                result = logRewardedAdEvent(appContext, evtId, jsParams);
                break;
            }
            case QCDataAPIConst.EVT_FAILURE: {
                result = logFailureEvent(appContext, jsParams);
            }
        }
        return result;
    }

    /**
     * Records activation once per app data. The first call stores the event and saves its time in
     * milliseconds under kActivateTime. Later calls only reload that time as seconds and return
     * true without storing anything.
     */
    private static boolean logActivation(Context appContext, JSONObject jsParams) {
        final SharedPreferences prefs = appContext.getSharedPreferences(QCDataInternal.sharedPrefFile, Context.MODE_PRIVATE);
        QCDataInternal.activateTime = prefs.getLong(QCDataInternal.kActivateTime, 0) / 1000;
        if (0 == QCDataInternal.activateTime) {
            try {
                // 首次激活
                String androidId = DeviceInfo.getAndroidId(appContext);
                // Device ids that cannot be read are sent as empty strings, not left out.
                if(androidId == null) {
                    androidId = "";
                }
                String imei = DeviceInfo.getImei(appContext);
                if(imei == null) {
                    imei = "";
                }
                final String uuid = UUID.randomUUID().toString();

                JSONObject evtParams = new JSONObject();
                evtParams.put("android_id", androidId);
                evtParams.put("imei", imei);
                evtParams.put("oaid", DeviceInfo.getInstance().getOaid());
                evtParams.put("os_version", "android " + Build.VERSION.SDK_INT);
                // channel is required. Without it getString throws, false is returned and no time
                // is saved, so the next activation call tries again.
                evtParams.put(QCDataAPIConst.kChannel, jsParams.getString(QCDataAPIConst.kChannel));
                
                // The same millisecond value goes into the row, where the logger stores it as
                // seconds, and into prefs.
                final long lActivateTime = System.currentTimeMillis();
                QCEventLogger.insertDataEvent(appContext, uuid, QCDataAPIConst.EVT_ACTIVATE,
                        evtParams.toString(), lActivateTime);

                // The in-memory copy is in seconds, but prefs keep milliseconds. For example,
                // 1700000000123 ms becomes 1700000000 here, as it does when prefs are read back.
                QCDataInternal.activateTime = lActivateTime / 1000;
                // The time is saved only after the row is handed to the logger, so activation is
                // not marked done unless an event was queued.
                prefs.edit().putLong(QCDataInternal.kActivateTime, lActivateTime).apply();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }


    /**
     * Both chan_account and channel are required. Their values are kept in QCDataInternal and
     * later added to create-role, cart, purchase, ad and failure events, so a login event needs to
     * be logged before those.
     */
    private static boolean logLogin(Context appContext, JSONObject jsParams) {
        if (null == jsParams)
            return false;
        try {
            QCDataInternal.logChanAccount = jsParams.getString(QCDataAPIConst.kChanAccount);
            QCDataInternal.logChannel = jsParams.getString(QCDataAPIConst.kChannel);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        final String uuid = UUID.randomUUID().toString();
        // The event time is taken when the handler runs, in milliseconds. The logger turns it into
        // seconds.
        final long lEvtTime = System.currentTimeMillis();
        QCEventLogger.insertDataEvent(appContext, uuid, QCDataAPIConst.EVT_CHANNEL_LOGIN,
                jsParams.toString(), lEvtTime);
        return true;
    }

    /**
     * Fills chan_account and channel from the last login only where the caller gave none, so
     * values passed in win. No field is required, so only a null object fails.
     */
    private static boolean logCreateRole(Context appContext, JSONObject jsParams) {
        if (null == jsParams)
            return false;

        try {
            final String roleId = jsParams.optString(QCDataAPIConst.kRoleID);
            final String server = jsParams.optString(QCDataAPIConst.kServer);
            if (!jsParams.has(QCDataAPIConst.kChanAccount)) {
                jsParams.put(QCDataAPIConst.kChanAccount, QCDataInternal.logChanAccount);
            }
            if (!jsParams.has(QCDataAPIConst.kChannel)) {
                jsParams.put(QCDataAPIConst.kChannel, QCDataInternal.logChannel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        final String uuid = UUID.randomUUID().toString();
        final long lEvtTime = System.currentTimeMillis();
        QCEventLogger.insertDataEvent(appContext, uuid, QCDataAPIConst.EVT_CREATE_ROLE,
                jsParams.toString(), lEvtTime);
        return true;
    }

    /**
     * Needs chan_account, channel, role_id and server. The account and channel are stored before
     * role_id and server are checked. A call that lacks role_id or server still replaces the
     * stored pair, but returns false.
     */
    private static boolean logRoleLogin(Context appContext, JSONObject jsParams) {
        if (null == jsParams)
            return false;
        
        try {
            QCDataInternal.logChanAccount = jsParams.getString(QCDataAPIConst.kChanAccount);
            QCDataInternal.logChannel = jsParams.getString(QCDataAPIConst.kChannel);
            final String roleId = jsParams.getString(QCDataAPIConst.kRoleID);
            final String server = jsParams.getString(QCDataAPIConst.kServer);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        final String uuid = UUID.randomUUID().toString();
        final long lEvtTime = System.currentTimeMillis();
        QCEventLogger.insertDataEvent(appContext, uuid, QCDataAPIConst.EVT_ROLE_LOGIN,
                jsParams.toString(), lEvtTime);
        return true;
    }

    /**
     * sku and an integer quantity are required. chan_account and channel are then always
     * overwritten with the last login's values, whatever the caller passed.
     */
    private static boolean logPutInCart(Context appContext, JSONObject jsParams) {
        if (null == jsParams)
            return false;

        try {
            final String sku = jsParams.getString(QCDataAPIConst.kSku);
            final int quantity = jsParams.getInt(QCDataAPIConst.kQuantity);
            final String server = jsParams.optString(QCDataAPIConst.kServer);
            final String roleId = jsParams.optString(QCDataAPIConst.kRoleID);
            jsParams.put(QCDataAPIConst.kChanAccount, QCDataInternal.logChanAccount);
            jsParams.put(QCDataAPIConst.kChannel, QCDataInternal.logChannel);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        final String uuid = UUID.randomUUID().toString();
        final long lEvtTime = System.currentTimeMillis();
        QCEventLogger.insertDataEvent(appContext, uuid, QCDataAPIConst.EVT_PUT_CART,
                jsParams.toString(), lEvtTime);
        return true;
    }

    /**
     * Each purchase needs sku, sku_desc, integer price and cny_price, currency_code and quantity.
     * getLong and getInt throw when a value is missing or not numeric, and the handler then
     * returns false.
     */
    private static boolean logPurchase(Context appContext, int evtId, JSONObject jsParams) {
        if (null == jsParams)
            return false;

        try {
            final String sku = jsParams.getString(QCDataAPIConst.kSku);
            final String skuDesc = jsParams.getString(QCDataAPIConst.kSkuDesc);
            final long price = jsParams.getLong(QCDataAPIConst.kPrice);
            final long cnyPrice = jsParams.getLong(QCDataAPIConst.kCnyPrice);
            final String currencyCode = jsParams.getString(QCDataAPIConst.kCurrencyCode);
            final int quantity = jsParams.getInt(QCDataAPIConst.kQuantity);
            final String server = jsParams.optString(QCDataAPIConst.kServer);
            final String roleId = jsParams.optString(QCDataAPIConst.kRoleID);
            // A finished purchase must also carry both order ids. pay_method falls back to the
            // login channel, so a call without it after a login on channel "x" stores pay_method
            // "x".
            if (QCDataAPIConst.EVT_PURCHASE_FINISHED == evtId) {
                final String cpOrderId = jsParams.getString(QCDataAPIConst.kPayCpOrderId);
                final String channelOrderId = jsParams.getString(QCDataAPIConst.kPayChannelOrderId);
                if (!jsParams.has(QCDataAPIConst.kPayMethod)) {
                    jsParams.put(QCDataAPIConst.kPayMethod, QCDataInternal.logChannel);
                }
            }
            // The account and channel from the last login replace anything the caller passed, here
            // and in the cart, ad and failure handlers.
            jsParams.put(QCDataAPIConst.kChanAccount, QCDataInternal.logChanAccount);
            jsParams.put(QCDataAPIConst.kChannel, QCDataInternal.logChannel);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        final String uuid = UUID.randomUUID().toString();
        final long lEvtTime = System.currentTimeMillis();
        QCEventLogger.insertDataEvent(appContext, uuid, evtId, jsParams.toString(), lEvtTime);
        return true;
    }

    /**
     * channel must be present in the input, even though its value is then replaced by the channel
     * from the last login.
     */
    private static boolean logRewardedAdEvent(Context appContext, int evtId, JSONObject jsParams) {
        if (null == jsParams)
            return false;

        try {
            final String server = jsParams.optString(QCDataAPIConst.kServer);
            final String roleId = jsParams.optString(QCDataAPIConst.kRoleID);
            final String channel = jsParams.getString(QCDataAPIConst.kChannel);
            jsParams.put(QCDataAPIConst.kChanAccount, QCDataInternal.logChanAccount);
            jsParams.put(QCDataAPIConst.kChannel, QCDataInternal.logChannel);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        final String uuid = UUID.randomUUID().toString();
        final long lEvtTime = System.currentTimeMillis();
        QCEventLogger.insertDataEvent(appContext, uuid, evtId, jsParams.toString(), lEvtTime);
        return true;
    }

    /**
     * Only an integer event field is required. The reporter sends the whole stored JSON text under
     * error rather than picking fields out of it.
     */
    private static boolean logFailureEvent(Context appContext, JSONObject jsParams) {
        if (null == jsParams)
            return false;

        try {
            final int evt = jsParams.getInt(QCDataAPIConst.kEvent);
            final String server = jsParams.optString(QCDataAPIConst.kServer);
            final String roleId = jsParams.optString(QCDataAPIConst.kRoleID);
            jsParams.put(QCDataAPIConst.kChanAccount, QCDataInternal.logChanAccount);
            jsParams.put(QCDataAPIConst.kChannel, QCDataInternal.logChannel);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        final String uuid = UUID.randomUUID().toString();
        final long lEvtTime = System.currentTimeMillis();
        QCEventLogger.insertDataEvent(appContext, uuid, QCDataAPIConst.EVT_FAILURE, jsParams.toString(), lEvtTime);
        return true;
    }
}
