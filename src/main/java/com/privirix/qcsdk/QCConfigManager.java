/*
 * Holds the SDK's configuration in two parts: game-supplied settings in a static, replaceable
 * GameSettings, and server-supplied flags in a ServerConfigs owned by the singleton. init builds a
 * GET request from the kGameId and kGameVersion properties plus device and channel headers. It
 * sends the request through HttpWrapper with a main URL and two backups, then copies the
 * response's data object into ServerConfigs. Along the way initState moves from None to Process
 * and then to Success or Failed. A static counter lets init call itself again until three
 * failures, after which the callback gets null. fetchQQGroupKey uses the same request shape once,
 * and both run responses through processRespMsg.
 */
package com.privirix.qcsdk;

import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QCConfigManager {
    /**
     * Values of ServerConfigs.initState; None holds until init first runs, Process while a fetch
     * is in flight, then Success or Failed.
     */
    static final int InitStateNone = 0;
    static final int InitStateProcess = 1;
    static final int InitStateSuccess = 2;
    static final int InitStateFailed = -1;

    /**
     * Settings the game gives the SDK; most accessors are synchronized, but the OAID flag and
     * permission methods are not. The permission getters return the live lists, so callers see
     * later additions and can change them.
     */
    public static class GameSettings {
        private int mGuestMode = 0;
        private boolean mLoginAfterInit = true;
        private boolean mShowQQBtn = true;
        private boolean mOaidEnabled = true;
        /**
         * Kept index-aligned with mPermissions by addDefaultPermissionAndHint and
         * setDefaultPermissionHint: the hint at index i belongs to the permission at index i.
         * addPermissionHint appends with no permission attached.
         */
        private ArrayList<String> mPermissionHint = new ArrayList<>(2);
        private ArrayList<String> mPermissions = new ArrayList<>(2);
        private ArrayList<String> mRequiredPermissions = new ArrayList<>(1);
        /**
         * In seconds, going by the setter's parameter; the default 3600 is one hour.
         */
        private long mGuestThreshold = 3600L;
        private long mGuestAlertThreshold = 0L;
        private String mGameVersion = null;

        synchronized public void setGuestMode(int mode) {
            mGuestMode = mode;
        }

        synchronized public int getGuestMode() {
            return mGuestMode;
        }

        synchronized public void setLoginAfterInit(boolean enabled) {
            mLoginAfterInit = enabled;
        }

        synchronized public boolean isLoginAfterInit() {
            return mLoginAfterInit;
        }

        synchronized public void setShowQQBtn(boolean showQQBtn) {
            mShowQQBtn = showQQBtn;
        }

        synchronized public boolean isShowQQBtn() {
            return mShowQQBtn;
        }

        public void setOaidEnabled(boolean enabled) {
            mOaidEnabled = enabled;
        }

        public boolean getOaidEnabled() {
            return mOaidEnabled;
        }

        synchronized public void addPermissionHint(String hint) {
            mPermissionHint.add(hint);
        }

        synchronized public List<String> getPermissionHints() {
            return mPermissionHint;
        }

        /**
         * Grows both lists together so the new hint lands at the permission's index. For a
         * permission already present it only fills in the hint, and only when the stored one is
         * empty; a non-empty hint is kept.
         */
        public void addDefaultPermissionAndHint(String permission, String hint) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
                mPermissionHint.add(hint);
            } else {
                setDefaultPermissionHint(permission, hint);
            }
        }
        
        /**
         * For an unknown permission indexOf gives -1, the padding loop never runs and the -1 check
         * skips the set, so nothing changes.
         */
        public void setDefaultPermissionHint(String permission, String hint) {
            int index = mPermissions.indexOf(permission);
            // A permission added without a hint gets empty hints up to its place first.
            while (mPermissionHint.size() <= index) {
                mPermissionHint.add("");
            }
            // Example: with three permissions and hints ["h"], a call for the third pads hints to
            // ["h", "", ""] and then sets index 2.
            if (index != -1 && TextUtils.isEmpty(mPermissionHint.get(index))) {
                mPermissionHint.set(index, hint);
            }
        }

        /**
         * Adds no hint, so the hint list can be shorter than this one until
         * setDefaultPermissionHint pads it. Returns false for a duplicate and leaves the list
         * unchanged.
         */
        public boolean addPermission(String permission) {
            if (mPermissions.contains(permission)) {
                return false;
            }
            mPermissions.add(permission);
            return true;
        }

        /**
         * Clears permissions and their hints.
         */
        public void clearPermissions() {
            mPermissions.clear();
            mPermissionHint.clear();
        }

        public List<String> getPermissions() {
            return mPermissions;
        }

        /**
         * Unlike addPermission, duplicates are not skipped here.
         */
        public void addRequiredPermission(String permission) {
            mRequiredPermissions.add(permission);
        }

        public List<String> getRequiredPermissions() {
            return mRequiredPermissions;
        }

        synchronized public void setGuestThreshold(long seconds) {
            mGuestThreshold = seconds;
        }

        synchronized public long getGuestThreshold(){
            return mGuestThreshold;
        }

        /**
         * Zero and negative inputs both store 0.
         */
        synchronized public void setGuestAlertThreshold(long seconds) {
            if (seconds <= 0) {
                mGuestAlertThreshold = 0L;
            } else {
                mGuestAlertThreshold = seconds;
            }
        }

        synchronized public long getGuestAlertThreshold(){
            return mGuestAlertThreshold;
        }

        synchronized public void setGameVersion(String version) {
            mGameVersion = version;
        }

        synchronized public String getGameVersion() {
            return mGameVersion;
        }
    }

    /**
     * Flags from the server's config response, filled only by init; setters are package-private,
     * so callers outside the package can only read them. Fields keep their defaults until a
     * response sets them. A response that throws partway leaves the fields set before the throw
     * updated.
     */
    public class ServerConfigs {
        private int initState = InitStateNone;
        private boolean allowQuickLogin = true;
        private boolean mAllowGuest = false;
        private boolean mForceRealName = true;
        private boolean mForceBindPhone = true;
        private boolean mForceActivation = false;
        private boolean mCustomerService = true;
        private long mGuestThreshold = 3600L;
        /**
         * -1 is both the default and what init stores when the response has no id.
         */
        private long mQiyuRobotId = -1L;
        private boolean mQiyuRobotFirst = true;
        private long mQiyuStaffId = -1L;
        private long mQiyuGroupId = -1L;
        private String mWxFollowTip = "";
        /**
         * Stays 0 until init reads service_version or privacy_version; an absent key also gives 0.
         */
        private int mSvcProtocolVer = 0;
        private int mPrivacyProtocolVer = 0;

        synchronized void setInitState(int state) {
            initState = state;
        }
        synchronized int getInitState() {
            return initState;
        }

        synchronized void setAllowQuickLogin(boolean allow) {
            allowQuickLogin = allow;
        }
        synchronized boolean getAllowQuickLogin() {
            return allowQuickLogin;
        }

        synchronized void setAllowGuest(boolean enabled) {
            mAllowGuest = enabled;
        }

        synchronized public boolean getAllowGuest() {
            return mAllowGuest;
        }

        synchronized void setForceRealName(boolean enabled) {
            mForceRealName = enabled;
        }

        synchronized public boolean getForceRealName() {
            return mForceRealName;
        }

        synchronized void setForceBindPhone(boolean enabled) {
            mForceBindPhone = enabled;
        }

        synchronized public boolean getForceBindPhone() {
            return mForceBindPhone;
        }

        synchronized void setForceActivation(boolean enabled) {
            mForceActivation = enabled;
        }

        synchronized public boolean getForceActivation() {
            return mForceActivation;
        }

        synchronized void setCustomerServiceOn(boolean enabled) {
            mCustomerService = enabled;
        }

        synchronized public boolean isCustomerServiceOn() {
            return mCustomerService;
        }

        synchronized void setQiyuRobotId(long id) {
            mQiyuRobotId = id;
        }

        synchronized public long getQiyuRobotId() {
            return mQiyuRobotId;
        }

        synchronized void setQiyuRobotFirst(boolean enabled) {
            mQiyuRobotFirst = enabled;
        }

        synchronized public boolean isQiyuRobotFirst() {
            return mQiyuRobotFirst;
        }

        synchronized void setQiyuStaffId(long id) {
            mQiyuStaffId = id;
        }

        synchronized public long getQiyuStaffId() {
            return mQiyuStaffId;
        }

        synchronized void setQiyuGroupId(long id) {
            mQiyuGroupId = id;
        }
        synchronized public long getQiyuGroupId() {
            return mQiyuGroupId;
        }

        synchronized void setWxFollowTip(String tip) {
            mWxFollowTip = tip;
        }

        synchronized public String getWxFollowTip() {
            return mWxFollowTip;
        }

        synchronized void setSvcProtocolVer(int ver) {
            mSvcProtocolVer = ver;
        }

        synchronized public int getSvcProtocolVer() {
            return mSvcProtocolVer;
        }

        synchronized void setPrivacyProtocolVer(int ver) {
            mPrivacyProtocolVer = ver;
        }

        synchronized public int getPrivacyProtocolVer() {
            return mPrivacyProtocolVer;
        }

        synchronized void setGuestThreshold(long seconds) {
            mGuestThreshold = seconds;
        }

        synchronized public long getGuestThreshold(){
            return mGuestThreshold;
        }
    }

    private static final String TAG = "QCConfigManager";
    /**
     * Created eagerly. sGameSettings is static as well, and resetGameSettingsInst replaces it, so
     * a caller holding an old reference keeps the old settings.
     */
    private static QCConfigManager sInstance = new QCConfigManager();
    private static GameSettings sGameSettings = new GameSettings();
    private ServerConfigs mSvrConfigs = new ServerConfigs();
    /**
     * Counts failed attempts across init's calls to itself. It resets to 0 on success and on the
     * final failure, so the next init starts a fresh count of three.
     */
    private static int retryCount = 0;

    public static GameSettings getGameSettingsInst() {
        return sGameSettings;
    }

    /**
     * Discards every setting, permission lists included, by replacing the instance rather than
     * clearing it.
     */
    static void resetGameSettingsInst() {
        sGameSettings = new GameSettings();
    }

    public ServerConfigs getServerConfigs() {
        return mSvrConfigs;
    }

    public static QCConfigManager getInstance() {
        return sInstance;
    }

    /**
     * Works asynchronously: the callback gets a new Object on success and null after failure,
     * possibly only after recursive retries. Each retry rebuilds params and headers from scratch,
     * so property changes between attempts are picked up.
     */
    public void init(final AsyncCallback<Object> callback)  {
        HashMap<String, Object> params = new HashMap<>();
        params.put("game_id", PropertiesUtil.getPropertyValue("kGameId"));
        String gameVer = PropertiesUtil.getPropertyValue("kGameVersion");
        Log.d(TAG, "init: game_version = " + gameVer);
        // version is left out when kGameVersion is empty or unset.
        if (!TextUtils.isEmpty(gameVer)) {
            params.put("version", gameVer);
        }
        params.put("os", "android");

        String urlParams = QCSdkToolkit.generateUrlParams(params);
        String url = String.format("%s?%s", "https://sdk-main.example/v3/game/config", urlParams);

        HashMap<String, String> headers = null;
        String dispatchId = QCSdkToolkit.getDispatchId();
        // Headers exist only when there is a dispatch id, and the channel mark is added only
        // alongside it; otherwise headers stays null.
        if (dispatchId != null) {
            headers = new HashMap<>();
            headers.put("X-Device-Id", dispatchId);

            String channel = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(channel)) {
                headers.put("X-Channel-Mark",channel);
            }
        }

        // Set before sending, so readers of initState can tell a fetch is in flight.
        mSvrConfigs.setInitState(InitStateProcess);

        HttpWrapper wrapper = new HttpWrapper();
        // All three URLs carry the same urlParams; the main one is built with String.format and
        // the backups by concatenation, giving the same query.
        wrapper.sendHttpReq(new String[]{url
                , "https://sdk-backup1.example/v3/game/config?" + urlParams
                , "https://sdk-backup2.example/v3/game/config?" + urlParams}
                , headers, null, HttpUtil.Method.GET, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String msg) {
                // null here covers a null body, a non-200 code, malformed JSON or a missing data
                // object, and every one of these counts as a failed attempt.
                JSONObject dataObj = processRespMsg(msg, R.string.qc_fetch_config_failed);
                if (null == dataObj) {
                    // Retry up to three times before giving up
                    ++retryCount;
                    // Example: the first two failures call init again with retryCount at 1 and 2;
                    // the third brings it to 3, resets it to 0 and ends in Failed.
                    if (retryCount >= 3) {
                        retryCount = 0;
                        CtxUtil.showToast(R.string.qc_fetch_config_failed);
                        mSvrConfigs.setInitState(InitStateFailed);
                        if (callback != null) {
                            callback.execute(null);
                        }
                    } else {
                        init(callback);
                    }
                    return;
                }

                // getBoolean throws when is_guest, is_identify, is_mobile or is_activation_code is
                // missing. That lands in the catch block, which resets retryCount, marks the state
                // Failed and gives callback null.
                try {
                    QCLog.d(TAG, "onSuccess: " + dataObj.toString());
                    mSvrConfigs.setAllowGuest(dataObj.getBoolean("is_guest"));
                    mSvrConfigs.setForceRealName(dataObj.getBoolean("is_identify"));
                    mSvrConfigs.setForceBindPhone(dataObj.getBoolean("is_mobile"));
                    mSvrConfigs.setForceActivation(dataObj.getBoolean("is_activation_code"));
                    mSvrConfigs.setCustomerServiceOn(dataObj.optBoolean("is_service", true));
                    long qiyuRobotId;
                    long qiyuStaffId;
                    long qiyuGroupId;
                    // guest_threshold replaces the current value only when positive; 0, a negative
                    // value or a missing key keep what is there.
                    long guestThreshold = dataObj.optLong("guest_threshold", 0L);
                    if (guestThreshold > 0L) {
                        mSvrConfigs.setGuestThreshold(guestThreshold);
                    }

                    // When optLong gives -1 the value is read again with optInt; a missing key
                    // still yields -1, so getQiyuRobotId reports -1 when there is no id.
                    qiyuRobotId = dataObj.optLong("qiyu_robotid", -1L);
                    if (qiyuRobotId == -1L) {
                        qiyuRobotId = dataObj.optInt("qiyu_robotid", -1);
                    }
                    mSvrConfigs.setQiyuRobotId(qiyuRobotId);

                    // Same optLong-then-optInt reading as the robot id.
                    qiyuGroupId = dataObj.optLong("qiyu_groupid", -1L);
                    if (qiyuGroupId == -1L) {
                        qiyuGroupId = dataObj.optInt("qiyu_groupid", -1);
                    }
                    mSvrConfigs.setQiyuGroupId(qiyuGroupId);

                    qiyuStaffId = dataObj.optLong("qiyu_staffid", -1L);
                    if (qiyuStaffId == -1L) {
                        qiyuStaffId = dataObj.optInt("qiyu_staffid", -1);
                    }
                    mSvrConfigs.setQiyuStaffId(qiyuStaffId);
                    // Defaults to true when absent, matching the field's default.
                    boolean qyRobotFirst = dataObj.optBoolean("qiyu_robotfirst", true);
                    mSvrConfigs.setQiyuRobotFirst(qyRobotFirst);

                    String wxFollowTip = dataObj.optString("wechat_follow_tip", "");
                    mSvrConfigs.setWxFollowTip(wxFollowTip);

                    int privacyVer = dataObj.optInt("privacy_version", 0);
                    mSvrConfigs.setPrivacyProtocolVer(privacyVer);

                    int svcVer = dataObj.optInt("service_version", 0);
                    mSvrConfigs.setSvcProtocolVer(svcVer);

                    // Reset before the callback, so a later init starts counting from zero.
                    retryCount = 0;
                    mSvrConfigs.setInitState(InitStateSuccess);

                    // A non-null argument signals success; its contents carry nothing.
                    if (callback != null) {
                        callback.execute(new Object());
                    }
                } catch (Exception e) {
                    // Unlike the null-data branch, a parse error here ends at once without a
                    // retry.
                    e.printStackTrace();
                    retryCount = 0;
                    mSvrConfigs.setInitState(InitStateFailed);
                    CtxUtil.showToast(R.string.qc_fetch_config_failed);
                    if (callback != null) {
                        callback.execute(null);
                    }
                }
            }

            @Override
            public void onError(int statusCode, String msg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, statusCode, msg, e);
                // Shares retryCount with the null-data branch in onSuccess, so a mix of HTTP
                // errors and bad responses counts toward the same limit of three.
                ++retryCount;
                if (retryCount >= 3) {
                    retryCount = 0;
                    mSvrConfigs.setInitState(InitStateFailed);
                    CtxUtil.showToast(R.string.qc_fetch_config_failed, true);
                    if (callback != null) {
                        callback.execute(null);
                    }
                } else {
                    // A retry keeps the state at Process; only the final failure sets Failed.
                    init(callback);
                }
            }
        });
    }

    /**
     * Delivers the QQ group key to callback, or null on HTTP error, a response without a data
     * object or a missing android_key.
     */
    public void fetchQQGroupKey(final AsyncCallback<String> callback) {
        // No retries and no state change here: any failure hands null to the callback once.
        HashMap<String, Object> params = new HashMap<>();
        params.put("game_id", PropertiesUtil.getPropertyValue("kGameId"));
        // The channel query value comes from the QCChannelMark app meta-data, while the header's
        // channel mark comes from getChannelMark; the two are read separately.
        String channel = CtxUtil.getAppMetaDataString("QCChannelMark");
        if (channel != null) {
            params.put("channel", channel);
        }

        String urlParams = QCSdkToolkit.generateUrlParams(params);
        HashMap<String, String> headers = null;
        String dispatchId = QCSdkToolkit.getDispatchId();
        if (dispatchId != null) {
            headers = new HashMap<>();
            headers.put("X-Device-Id", dispatchId);

            String markId = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(markId)) {
                headers.put("X-Channel-Mark",markId);
            }
        }

        String url = String.format("%s?%s", "https://sdk-main.example/v3/game/qq-group", urlParams);
        HttpWrapper wrapper = new HttpWrapper();
        wrapper.sendHttpReq(new String[]{url
                , "https://sdk-backup1.example/v3/game/qq-group?" + urlParams
                , "https://sdk-backup2.example/v3/game/qq-group?" + urlParams}
                , headers, null, HttpUtil.Method.GET, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String msg) {
                JSONObject dataObj = processRespMsg(msg, R.string.qc_fetch_config_failed);
                if (null == dataObj) {
                    if (callback != null) {
                        callback.execute(null);
                    }
                    return;
                }

                try {
                    // getString throws when android_key is missing, and the catch turns that into
                    // a toast and a null result.
                    String key = dataObj.getString("android_key");

                    if (callback != null) {
                        callback.execute(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CtxUtil.showToast(R.string.qc_fetch_config_failed);
                    if (callback != null) {
                        callback.execute(null);
                    }
                }
            }

            @Override
            public void onError(int statusCode, String msg, Exception e) {
                // An HTTP error gives null without a toast, unlike init's final failure.
                QCSdkToolkit.printHttpError(TAG, statusCode, msg, e);
                if (callback != null) {
                    callback.execute(null);
                }
            }
        });
    }

    /**
     * Turns a response body into its data object or null. A null body toasts hintStringId unless
     * it is 0. Example: {"code":200,"data":{...}} yields the inner object, {"code":200} yields
     * null through optJSONObject, and {"code":500,"message":"m"} toasts m and returns null.
     */
    private JSONObject processRespMsg(String msg, int hintStringId) {
        if (msg == null) {
            if (hintStringId != 0) {
                CtxUtil.showToast(hintStringId);
            }
            return null;
        }

        try {
            JSONObject jsonObj = new JSONObject(msg);
            int status = jsonObj.getInt("code");
            if (200 != status) {
                String statusMsg = jsonObj.getString("message");
                CtxUtil.showToast(statusMsg);
                return null;
            } else {
                return jsonObj.optJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
