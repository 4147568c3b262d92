package com.privirix.qcsdk;

import android.app.Activity;
import android.content.Context;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.GlideImageLoader;
import com.privirix.qcsdk.util.ActivityUtil;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer-service chat (Qiyu). The chat goes to the robot, staff and group of the server config,
 * and changes of the unread count reach the game as FuncCustomerService callbacks.
 */
public class QYModule {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static QYModule sInstance = new QYModule();

    public static QYModule getInstance() {
        return sInstance;
    }

    /** One listener, registered again by each init, so that each change reaches the game once. */
    private final UnreadCountChangeListener mUnreadListener = new UnreadCountChangeListener() {
        @Override
        public void onUnreadCountChange(int count) {
            try {
                JSONObject msg = new JSONObject();
                // Carries the category and the new count. A count of 0 is reported like any other.
                msg.put(SDKPubConst.kCategory, SDKPubConst.CategoryMsgCntChg);
                msg.put(SDKPubConst.kCount, count);
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncCustomerService,
                        SDKPubConst.ResultSuccess, msg.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    void init(Context context) {
        // The app key comes from the manifest meta-data "QiyuAppKey".
        Unicorn.init(context, CtxUtil.getAppMetaDataString("QiyuAppKey"), new YSFOptions(),
                new GlideImageLoader(context));
        Unicorn.addUnreadCountChangeListener(mUnreadListener, true);
    }

    void openServiceChat(Activity activity) {
        QCConfigManager.ServerConfigs configs = QCConfigManager.getInstance().getServerConfigs();
        // When the server config turns the chat off, the game gets ResultFailed with a null msg
        // and no chat opens.
        if (!configs.isCustomerServiceOn()) {
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncCustomerService, SDKPubConst.ResultFailed, null);
            return;
        }

        // A logged-in player chats under the account name; otherwise anonymously.
        QCAccountDesc acct = QCAccountDesc.getCurrAcct();
        if (acct.getLoginType() != QCAccountManager.LOGIN_TYPE_NONE) {
            YSFUserInfo userInfo = new YSFUserInfo();
            userInfo.userId = acct.getAcctName();
            Unicorn.setUserInfo(userInfo);
        }

        // The app label serves as both the window title and the source title.
        String title = ActivityUtil.getAppLabel();
        ConsultSource source = new ConsultSource(null, title, null);
        // Robot, staff, group and robot-first all come from the server config unchanged.
        source.robotId = configs.getQiyuRobotId();
        source.staffId = configs.getQiyuStaffId();
        source.groupId = configs.getQiyuGroupId();
        source.robotFirst = configs.isQiyuRobotFirst();
        Unicorn.openServiceActivity(activity, title, source);
    }

    int getUnreadCount() {
        return Unicorn.getUnreadCount();
    }

    public void logout() {
        Unicorn.logout();
    }
}
