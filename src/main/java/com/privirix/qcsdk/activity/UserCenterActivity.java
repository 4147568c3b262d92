/*
 * Shows the current account and a grid of action buttons for it. onResume and
 * onConfigurationChanged both reload the layout, rebuild the grid through layoutActivity and
 * refresh the title and account name, so the screen follows the current account type and
 * orientation. layoutActivity chooses which actions appear from the account type and config flags,
 * then places them two per row in portrait and three per row in landscape. Each button's listener
 * forwards to a public onClick method, which hands the action to the platform object, opens a page
 * or shows a dialog. The activity registers itself with ActivityUtil on create and removes itself
 * on destroy.
 */
package com.privirix.qcsdk.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.ArrayList;
import java.util.List;

public class UserCenterActivity extends QCBaseActivity {
    /**
     * One grid entry: a drawable resource id for the left icon, a string resource id for the
     * label, and the click handler. Entries are built anew on every layoutActivity call.
     */
    private class FuncButton {
        int image;
        int text;
        View.OnClickListener listener;
    }

    private static final String TAG = "UserCenterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.qc_activity_user_center);

        // Registered here and removed again in onDestroy, so ActivityUtil holds this activity for
        // its whole lifetime.
        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The layout is reloaded before layoutActivity because layoutActivity appends rows to the
        // table. Starting from a fresh layout keeps rows from piling up each time the activity
        // resumes.
        setContentView(R.layout.qc_activity_user_center);

        layoutActivity();

        // 异形屏处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // adjustCutout is only reached on API 28 and above.
            adjustCutout();
        }

        TextView titleView = findViewById(R.id.title);
        // ACCT_TYPE_NONE means nobody is logged in. Every other type, guest included, gets the
        // current-account title.
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_NONE) {
            titleView.setText(R.string.qc_desc_not_login_yet);
        } else {
            titleView.setText(R.string.qc_current_account);
        }

        TextView acctView = findViewById(R.id.curr_acct);
        String uid = QCAccountDesc.getCurrAcct().getAcctName();
        // 游客账号名前加"游客"前缀
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_GUEST
                && !TextUtils.isEmpty(uid)) {
            // The prefix is only added to a non-empty name, so an empty guest name still ends up
            // as the dash below. For example, guest name 1234 is shown as 游客1234.
            uid = "游客" + uid;
        }
        // TextUtils.isEmpty covers both null and "", and either one is shown as "-".
        acctView.setText(TextUtils.isEmpty(uid) ? "-" : uid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This repeats the onResume refresh because the orientation may have changed, and the grid
        // uses a different column count and scale for each orientation.
        setContentView(R.layout.qc_activity_user_center);

        layoutActivity();

        // 异形屏处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            adjustCutout();
        }

        TextView titleView = findViewById(R.id.title);
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_NONE) {
            titleView.setText(R.string.qc_desc_not_login_yet);
        } else {
            titleView.setText(R.string.qc_current_account);
        }

        TextView acctView = findViewById(R.id.curr_acct);
        String uid = QCAccountDesc.getCurrAcct().getAcctName();
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_GUEST
                && !TextUtils.isEmpty(uid)) {
            uid = "游客" + uid;
        }
        acctView.setText(TextUtils.isEmpty(uid) ? "-" : uid);
    }

    /**
     * Builds all eight candidate buttons, keeps those allowed for this account and config, and
     * fills the center table row by row. Order: bind or change-password first, then service, group
     * and gift when enabled, then privacy, service protocol and logout last.
     */
    private void layoutActivity() {
        // 添加按钮到按钮列表
        FuncButton bindPhoneBtn = new FuncButton();
        bindPhoneBtn.image = R.drawable.qc_pic_chain;
        bindPhoneBtn.text = R.string.qc_user_center_bind;
        bindPhoneBtn.listener =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBindButton(v);
            }
        };

        FuncButton changePasswordBtn = new FuncButton();
        changePasswordBtn.image = R.drawable.qc_pic_secure_color;
        changePasswordBtn.text = R.string.qc_user_center_change_password;
        changePasswordBtn.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickChangePasswordButton(v);
            }
        };

        FuncButton serviceBtn = new FuncButton();
        serviceBtn.image = R.drawable.qc_pic_chat_service;
        serviceBtn.text = R.string.qc_user_center_service;
        serviceBtn.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickServiceButton(v);
            }
        };

        FuncButton qqGroupBtn = new FuncButton();
        qqGroupBtn.image = R.drawable.qc_pic_qq;
        qqGroupBtn.text = R.string.qc_user_center_qq_group;
        qqGroupBtn.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickQQGroupButton(v);
            }
        };

        FuncButton wxGiftBtn = new FuncButton();
        wxGiftBtn.image = R.drawable.qc_pic_gift;
        wxGiftBtn.text = R.string.qc_title_game_gift;
        wxGiftBtn.listener =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWxGift(v);
            }
        };

        FuncButton privacyBtn = new FuncButton();
        privacyBtn.image = R.drawable.qc_pic_guard_color;
        privacyBtn.text = R.string.qc_user_center_privacy_protocol;
        privacyBtn.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPrivacyButton(v);
            }
        };

        FuncButton protocolBtn = new FuncButton();
        protocolBtn.image = R.drawable.qc_pic_content;
        protocolBtn.text = R.string.qc_user_center_service_protocol;
        protocolBtn.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickProtocolButton(v);
            }
        };

        FuncButton logoutBtn = new FuncButton();
        logoutBtn.image = R.drawable.qc_pic_exit;
        logoutBtn.text = R.string.qc_user_center_logout;
        logoutBtn.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogoutButton(v);
            }
        };

        List<FuncButton> buttons = new ArrayList<>();

        // 游客可绑定账号，非游客可修改密码
        if (QCAccountDesc.getCurrAcct().getAcctType() == QCAccountManager.ACCT_TYPE_GUEST) {
            buttons.add(bindPhoneBtn);
        } else {
            buttons.add(changePasswordBtn);
        }
        if (QCConfigManager.getInstance().getServerConfigs().isCustomerServiceOn()) {
            // 客服按钮
            buttons.add(serviceBtn);
        }
        if (QCConfigManager.getGameSettingsInst().isShowQQBtn()) {
            // 是否显示QQ群按钮
            buttons.add(qqGroupBtn);
        }
        // The gift button needs a non-empty follow tip, which is the same text onClickWxGift later
        // shows.
        if (!TextUtils.isEmpty(QCConfigManager.getInstance().getServerConfigs().getWxFollowTip())) {
            // 是否显示微信关注按钮
            buttons.add(wxGiftBtn);
        }
        buttons.add(privacyBtn);
        buttons.add(protocolBtn);
        buttons.add(logoutBtn);

        int totalButtons = buttons.size();

        int idx = 0;
        int lastIndex = totalButtons - 1;
        int orientation = getResources().getConfiguration().orientation;

        // 按钮相关尺寸
        float scaleW, scaleH;
        // Scales are measured against 1080x720 in landscape and 720x1080 in portrait. For example,
        // a 2160x1080 landscape screen gives scaleW 2 and scaleH 1.5, so the 30-unit gap becomes
        // 60 px and the 40-unit row margin becomes 60 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scaleW = (float)getResources().getDisplayMetrics().widthPixels / 1080;
            scaleH = (float)getResources().getDisplayMetrics().heightPixels / 720;
        } else {
            scaleW = (float)getResources().getDisplayMetrics().widthPixels / 720;
            scaleH = (float)getResources().getDisplayMetrics().heightPixels / 1080;
        }

        // Layout布局参数设置
        TableLayout centerTable = findViewById(R.id.center_field);
        LayoutInflater inflater = getLayoutInflater();

        // Each pass builds one row and uses two buttons in portrait or three in landscape. For
        // example, five buttons give three portrait rows (0-1, 2-3, 4) or two landscape rows (0-2,
        // 3-4), and the unused trailing slot is hidden.
        while (idx <= lastIndex) {
            // 每行新的一个TableRow
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.CENTER);
            // TableLayout.LayoutParams is a MarginLayoutParams, which is what lets the bottom
            // margin be set through getLayoutParams further down.
            row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

            //设置每行第一列按钮
            row = (TableRow) inflater.inflate(R.layout.qc_sub_layout_user_center_btn,
                    row, true);

            // With attachToRoot true, inflate adds the button layout to the row and returns the
            // row itself, so the new button is child 0. Children follow the order button, gap,
            // button, then in landscape gap and button, which puts the later slots at 2 and 4.
            Button btn = (Button) row.getVirtualChildAt(0);
            btn.setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(buttons.get(idx).image), null, null, null);
            // idx advances on this line, so the listener is read at idx - 1 to stay on the same
            // entry.
            btn.setText(buttons.get(idx++).text);
            btn.setOnClickListener(buttons.get(idx - 1).listener);

            // 设置横向间隔
            View space = new View(this);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                space.setLayoutParams(new TableRow.LayoutParams((int) (40 * scaleW), 1));
            } else {
                space.setLayoutParams(new TableRow.LayoutParams((int) (30 * scaleW), 1));
            }
            // Inserted at position 1, between the first button and the one about to be inflated.
            row.addView(space, 1);

            // 每行第二列按钮如果有的话
            row = (TableRow) inflater.inflate(R.layout.qc_sub_layout_user_center_btn, row, true);

            // The second slot is always inflated. When the buttons run out it is made INVISIBLE,
            // which still takes up its space in the row, instead of being removed.
            if (idx <= lastIndex) {
                btn = (Button) row.getVirtualChildAt(2);
                btn.setCompoundDrawablesWithIntrinsicBounds(getResources()
                                .getDrawable(buttons.get(idx).image), null, null, null);
                btn.setText(buttons.get(idx++).text);
                btn.setOnClickListener(buttons.get(idx - 1).listener);
            } else {
                View nothingBtn = row.getVirtualChildAt(2);
                nothingBtn.setVisibility(View.INVISIBLE);
            }

            // Landscape only: a third column, with its own gap at index 3 and its button at index
            // 4.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 设置横向间隔
                View space1 = new View(this);
                space1.setLayoutParams(new TableRow.LayoutParams((int) (30 * scaleW), 1));
                row.addView(space1, 3);

                // 横屏时每行第三列按钮如果有的话
                row = (TableRow) inflater.inflate(R.layout.qc_sub_layout_user_center_btn, row, true);
                if (idx <= lastIndex) {
                    btn = (Button) row.getVirtualChildAt(4);
                    btn.setCompoundDrawablesWithIntrinsicBounds(getResources()
                                    .getDrawable(buttons.get(idx).image), null, null, null);
                    btn.setText(buttons.get(idx++).text);
                    btn.setOnClickListener(buttons.get(idx - 1).listener);
                } else {
                    View nothingBtn = row.getVirtualChildAt(4);
                    nothingBtn.setVisibility(View.INVISIBLE);
                }
            }

            // 添加行间空白
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
            // The margin is set on the params object before addView, so it takes effect when the
            // row joins the table.
            param.bottomMargin = (int) (40 * scaleH);

            // 将Row添加到TableLayout
            centerTable.addView(row);
        }
    }

    /**
     * These click handlers are public and take a View. They are reached through the FuncButton
     * listeners built in layoutActivity.
     */
    public void onClickBindButton(View v) {
        QCPlatformEx.getInstance().bindAccount(this);
    }

    public void onClickChangePasswordButton(View v) {
        QCPlatformEx.getInstance().changePassword(this);
    }

    public void onClickServiceButton(View v) {
        QCPlatformEx.getInstance().openServiceChat(this);
    }

    public void onClickQQGroupButton(View v) {
        QCPlatformEx.getInstance().joinQQGroup(this);
    }

    /**
     * Shows the server's follow tip in a dialog. Confirming passes this activity to
     * ActivityUtil.finishBaseActivity.
     */
    public void onClickWxGift(View v) {
        QCAlertDialog.create(this, getString(R.string.qc_title_game_gift),
                QCConfigManager.getInstance().getServerConfigs().getWxFollowTip())
                .setPositiveBtn(getString(R.string.qc_btn_confirm), new Runnable() {
                    @Override
                    public void run() {
                        ActivityUtil.finishBaseActivity(UserCenterActivity.this);
                    }
                })
                .show();
    }

    public void onClickPrivacyButton(View v) {
        QCSdkToolkit.openUrl(this, "https://www.sdk-vendor.example/agreement/privacy");
    }

    public void onClickProtocolButton(View v) {
        QCSdkToolkit.openUrl(this, "https://www.sdk-vendor.example/agreement/service");
    }

    public void onClickLogoutButton(View v) {
        QCPlatformEx.getInstance().logout(this);
    }
}
