/*
 * Holds shared constants: function ids and result codes, request codes, a notification id, and
 * string keys. RegisterBindActivity uses FuncBindAccount with ResultCancelled to report a
 * cancelled bind before logging out.
 */
package com.privirix.qcsdk.activity;

public class SDKPubConst {
    /**
     * Identifies which function a callback reports on, passed as the first argument of
     * QCPlatformEx.callback.
     */
    public static final int FuncInit = 1;
    public static final int FuncLogin = 2;
    public static final int FuncLogout = 3;
    public static final int FuncPurchase = 4;
    public static final int FuncExit = 5;
    /**
     * Function ids are not contiguous: 10, 11 and 22 follow 5.
     */
    public static final int FuncRealName = 10;
    public static final int FuncBindAccount = 11;
    public static final int FuncCustomerService = 22;

    /**
     * Category value, kept apart from the function ids even though both start at 1.
     */
    public static final int CategoryMsgCntChg = 1;

    /**
     * Result codes passed with a function id: zero means success, and the negative values separate
     * cancellation (-1) from failure (-2).
     */
    public static final int ResultSuccess = 0;
    public static final int ResultCancelled = -1;
    public static final int ResultFailed = -2;

    /**
     * Unlike the constants above, this field and the request codes below are not final, so any
     * code can reassign them at runtime.
     */
    public static int ID_GuestNotification = 1000;

    /**
     * The request codes shown are all distinct from one another, so a result can be matched to the
     * request that caused it.
     */
    public static int RC_BindSelect = 888;
    public static int RC_ReLogin = 45050;
    public static int RC_Payment = 8848;
    public static int RC_MsgDialog = 555;
    public static int RC_RegisterClause = 222;
    public static int RC_RealName = 444;
    public static int RC_GuestNotification = 454;
    public static int RC_GuestStorage = 455;
    public static int RC_Register = 451;
    public static int RC_LoginPermission = 450;
    public static int RC_Protocol_Dialog = 452;

    public static int RC_WelcomePermission = 453;

    /**
     * Key names, each a fixed string, used where values are stored or read by name.
     */
    public static final String kChannel = "channel";
    public static final String kGameId = "game_id";
    public static final String kCategory = "category";
    public static final String kCount = "count";
    public static final String kAccessToken = "access_token";
    public static final String kAccessTokenExpire = "token_expire";
    public static final String kUserId = "user_id";
    public static final String kGuestMode = "guest_mode";
    public static final String kGameVersion = "game_version";
    public static final String kQQSwitch = "qq_switch";
    public static final String kGuestThreshold = "guest_threshold";
    public static final String kGuestAlertThreshold = "guest_alert_threshold";
    public static final String kPlayQuota = "play_duration";
    public static final String kPayLimitOnce = "single_pay";
    public static final String kPayLimitMonth = "month_pay";
    public static final String kPayLimitLeft = "remainder_pay";

    public static final String kMessage = "message";
    public static final String kAge = "age";
    public static final String kPermissions = "permissions";

    public static final String kOaidEnabled = "oaid_enabled";
    /**
     * These two keys use camel case, unlike the snake-case keys around them, so the exact spelling
     * must be kept.
     */
    public static final String kProductId = "productId";
    public static final String kGameOrderId = "gameOrderId";

    public static final String kRequest = "request";
    public static final String kRequiredPermissions = "required_permissions";
    public static final String kPermissionHint = "permission_hint";
    public static final String kExtra = "extra";
    public static final String kLoginAfterInit = "login_after_init";
    public static final String kResult = "result";
}
