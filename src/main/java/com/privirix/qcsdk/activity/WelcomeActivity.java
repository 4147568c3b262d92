/*
 * Runs the agreement and permission step that comes before the SDK reports init success. doLayout
 * fills the clause text with an update notice when the stored agreed protocol versions are older
 * than the server's, and otherwise with the full welcome text plus permission hints. Confirming
 * requests any missing permissions. onRequestPermissionsResult and
 * requestRequiredPermissionsOrFinish then repeat until every required permission is granted, the
 * user is sent to system settings, or the user exits. finishWelcome stores the agreed versions,
 * reports activation on a first welcome, closes the screen and fires the init callback.
 */
package com.privirix.qcsdk.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {

    private static final String TAG = "Welcome";

    /**
     * Cleared only by the protocol-update branch of doLayout. finishWelcome reads it to decide
     * whether to report activation.
     */
    private boolean firstWelcome = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_welcome);

        ActivityUtil.addActivity(this);

        doLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityUtil.fullScreenMode(this);
    }

    private void doLayout() {
        TextView clauseView = findViewById(R.id.welcome_clause);
        // Both keys are written by finishWelcome as String.valueOf of the integer protocol
        // versions, and are parsed back as integers below.
        String lastSvcProtocolVer = PersistentUtil.getInstance().getPersistentValue("welcome_agree_svc_protocol");
        String lastPrivacyProtocolVer = PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy");

        // 之前同意过，但本次协议有更新需要重新同意
        if (!TextUtils.isEmpty(lastSvcProtocolVer) && !TextUtils.isEmpty(lastPrivacyProtocolVer)) {
            int svcVer = Integer.parseInt(lastSvcProtocolVer);
            int privacyVer = Integer.parseInt(lastPrivacyProtocolVer);
            // Either version being behind the server's triggers the update text. For example,
            // stored service 3 and privacy 2 against server 3 and 4 counts as an update, because 2
            // < 4.
            if (svcVer < QCConfigManager.getInstance().getServerConfigs().getSvcProtocolVer()
                    || privacyVer < QCConfigManager.getInstance().getServerConfigs().getPrivacyProtocolVer()) {
                TextView titleView = findViewById(R.id.welcome_title);
                titleView.setText(R.string.qc_title_protocol_update);

                clauseView.setText(R.string.qc_desc_protocol_update);
                clauseView.setMovementMethod(LinkMovementMethod.getInstance());

                if (clauseView.getText() instanceof Spannable) {
                    // 去掉超链接下划线并设置链接颜色
                    Spannable text = (Spannable) clauseView.getText();
                    // Each URLSpan is replaced by a URLSpanNoUnderline over the same start and
                    // end. The target URL stays the same and only the drawing changes.
                    URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
                    for (URLSpan span : spans) {
                        int start = text.getSpanStart(span);
                        int end = text.getSpanEnd(span);
                        text.removeSpan(span);
                        span = new URLSpanNoUnderline(span.getURL());
                        text.setSpan(span, start, end, 0);
                    }
                    clauseView.setText(text);
                }

                firstWelcome = false;

                // Returning here skips the welcome text and permission hints, so the update screen
                // shows only the update clause.
                return;
            }
        }

        // Reached on first run, when a stored version is missing, or when both stored versions are
        // already current.
        clauseView.setText(R.string.qc_desc_welcome1);
        {
            QCConfigManager.getGameSettingsInst().getPermissions();

            // 保证READ_PHONE_STATE存在权限说明
            QCConfigManager.getGameSettingsInst().addDefaultPermissionAndHint(Manifest.permission.READ_PHONE_STATE,
                    getString(R.string.qc_desc_permission_hint_phone_state));

            // 权限使用说明
            List<String> hints = QCConfigManager.getGameSettingsInst().getPermissionHints();
            // Hints are appended in list order between the two welcome strings. An empty list
            // simply joins the two strings.
            for (int i = 0; i < hints.size(); ++i)
                clauseView.append(hints.get(i));
        }
        clauseView.append(getText(R.string.qc_desc_welcome2));
        // LinkMovementMethod is what makes the link spans clickable.
        clauseView.setMovementMethod(LinkMovementMethod.getInstance());

        if (clauseView.getText() instanceof Spannable) {
            // 去掉超链接下划线并设置链接颜色
            Spannable text = (Spannable) clauseView.getText();
            URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                text.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL());
                text.setSpan(span, start, end, 0);
            }
            clauseView.setText(text);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.qc_welcome);
        doLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityUtil.removeActivity(this);
    }

    /**
     * For the back key, super.onKeyDown is skipped and false is returned, so the Activity's
     * default back handling is not started from this key event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽Back键
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first dialog button is given no action. Only the exit button runs code.
     */
    public void onClickDisagree(View view) {
        QCAlertDialog.create(this, getString(R.string.qc_title_disagree_protocol_warn),
                getString(R.string.qc_desc_protocol_disagree_warning))
                .setPositiveBtn(getString(R.string.qc_btn_back_to_see), null)
                .setNegativeBtn(getString(R.string.qc_btn_exit_game), new Runnable() {
                    // The task is closed according to API level: finishAffinity on API 16 to 20,
                    // finishAndRemoveTask from 21, and neither below 16. onTerminate and
                    // System.exit(0) then end the process.
                    @Override
                    public void run() {
                        // 退出游戏
                        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT
                                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            finishAffinity();
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            finishAndRemoveTask();

                        getApplication().onTerminate();
                        System.exit(0);
                    }
                }).show();
    }

    public void onClickConfirm(View view) {
        // Below API 23 permissions are granted at install, so there is nothing to request at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finishWelcome();
        } else {
            List<String> perms = QCConfigManager.getGameSettingsInst().getPermissions();
            List<String> requests = new ArrayList<>();
            // Every ungranted permission from the full list is requested. Only the required ones
            // are checked when the result comes back.
            for (String perm : perms)
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
                    requests.add(perm);

            if (requests.size() == 0) {
                finishWelcome();
            } else {
                // The answer arrives in onRequestPermissionsResult under RC_WelcomePermission.
                requestPermissions(requests.toArray(new String[0]), SDKPubConst.RC_WelcomePermission);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestRequiredPermissionsOrFinish() {
        List<String> perms = QCConfigManager.getGameSettingsInst().getRequiredPermissions();
        List<String> rejectedPerms = new ArrayList<>();
        // Starts true and is cleared by any missing permission that has no rationale. When nothing
        // is missing its value is not used.
        boolean rationale = true;
        for (String perm : perms) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                rejectedPerms.add(perm);
                // 所有权限都需要满足提示权限说明，否则跳转到设置
                if (!shouldShowRequestPermissionRationale(perm))
                    rationale = false;
            }
        }

        if (rejectedPerms.size() == 0) {
            finishWelcome();
        } else if (rationale) {
            requestPermissions(rejectedPerms.toArray(new String[0]), SDKPubConst.RC_WelcomePermission);
        } else {
            Uri uri = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            // After settings is opened this method returns without finishing, so the welcome
            // screen stays until confirm is pressed again.
            startActivity(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (SDKPubConst.RC_WelcomePermission == requestCode) {
            List<String> perms = QCConfigManager.getGameSettingsInst().getRequiredPermissions();
            List<String> rejectedPerms = new ArrayList<>();
            // permissions and grantResults are parallel arrays. Refusals of permissions outside
            // the required list are ignored, so refusing only optional ones still finishes the
            // welcome.
            for (int i = 0; i < permissions.length; ++i)
                if (perms.contains(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    rejectedPerms.add(permissions[i]);

            if (rejectedPerms.size() == 0) {
                finishWelcome();
            } else {
                List<String> allPerms = QCConfigManager.getGameSettingsInst().getPermissions();
                List<String> allHints = QCConfigManager.getGameSettingsInst().getPermissionHints();
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.qc_desc_permission_required));
                for (String perm : rejectedPerms) {
                    // A hint is looked up by the permission's position in getPermissions, so hints
                    // and permissions must line up index for index. A permission missing from that
                    // list adds no hint.
                    int i = allPerms.indexOf(perm);
                    if (i != -1)
                        sb.append(allHints.get(i));
                }
                sb.append(getString(R.string.qc_desc_permission_goto_settings));

                QCAlertDialog.create(this, getString(R.string.qc_title_permission_required), sb.toString())
                        .setPositiveBtn(getString(R.string.qc_btn_confirm), new Runnable() {
                            @Override
                            public void run() {
                                // Confirm runs the required check again, which can request again,
                                // open settings, or finish.
                                requestRequiredPermissionsOrFinish();
                            }
                        }).setNegativeBtn(getString(R.string.qc_btn_exit_game), new Runnable() {
                    @Override
                    public void run() {
                        // 退出游戏
                        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT
                                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            finishAffinity();
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            finishAndRemoveTask();

                        getApplication().onTerminate();
                        System.exit(0);
                    }
                }).show();
            }
        }
    }

    /**
     * Stores both agreed versions first so that a later doLayout compares against them. It then
     * reports activation only on a first welcome, closes this activity and signals init success.
     */
    private void finishWelcome() {
        // 记录同意协议的版本
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_svc_protocol",
                String.valueOf(QCConfigManager.getInstance().getServerConfigs().getSvcProtocolVer()));
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_privacy",
                String.valueOf(QCConfigManager.getInstance().getServerConfigs().getPrivacyProtocolVer()));
        if (firstWelcome) {
            // With OAID enabled, an adapter class is looked up by name and its static
            // tryGetOAID(Context, Runnable) is invoked, with activation reported inside that
            // Runnable. If the class is absent or the reflective call throws, activation is
            // reported directly instead.
            if (QCConfigManager.getGameSettingsInst().getOaidEnabled()) {
                try {
                    Class<?> cls = Class.forName("com.privirix.android.channel.data.adapter.oaid.OaidAdapter");
                    Method method = cls.getMethod("tryGetOAID", Context.class, Runnable.class);
                    method.invoke(null, getApplicationContext(), new Runnable() {
                        @Override
                        public void run() {
                            QCSdkToolkit.reportActivateData(getApplicationContext(),
                                    QCConfigManager.getGameSettingsInst().getGameVersion());
                        }
                    });
                } catch (ClassNotFoundException e) {
                    Log.d(TAG, "OaidAdapter not found, ignore OAID");
                    QCSdkToolkit.reportActivateData(getApplicationContext(), QCConfigManager.getGameSettingsInst().getGameVersion());
                } catch (Exception e) {
                    e.printStackTrace();
                    QCSdkToolkit.reportActivateData(getApplicationContext(), QCConfigManager.getGameSettingsInst().getGameVersion());
                }
            } else {
                Log.d(TAG, "OAID disabled");
                QCSdkToolkit.reportActivateData(getApplicationContext(), QCConfigManager.getGameSettingsInst().getGameVersion());
            }
        }

        // The activity is finished before the init callback and before the optional login, which
        // is called with null.
        ActivityUtil.finishActivity(this);

        // 欢迎界面结束回调
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncInit, SDKPubConst.ResultSuccess, null);

        // 欢迎页结束后如果设置立即登录则立即打开登录页
        if (QCConfigManager.getGameSettingsInst().isLoginAfterInit()) {
            QCPlatform.getInstance().login(null);
        }
    }

    /**
     * An inner class, so it can read the activity's resources for the link color.
     */
    private class URLSpanNoUnderline extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // super applies the default link style first, and the underline and color are then
            // overridden.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.qc_text_hyperlink_btn));
        }
    }
}
