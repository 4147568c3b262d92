/*
 * Builds and shows a modal alert from an inflated layout, set up through a fluent chain. create()
 * fills the title and message and returns the wrapper, setPositiveBtn and setNegativeBtn wire the
 * buttons, and show() displays the result. When no negative button was set, show() hides the
 * cancel button and restyles the confirm button. The activity is held weakly, and if it is gone or
 * finishing, show() falls back to a toast of the original message. Every dismissal re-applies
 * full-screen mode to the activity.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.util.ActivityUtil;

import java.lang.ref.WeakReference;

public class QCAlertDialog {

    private AlertDialog alertDialog;
    /**
     * Held weakly so this wrapper does not keep the activity alive. It starts as an empty
     * reference, so get() returns null instead of failing before create() assigns the real one.
     */
    private WeakReference<Activity> dialogActivity = new WeakReference<Activity>(null);
    private View dialogView;

    private Button cancelBtn;
    private Button confirmBtn;

    /**
     * Stays true until setNegativeBtn actually finds the cancel button. show() reads it to decide
     * whether to hide that button.
     */
    private boolean singleBtn = true;

    // 无法显示弹窗时改用toast显示的消息
    private String message;

    /**
     * Returns null when activity is null or inflation yields null, so callers need to check the
     * result. A null or empty title or message is shown as "".
     */
    public static QCAlertDialog create(final Activity activity, String title, String msg) {
        if (activity == null) {
            return null; // must set context!
        }

        View dialogView = activity.getLayoutInflater().inflate(R.layout.qc_dialog_alert, null);
        if (dialogView == null) {
            return null;
        }

        TextView titleTv = dialogView.findViewById(R.id.alert_title);
        titleTv.setText(TextUtils.isEmpty(title) ? "" : title);

        TextView contentTv = dialogView.findViewById(R.id.content_text);
        contentTv.setText(TextUtils.isEmpty(msg) ? "" : msg);
        // The message is also logged at warning level under the tag "Alert".
        Log.w("Alert", TextUtils.isEmpty(msg) ? "" : msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Not cancelable, so back presses and outside taps do nothing. Only the button handlers
        // close the dialog.
        builder.setCancelable(false); //禁止系统自动dismiss
        final AlertDialog alertDialog = builder.create();
        // Fires after both dismiss() and cancel(), since cancelling also dismisses. Full-screen
        // mode is therefore restored on either button.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityUtil.fullScreenMode(activity);
            }
        });

        QCAlertDialog qcAlertDialog = new QCAlertDialog();
        qcAlertDialog.alertDialog = alertDialog;
        qcAlertDialog.dialogView = dialogView;
        qcAlertDialog.dialogActivity = new WeakReference<Activity>(activity);
        // The raw msg is kept, possibly null, for the toast fallback in show(). setTitleAndMsg
        // does not change it.
        qcAlertDialog.message = msg;

        return qcAlertDialog;
    }

    public QCAlertDialog setPositiveBtn(String buttonTitle, final Runnable callback) {
        // If the layout has no confirm button, the method returns unchanged and confirmBtn stays
        // null. An empty title falls back to the localized default. On click the dialog is
        // dismissed first, then the callback runs.
        confirmBtn = dialogView.findViewById(R.id.btn_confirm);
        if (confirmBtn == null) {
            return this;
        }
        confirmBtn.setText(TextUtils.isEmpty(buttonTitle) ? CtxUtil.getLocalizedString(R.string.qc_btn_confirm) : buttonTitle);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (callback != null) {
                    callback.run();
                }
            }
        });
        return this;
    }

    public QCAlertDialog setNegativeBtn(String buttonTitle, final Runnable callback) {
        // Mirrors setPositiveBtn but uses cancel(). singleBtn is cleared only when the button
        // exists, so a missing cancel button still leaves single-button styling in effect.
        cancelBtn = dialogView.findViewById(R.id.btn_disagree);
        if (cancelBtn == null) {
            return this;
        }
        cancelBtn.setText(TextUtils.isEmpty(buttonTitle) ? CtxUtil.getLocalizedString(R.string.qc_btn_cancel) : buttonTitle);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                if (callback != null) {
                    callback.run();
                }
            }
        });

        singleBtn = false;
        return this;
    }

    public void show() {
        // In single-button mode, a confirm button with default text and no callback is created if
        // none was set. It is given the green background, and the cancel button is looked up
        // afresh and hidden.
        if (singleBtn) {
            if (confirmBtn == null) {
                setPositiveBtn(null, null);
            }
            confirmBtn.setBackgroundResource(R.drawable.qc_drawable_dialog_green_btn);
            cancelBtn = dialogView.findViewById(R.id.btn_disagree);
            if (cancelBtn != null) {
                cancelBtn.setVisibility(View.GONE);
            }
        }

        try {
            // If the activity was collected or is finishing, the dialog is not shown, and the
            // stored message appears as a toast instead.
            if (dialogActivity.get() != null && !dialogActivity.get().isFinishing()) {
                alertDialog.show(); // you may set content view after show
                // The custom view is installed after show(), replacing the window content the
                // builder created.
                alertDialog.setContentView(dialogView);


                // On API 28 and above, the dialog window may draw into short-edge cutouts.
                // Immersive flags are ORed onto the decor view's current flags, so any flags
                // already set are kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Window window = alertDialog.getWindow();
                    if (window != null) {
                        //设置layoutInDisplayCutoutMode，允许布局显示到状态栏和底部虚拟按键的区域
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        window.setAttributes(lp);

                        //为SystemUI添加flag以装载进去
                        View decorView = window.getDecorView();
                        int uiFlags = View.SYSTEM_UI_FLAG_FULLSCREEN      //隐藏状态栏 Status bar
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION     //隐藏虚拟按键 Virtual keys
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;   //使得用户下次全屏操作时，依然保持隐藏状态
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | uiFlags);
                    }
                }
            } else {
                CtxUtil.showToast(message, true);
            }
        } catch (Exception e) {
            // Any exception while showing is printed and swallowed, and the caller gets no signal.
            e.printStackTrace();
        }
    }


    /**
     * 设置弹窗的标题和消息
     *
     * @param title 标题
     * @param msg   消息
     */
    public void setTitleAndMsg(String title, String msg) {
        // Unlike create(), a null or empty value leaves the existing text unchanged instead of
        // clearing it. A missing view is skipped.
        TextView titleTV = dialogView.findViewById(R.id.alert_title);
        if (titleTV != null && !TextUtils.isEmpty(title)) {
            titleTV.setText(title);
        }
        TextView msgTV = dialogView.findViewById(R.id.content_text);
        if (msgTV != null && !TextUtils.isEmpty(msg)) {
            msgTV.setText(msg);
        }
    }

    /**
     * Private, so instances come only from create().
     */
    private QCAlertDialog() {
    }
}
