/*
 * Base activity for the SDK screens, keeping them full screen. It swallows the back key and
 * re-enters full-screen mode on every resume and on taps on blank areas. On API 28 and above, it
 * widens the back button and logo margins by the display cutout safe insets and lets the window
 * draw into short-edge cutouts. Subclasses inherit onClickBlank and onClickBackButton as layout
 * click handlers, and may override the latter.
 */
package com.privirix.qcsdk.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.privirix.qcsdk.util.ActivityUtil;

public class QCBaseActivity extends Activity {
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, super.onKeyDown is skipped and false is returned, so the base Activity back
        // handling does not run from here. All other keys go through super.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //优化返回键
            //需要重写返回键时，如：退出程序、返回桌面等，返回false即可
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume, not only at creation.
        ActivityUtil.fullScreenMode(this); // set title bar & system ui

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            adjustCutout();
        }
    }

    public void onClickBlank(View view) {
        // 收起软件盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard for the tapped view's window, then restores full-screen mode.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        ActivityUtil.fullScreenMode(this);
    }

    public void onClickBackButton(View view) {
        ActivityUtil.finishBaseActivity(this);
    }


    @TargetApi(Build.VERSION_CODES.P) //API 28
    protected void adjustCutout() {
        // The back button's parent must be a RelativeLayout for the cast below. Each insets pass
        // sets the margin to the base dimension plus the left safe inset, so repeated passes do
        // not accumulate. For example, a base of 16 px with an 80 px inset gives a left margin of
        // 96 px.
        View backView = findViewById(R.id.btnBack);
        if (backView != null) {
            backView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout dc = insets.getDisplayCutout();
                    if (dc != null) {
                        //设置viewLp.leftMargin=dimenResource + DisplayCutout的pl
                        RelativeLayout.LayoutParams viewRelLP = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        int baseLeftMargin = (int) getResources().getDimension(R.dimen.qc_margin_back_btn_left);
                        viewRelLP.leftMargin = baseLeftMargin + dc.getSafeInsetLeft();
                        v.setLayoutParams(viewRelLP);
                    }
                    // Returns the insets with the system window part consumed.
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        View logoView = findViewById(R.id.logo_qingcigame);
        if (logoView != null) {
            logoView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout dc = insets.getDisplayCutout();
                    if (dc != null) {
                        //设置topMargin/rightMargin=dimenResource + DisplayCutout的安全边距
                        RelativeLayout.LayoutParams viewRelLP = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // The logo uses the same rule on two edges: the top margin gets the top
                        // safe inset, and the right margin gets the right safe inset. Each is
                        // added to its own dimension resource.
                        int baseTopMargin = (int) getResources().getDimension(R.dimen.qc_margin_logo_top);
                        int baseRightMargin = (int) getResources().getDimension(R.dimen.qc_margin_logo_right);
                        viewRelLP.topMargin = baseTopMargin + dc.getSafeInsetTop();
                        viewRelLP.rightMargin = baseRightMargin + dc.getSafeInsetRight();
                        v.setLayoutParams(viewRelLP);
                    }
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Lets the activity window extend into short-edge cutouts, which is why the two margin
        // adjustments above are needed.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);

    }
}
