/*
 * Serves as the login entry screen, offering quick, password and guest login. The guest button
 * shows only when the game settings' guest mode is non-zero and the server configs allow guests.
 * The quick button hides when JiYanDelegate reports itself unavailable. Both visibilities are
 * recomputed in onResume, and getItemCount counts the options under the same rules. The bottom
 * text is either replaced by an area-code hint or has its URL spans swapped for un-underlined
 * spans that open the service chat. Back reports a cancelled login to the platform.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.plugin.jiyan.JiYanDelegate;
import com.privirix.qcsdk.util.ActivityUtil;

@SuppressWarnings("ConstantConditions")
public class HomeActivity extends QCBaseActivity {
    private static final String TAG = "HomeActivity";

    private Button mQuickBtn;
    private Button mGuestBtn;

    /**
     * Starts from 2 and applies the same rules as onResume: guest allowed adds 1, and an
     * unavailable JiYanDelegate removes 1. For example, guest allowed with JiYan unavailable gives
     * 2 + 1 - 1 = 2.
     */
    public static int getItemCount() {
        int count = 2;
        int guestMode = QCConfigManager.getGameSettingsInst().getGuestMode();
        boolean guestModeOn = guestMode != 0;

        boolean serverGuest = QCConfigManager.getInstance().getServerConfigs().getAllowGuest();

        if (guestModeOn && serverGuest) {
            count++;
        }

        if (JiYanDelegate.isUnavailable()) {
            --count;
        }

        return count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_home);

        mQuickBtn = findViewById(R.id.btn_quick_login);
        mGuestBtn = findViewById(R.id.btn_guest_login);

        TextView btm = findViewById(R.id.btm_widget);
        // With customer service off, the bottom text becomes a plain hint and no link handling is
        // set up.
        if (!QCConfigManager.getInstance().getServerConfigs().isCustomerServiceOn()) {
            btm.setText(R.string.qc_desc_home_area_code_need);
        } else {
            // Without this movement method, clicks on the spans would not reach their onClick.
            btm.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence text = btm.getText();

            // Only spannable text is rewritten; plain text is left unchanged.
            if (text instanceof Spannable) {
                int end = text.length();

                Spannable spannableStr = (Spannable) text;
                // getSpans returns an array built before the loop, so removing spans inside the
                // loop does not disturb the iteration.
                URLSpan[] urls = spannableStr.getSpans(0, end, URLSpan.class);
                for (URLSpan urlSpan : urls) {
                    int start = spannableStr.getSpanStart(urlSpan);
                    int urlEnd = spannableStr.getSpanEnd(urlSpan);
                    spannableStr.removeSpan(urlSpan);
                    URLSpanNoUnderline spanNoUnderline =
                            new URLSpanNoUnderline(urlSpan.getURL());
                    // Each replacement covers the same start and end as the span it replaces.
                    spannableStr.setSpan(spanNoUnderline, start, urlEnd, 0);
                }

                btm.setText(spannableStr);
            }
        }

        ActivityUtil.addActivity(this);
    }

    /**
     * Non-static, so it can reach getResources and HomeActivity.this.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            // Runs on each draw, giving the link the hyperlink colour without an underline.
            ds.setColor(getResources().getColor(R.color.qc_text_hyperlink_btn));
        }

        @Override
        public void onClick(View widget) {
            // Does not call super, so the stored URL is never opened; a click opens the service
            // chat instead.
            QCPlatformEx.getInstance().openServiceChat(HomeActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on every resume, so a change in settings or server configs shows up when the
        // user returns to this screen.
        int guestMode = QCConfigManager.getGameSettingsInst().getGuestMode();
        boolean guestModeOn = guestMode != 0;
        boolean serverGuest = QCConfigManager.getInstance().getServerConfigs().getAllowGuest();
        if (guestModeOn && serverGuest) {
            mGuestBtn.setVisibility(View.VISIBLE);
        } else {
            mGuestBtn.setVisibility(View.GONE);
        }

        if (JiYanDelegate.isUnavailable()) {
            mQuickBtn.setVisibility(View.GONE);
        } else {
            mQuickBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onClickBackButton(View v) {
        ActivityUtil.finishBaseActivity(this);
        // Closing the home screen reports a cancelled login to the platform with empty JSON.
        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultCancelled, "{}");
    }

    /**
     * Quick login is started through the account manager with this activity as context.
     */
    public void onClickQuickLoginButton(View v) {
        QCAccountManager.getInstance().quickLogin(this);
    }

    public void onClickPwdLoginButton(View v) {
        // The password login screen is opened through ActivityUtil with a request code of 0.
        Intent intent = new Intent(this, NormalLoginActivity.class);
        ActivityUtil.startBaseActivity(this, intent, 0);
    }

    public void onClickGuestLoginButton(View v) {
        QCAccountManager.getInstance().guestLogin(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards each permission result to the platform after the default handling.
        QCPlatformEx.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
