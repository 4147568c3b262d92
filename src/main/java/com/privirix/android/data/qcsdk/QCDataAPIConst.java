/*
 * Shared JSON keys and numeric event ids used by the public API, the stored rows and the upload
 * payload. The ids also index the name table in QCEventLog, where 3 becomes "income" and 7 becomes
 * "order", so changing an id changes the name sent to the server.
 */
package com.privirix.android.data.qcsdk;

public class QCDataAPIConst {
    public final static String kGameID = "game_id";
    public final static String kChanAccount = "chan_account";
    public final static String kGameVersion = "game_version";
    public final static String kRoleID = "role_id";
    public final static String kServer = "server";
    public final static String kChannel = "channel";
    public final static String kEvent = "event";
    public final static String kSku = "sku";
    public final static String kSkuDesc = "sku_desc";
    public final static String kQuantity = "quantity";
    public final static String kPrice = "price";
    public final static String kCnyPrice = "cny_price";
    public final static String kCurrencyCode = "currency_code";
    public final static String kPayChannelOrderId = "chan_order_id";
    public final static String kPayMethod = "pay_method";
    public final static String kPayCpOrderId = "cp_order_id";
    
    
    /**
     * Ids 2 to 11 each match the position of their name in QCEventLog. 911 lies past that table
     * and is named separately.
     */
    public final static int EVT_PURCHASE_FINISHED = 3;
    public final static int EVT_PURCHASE = 2;
    public final static int EVT_CHANNEL_LOGIN = 4;
    public final static int EVT_CREATE_ROLE = 6;
    public final static int EVT_ACTIVATE = 5;
    public final static int EVT_PUT_CART = 7;
    public final static int EVT_REWARDED_AD_LOAD = 8;
    public final static int EVT_REWARDED_AD_SHOW = 9;
    public final static int EVT_REWARDED_AD_REWARD = 10;
    public final static int EVT_ROLE_LOGIN = 11;
    public final static int EVT_FAILURE = 911;
}
