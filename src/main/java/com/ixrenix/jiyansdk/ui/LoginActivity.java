/*
 * Shows the one-click phone-number login screen and connects its controls to AuthHelper. onCreate
 * checks the shared init state, builds the hidden views through config(), and reveals them with
 * showConfigUI() once initialization or pre-login has finished. Every visual choice is read from
 * static fields of CustomUIConfig. config() picks one of four layouts from the landscape and popup
 * flags, and configUI() binds that layout's views and runs the styling steps in a fixed order.
 * Taps are reported to the callback object held by AuthHelper, and finish() starts the popup exit
 * animation when the screen closes.
 */
package com.ixrenix.jiyansdk.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrenix.jiyansdk.AuthHelper;
import com.ixrenix.jiyansdk.GlobalAuthInfo;
import com.ixrenix.jiyansdk.InitState;
import com.ixrenix.jiyansdk.InitStateObserver;
import com.ixrenix.jiyansdk.utils.CPResourceUtil;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.HttpRequestCallback;
import com.ixrenix.jiyansdk.utils.HttpResRequest;
import com.ixrenix.jiyansdk.utils.JiYanException;
import com.ixrenix.jiyansdk.utils.NetworkInfo;
import com.ixrenix.jiyansdk.utils.OperatorType;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered with AuthHelper from onStart until onDestroy, so the helper can reach the visible
 * screen.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener {

    private TextView navBarTitle;
    private ImageView loginImage;
    private TextView phoneNumberText;
    private Button oneClickButton;
    private TextView privacyText;
    private CheckBox privacyCheckBox;
    private TextView sloganText;
    private ImageButton closeButton;
    private LinearLayout customView;
    private View privacyClauseView;
    /**
     * Root of the inflated layout. configUI sets it to GONE and it stays hidden until
     * showConfigUI.
     */
    private View rootView;
    private View navBar;
    private Button switchAccountButton;

    /**
     * A fresh centered LinearLayout set as the content view by configContentView; each chosen
     * layout is inflated into it.
     */
    private ViewGroup contentView;
    /**
     * Container of the dialog or screen controls. Popup sizing, offsets, the enter and exit slide
     * animations and the modify-widget callback all act on it.
     */
    private ViewGroup ctrlContainer;
    /**
     * Popup backgrounds: a configured back image hides dialogBackground, otherwise dialogBackImage
     * is hidden. Either may be absent from a layout.
     */
    private View dialogBackground;
    private ImageView dialogBackImage;
    private ImageView backgroundImage;

    @Override
    protected void onStart() {
        // Publishes this instance to AuthHelper each time the screen becomes visible; onDestroy
        // clears it again.
        super.onStart();
        AuthHelper.setLoginActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The custom widget is one static view reused across launches. Detaching it here lets the
        // next instance add it to its own container.
        View view= CustomUIConfig.customeWidget;
        if(view != null && view.getParent() instanceof ViewGroup){
            ViewGroup parentGroup=(ViewGroup)view.getParent();
            parentGroup.removeView(view);
        }
        // Clearing these static references stops them from holding this destroyed activity, its
        // callback and its init listener.
        AuthHelper.setLoginActivity(null);
        AuthHelper.setLoginActivityCall(null);
        InitStateObserver.setListener(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the three init states below are handled. For any other state no layout is set and
        // the screen stays empty.
        if (InitStateObserver.getState()==InitState.SUCCESSED){
            // The pre-login result is reused only while more than 10 seconds (10*1000 ms) remain
            // before it expires. With expiry at T, a launch at T-15 s shows the screen at once,
            // while a launch at T-5 s first requests a new pre-login.
            if (System.currentTimeMillis()<GlobalAuthInfo.getExpiresTime()-10*1000){
                config();
                showConfigUI();
            }else {
                // The loading dialog covers the wait and is dismissed in the callback on both
                // success and failure.
                final LoadingDialog loadingDialog =LoadingDialog.show(this);
                AuthHelper.preLogin(new CompletionCallback() {
                    @Override
                    public <T> void handler(T data, JiYanException exception) {
                        loadingDialog.destory();
                        if (exception!=null) {
                            // A failed refresh is reported to the host callback and the screen
                            // closes without ever being shown.
                            AuthHelper.getLoginActivityCall().aExceptionOccurred(exception);
                            finish();
                            return;
                        }
                        showConfigUI();
                    }
                });
                // config() runs right after the request starts, so the views exist, still hidden,
                // when the callback calls showConfigUI.
                config();
            }
        }else if (InitStateObserver.getState()==InitState.FAILED){
            // After a failed init, the whole SDK init is retried before the screen is shown. A
            // second failure is reported and closes the screen.
            final LoadingDialog loadingDialog =LoadingDialog.show(this);
            AuthHelper.initJiYanSDK(new CompletionCallback() {
                @Override
                public <T> void handler(T data, JiYanException exception) {
                    loadingDialog.destory();
                    if (exception!=null) {
                        AuthHelper.getLoginActivityCall().aExceptionOccurred(exception);
                        finish();
                        return;
                    }
                    showConfigUI();
                }
            });
            config();
        }else if (InitStateObserver.getState()==InitState.INITING){
            final LoadingDialog loadingDialog =LoadingDialog.show(this);
            // While init is still running, the screen waits for the next state change instead of
            // starting its own request.
            InitStateObserver.setListener(new InitStateObserver.Listener() {
                @Override
                public void initStateChanged(InitState state) {
                    // The listener removes itself on its first notification, so later state
                    // changes do not reach this screen.
                    InitStateObserver.setListener(null);
                    loadingDialog.destory();
                    if (state==InitState.FAILED){
                        AuthHelper.getLoginActivityCall().aExceptionOccurred(state.exp);
                        finish();
                        return;
                    }
                    showConfigUI();
                }
            });
            config();
        }
    }

    private void showConfigUI(){
        // Fills in the number from GlobalAuthInfo.getSecurityPhone(), reveals the root and starts
        // the enter animation, which does nothing for full-screen styles.
        phoneNumberText.setText(GlobalAuthInfo.getSecurityPhone());
        rootView.setVisibility(View.VISIBLE);
        configPopupDialogEnterAnimate();
    }

    private void config() {
        // Each branch fixes the orientation, creates a new content view, inflates its own layout
        // into it and binds that layout with configUI.
        if (CustomUIConfig.isLandspace && CustomUIConfig.isPopupStyle) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            configContentView();
            View view = View.inflate(this, CPResourceUtil.getLayoutId(this, "logindialog_landscape"), contentView);
            configUI(view);
        } else if (!CustomUIConfig.isLandspace && CustomUIConfig.isPopupStyle) {
            // On API 26 the portrait popup leaves orientation unspecified instead of locking it,
            // because that platform release can reject a fixed orientation for translucent
            // activities.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            configContentView();
            View view = View.inflate(this, CPResourceUtil.getLayoutId(this, "logindialog_portrait"), contentView);
            configUI(view);
        } else if (!CustomUIConfig.isLandspace && !CustomUIConfig.isPopupStyle) {
            // Window features must be requested before setContentView, which is why these calls
            // come before configContentView.
            if (!CustomUIConfig.navHidden) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);//如果不加这行，系统默认会加toolbar，如果你主题使用了NoActionBar，则不会显示
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and later the status bar is tinted directly. configNav may later
                    // replace this color with navColor.
                    getWindow().setStatusBarColor(Color.parseColor("#329AF3"));
                } else {
                    ViewGroup systemContent = findViewById(android.R.id.content);
                    View firstChild = systemContent.getChildAt(0);
                    if (firstChild != null) {
                        firstChild.setFitsSystemWindows(true);
                    }
                }
            } else {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                // With the nav bar hidden, the window goes fullscreen and the status bar is hidden
                // too.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            configContentView();
            View view = View.inflate(this, CPResourceUtil.getLayoutId(this, "loginfullscreen_portrait"), contentView);
            configUI(view);
        } else if (CustomUIConfig.isLandspace && !CustomUIConfig.isPopupStyle) {
            if (!CustomUIConfig.navHidden) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);//如果不加这行，系统默认会加toolbar，如果你主题使用了NoActionBar，则不会显示
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor("#329AF3"));
                }
            } else {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            configContentView();
            View view = View.inflate(this, CPResourceUtil.getLayoutId(this, "loginfullscreen_landscape"), contentView);
            configUI(view);
        }
    }

    private void configContentView() {
        // A new LinearLayout replaces any previous content. Its centered gravity centers the
        // inflated layout unless later steps move it.
        contentView = new LinearLayout(this);
        setContentView(contentView);
        ((LinearLayout) contentView).setGravity(Gravity.CENTER);
    }

    private void configUI(View view) {
        // Kept hidden until showConfigUI, so the half-configured screen and the empty number text
        // are never seen.
        rootView = view;
        rootView.setVisibility(View.GONE);
        // Views are looked up by resource name through CPResourceUtil. navBar, navBarTitle,
        // backgroundImage, dialogBackground, dialogBackImage and switchAccountButton are
        // null-checked in some later uses, so a layout may omit them. The remaining views must
        // exist.
        ctrlContainer = rootView.findViewById(CPResourceUtil.getId(this, "ctrl_container"));
        dialogBackground = rootView.findViewById(CPResourceUtil.getId(this, "dialog_background"));
        dialogBackImage = rootView.findViewById(CPResourceUtil.getId(this, "dialog_back_image"));
        navBar = rootView.findViewById(CPResourceUtil.getId(this, "nav_bar"));
        navBarTitle = rootView.findViewById(CPResourceUtil.getId(this, "nav_bar_title"));
        backgroundImage = rootView.findViewById(CPResourceUtil.getId(this, "background_image"));
        loginImage = rootView.findViewById(CPResourceUtil.getId(this, "login_image"));
        closeButton = rootView.findViewById(CPResourceUtil.getId(this, "close_button"));
        sloganText = rootView.findViewById(CPResourceUtil.getId(this, "slogan_text"));
        phoneNumberText = rootView.findViewById(CPResourceUtil.getId(this, "phone_number_text"));
        oneClickButton = rootView.findViewById(CPResourceUtil.getId(this, "one_click_button"));
        switchAccountButton = rootView.findViewById(CPResourceUtil.getId(this, "switch_account_button"));
        customView = rootView.findViewById(CPResourceUtil.getId(this, "custom_view"));
        privacyClauseView = rootView.findViewById(CPResourceUtil.getId(this, "privacy_clause"));
        privacyCheckBox = rootView.findViewById(CPResourceUtil.getId(this, "privacy_check_button"));
        privacyText = rootView.findViewById(CPResourceUtil.getId(this, "privacy_text"));

        closeButton.setOnClickListener(this);
        oneClickButton.setOnClickListener(this);
        if (switchAccountButton != null) {
            switchAccountButton.setOnClickListener(this);
        }
        privacyCheckBox.setOnClickListener(this);

        // Order matters. The modify-widget callback runs after the popup, nav and background setup
        // but before the logo, number, buttons, slogan, custom view and privacy text are styled,
        // so those later steps may overwrite its changes to them.
        configStatusBar();
        configPopupDialog();
        configNav();
        configBackgroundImage();
        configModifyWidget();
        configLogoImage();
        configPhoneNumberText();
        configOneClickButton();
        configSwitchAccountButton();
        configSloganText();

        configCustomView();
        configPrivacy();
    }

    private void configPopupDialogEnterAnimate() {
        // Full-screen styles get no enter animation. popupStyle 1 fades the container in over 400
        // ms, 2 slides it up, and any other value shows it without animation.
        if (!CustomUIConfig.isPopupStyle) return;

        if (CustomUIConfig.popupStyle == 1) {
            if (ctrlContainer != null) {
                AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
                alphaAnim.setDuration(400);
                ctrlContainer.startAnimation(alphaAnim);
            }
        } else if (CustomUIConfig.popupStyle == 2) {
            if (ctrlContainer != null) {
                int screenHeight = DisplayUtil.getScreenHeight(this);
                int dialogHeight = ctrlContainer.getLayoutParams().height;
                int statusBarHeight = 0;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                // The start offset is the dialog height plus half the space left below the status
                // bar, in integer pixels. For example, a 1920 screen, a 72 status bar and an 800
                // dialog give 800 + (1920-72-800)/2 = 800 + 524 = 1324, so the container slides
                // from 1324 px below its laid-out spot up into place.
                float offset = dialogHeight + (screenHeight - statusBarHeight - dialogHeight) / 2;
                TranslateAnimation slideAnim = new TranslateAnimation(0, 0, offset, 0);
                slideAnim.setDuration(400);
                ctrlContainer.startAnimation(slideAnim);
            }
        }
    }

    private void configStatusBar() {
        // Applies only to full-screen styles with a visible nav bar and a non-null statusBarStyle.
        // Below API 23 nothing is changed.
        if (CustomUIConfig.isPopupStyle) return;

        if (CustomUIConfig.navHidden)
            return;

        if (CustomUIConfig.statusBarStyle == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            if (CustomUIConfig.statusBarStyle == 1) {
                // 沉浸式，状态栏黑色字体
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                // 沉浸式，状态栏白色字体
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            // Both flag sets let content draw under the status bar, so the first child of the
            // content root fits system windows to pad itself below it.
            ViewGroup systemContent = findViewById(android.R.id.content);
            View firstChild = systemContent.getChildAt(0);
            if (firstChild != null) {
                firstChild.setFitsSystemWindows(true);
            }
        }
    }

    private void configPopupDialog() {
        if (!CustomUIConfig.isPopupStyle) return;

        // Popup width and height apply only when positive; 0 keeps the layout's own size.
        if (CustomUIConfig.popupViewWidth > 0) {
            DisplayUtil.setViewWidth(this, ctrlContainer, CustomUIConfig.popupViewWidth);
        }
        if (CustomUIConfig.popupViewHeight > 0) {
            DisplayUtil.setViewHeight(this, ctrlContainer, CustomUIConfig.popupViewHeight);
        }
        // A configured back image replaces the drawn background. Without one, a plain white
        // background is set unless popupViewCornerRadius is true, in which case the layout's own
        // background stays.
        if (dialogBackImage != null && CustomUIConfig.dialogBackImageID != 0) {
            dialogBackImage.setImageResource(CustomUIConfig.dialogBackImageID);
            if (dialogBackground != null) {
                dialogBackground.setVisibility(View.GONE);
            }
        } else {
            if (!CustomUIConfig.popupViewCornerRadius) {
                dialogBackground.setBackground(new ColorDrawable(Color.WHITE));
            }
            if (dialogBackImage != null) {
                dialogBackImage.setVisibility(View.GONE);
            }
        }

        if (CustomUIConfig.popupViewBottomInScreen) {
            // Bottom placement needs the container's parent to be a LinearLayout, as this cast
            // requires.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ctrlContainer.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM;
        }

        // Offsets are nullable: null keeps the margin from the layout, while 0 sets a zero margin
        // explicitly.
        if (CustomUIConfig.popupViewOffsetX != null) {
            DisplayUtil.setMarginLeft(this, ctrlContainer, CustomUIConfig.popupViewOffsetX);
        }

        if (CustomUIConfig.popupViewOffsetY != null) {
            DisplayUtil.setMarginTop(this, ctrlContainer, CustomUIConfig.popupViewOffsetY);
        }

        if (CustomUIConfig.navReturnImgHidden) {
            closeButton.setVisibility(View.GONE);
        }
    }

    private void configNav() {
        if (navBar == null) return;

        // configPopupDialog applies the same rule for popups. That covers popup layouts without a
        // nav bar, where this method returns early.
        if (CustomUIConfig.navReturnImgHidden) {
            closeButton.setVisibility(View.GONE);
        }

        // A hidden nav bar is collapsed to height 0 rather than removed. None of the title, color
        // or return-image settings below apply in that case.
        if (CustomUIConfig.navHidden) {
            DisplayUtil.setViewHeight(this, navBar, 0);
            return;
        }

        if (CustomUIConfig.navText != null && navBarTitle != null) {
            navBarTitle.setText(CustomUIConfig.navText);
        }
        if (CustomUIConfig.navTextColor != 0 && navBarTitle != null) {
            navBarTitle.setTextColor(CustomUIConfig.navTextColor);
        }
        // On API 21 and later, navColor also tints the status bar, overriding the color set in
        // config().
        if (CustomUIConfig.navColor != 0) {
            navBar.setBackgroundColor(CustomUIConfig.navColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(CustomUIConfig.navColor);
        }

        if (CustomUIConfig.navReturnImgID != 0) {
            closeButton.setImageResource(CustomUIConfig.navReturnImgID);
        }
    }

    private void configBackgroundImage() {
        if (backgroundImage == null) return;

        // Both a missing view and an ID of 0 leave the layout's background untouched.
        if (CustomUIConfig.backgroundImgID == 0)
            return;
        backgroundImage.setImageResource(CustomUIConfig.backgroundImgID);
    }

    private void configLogoImage() {
        if (CustomUIConfig.logoOffsetX != null) {
            DisplayUtil.setMarginLeft(this, loginImage, CustomUIConfig.logoOffsetX);
        }
        if (CustomUIConfig.logoOffsetY != null) {
            DisplayUtil.setMarginTop(this, loginImage, CustomUIConfig.logoOffsetY);
        }
        // Size is applied only when neither dimension is negative, so a negative value in either
        // one keeps the layout size.
        if (CustomUIConfig.logoHeight >= 0 && CustomUIConfig.logoWidth >= 0) {
            DisplayUtil.setViewWidthHeight(this, loginImage, CustomUIConfig.logoWidth, CustomUIConfig.logoHeight);
        }
        if (CustomUIConfig.logoImgID != 0) {
            loginImage.setImageResource(CustomUIConfig.logoImgID);
        }
        // A remote logo is fetched after the resource logo is set. On success it replaces that
        // image; on failure the earlier image stays.
        if (!TextUtils.isEmpty(CustomUIConfig.logoImgUrl)) {
            HttpResRequest.request(CustomUIConfig.logoImgUrl, new HttpRequestCallback() {
                @Override
                public void onFailure(final Exception e) {
                }

                @Override
                public void onResponse(String path) {
                    // Skips decoding if the screen is already closing, since the download can
                    // finish after the user has left.
                    if (isFinishing()) return;
                    try {
                        FileInputStream in = new FileInputStream(path);
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        loginImage.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Hiding removes the logo from its parent after all its settings are applied, so the space
        // it took is freed as well.
        if (CustomUIConfig.logoHidden) {
            ViewParent parent = loginImage.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.removeView(loginImage);
            }
        }
    }

    private void configPhoneNumberText() {
        if (CustomUIConfig.numberColor != 0) {
            phoneNumberText.setTextColor(CustomUIConfig.numberColor);
        }
        // setTextSize(float) is in sp; 0 keeps the layout size.
        if(CustomUIConfig.numberSize!=0){
            phoneNumberText.setTextSize(CustomUIConfig.numberSize);
        }
        if (CustomUIConfig.numberOffsetX != null) {
            DisplayUtil.setMarginLeft(this, phoneNumberText, CustomUIConfig.numberOffsetX);
        }
        if (CustomUIConfig.numberOffsetY != null) {
            DisplayUtil.setMarginTop(this, phoneNumberText, CustomUIConfig.numberOffsetY);
        }
    }

    private void configSloganText() {
        if (TextUtils.isEmpty(CustomUIConfig.sloganText)) {
            // With no custom slogan, the operator of the current network from NetworkInfo picks a
            // line naming that operator's authentication service. An unknown operator gives an
            // empty slogan.
            OperatorType operatorType = OperatorType.getOperatorType(OperatorType.getString(NetworkInfo.getOperatorType()));
            switch (operatorType) {
                case CMCC:
                    sloganText.setText(String.format("%s提供认证服务", "中国移动"));
                    break;
                case CUCC:
                    sloganText.setText(String.format("%s提供认证服务", "中国联通"));
                    break;
                case CTCC:
                    sloganText.setText(String.format("%s提供认证服务", "中国电信"));
                    break;
                default:
                    sloganText.setText("");
                    break;
            }
        } else {
            sloganText.setText(CustomUIConfig.sloganText);
        }

        if (CustomUIConfig.sloganOffsetX != null) {
            DisplayUtil.setMarginLeft(this, sloganText, CustomUIConfig.sloganOffsetX);
        }
        if (CustomUIConfig.sloganOffsetY != null) {
            DisplayUtil.setMarginTop(this, sloganText, CustomUIConfig.sloganOffsetY);
        }
        if (CustomUIConfig.sloganTextColor != 0) {
            sloganText.setTextColor(CustomUIConfig.sloganTextColor);
        }
        if (CustomUIConfig.sloganFontBold) {
            sloganText.getPaint().setFakeBoldText(true);
        }
        // Slogan size is applied only when positive, in sp.
        if (CustomUIConfig.sloganTextSize > 0) {
            sloganText.setTextSize(CustomUIConfig.sloganTextSize);
        }


        // Removal comes after all styling, so a hidden slogan takes no space.
        if (CustomUIConfig.sloganHidden) {
            ViewParent parent = sloganText.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.removeView(sloganText);
            }
        }
    }

    private void configOneClickButton() {
        // Empty or null text keeps the layout label. Size is set explicitly in sp, and only when
        // positive.
        if (!TextUtils.isEmpty(CustomUIConfig.loginBtnText)) {
            oneClickButton.setText(CustomUIConfig.loginBtnText);
        }

        if (CustomUIConfig.loginBtnTextSize > 0) {
            oneClickButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, CustomUIConfig.loginBtnTextSize);
        }

        if (CustomUIConfig.loginBtnTextColor != 0) {
            oneClickButton.setTextColor(CustomUIConfig.loginBtnTextColor);
        }

        if (CustomUIConfig.loginBtnOffsetX != null) {
            DisplayUtil.setMarginLeft(this, oneClickButton, CustomUIConfig.loginBtnOffsetX);
        }
        if (CustomUIConfig.loginBtnOffsetY != null) {
            DisplayUtil.setMarginTop(this, oneClickButton, CustomUIConfig.loginBtnOffsetY);
        }
        if (CustomUIConfig.loginBtnWidth > 0) {
            DisplayUtil.setViewWidth(this, oneClickButton, CustomUIConfig.loginBtnWidth);
        }
        if (CustomUIConfig.loginBtnHeight > 0) {
            DisplayUtil.setViewHeight(this, oneClickButton, CustomUIConfig.loginBtnHeight);
        }
        if (CustomUIConfig.loginBtnImgID != 0) {
            // The resource replaces the button's whole background drawable, not just its color.
            oneClickButton.setBackgroundResource(CustomUIConfig.loginBtnImgID);
        }
    }

    private void configSwitchAccountButton() {
        // Only some layouts include this button.
        if (switchAccountButton == null) return;

        if (CustomUIConfig.switchAccTextColor != 0) {
            switchAccountButton.setTextColor(CustomUIConfig.switchAccTextColor);
        }
        if (CustomUIConfig.switchAccText != null) {
            switchAccountButton.setText(CustomUIConfig.switchAccText);
        }
        if (CustomUIConfig.switchAccTextSize > 0) {
            switchAccountButton.setTextSize(CustomUIConfig.switchAccTextSize);
        }
        if (CustomUIConfig.switchAccTextBold) {
            switchAccountButton.getPaint().setFakeBoldText(true);
        }
        if (CustomUIConfig.switchAccOffsetX != null) {
            DisplayUtil.setMarginLeft(this, switchAccountButton, CustomUIConfig.switchAccOffsetX);
        }
        if (CustomUIConfig.switchAccOffsetY != null) {
            DisplayUtil.setMarginTop(this, switchAccountButton, CustomUIConfig.switchAccOffsetY);
        }
        // When hidden it is removed from its parent; otherwise it is forced visible, whatever
        // visibility the layout declares.
        if (CustomUIConfig.switchAccHidden) {
            ViewParent parent = switchAccountButton.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.removeView(switchAccountButton);
            }
        } else {
            switchAccountButton.setVisibility(View.VISIBLE);
        }
    }

    private void configCustomView() {
        // A View can have only one parent, so the shared static widget is detached from any
        // earlier parent first; otherwise addView would throw.
        View view = CustomUIConfig.customeWidget;
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) view.getParent();
                parentGroup.removeView(view);
            }
            customView.addView(view);

            // Offsets move the customView container, not the widget itself.
            if (CustomUIConfig.customeWidgetOffsetX != null) {
                DisplayUtil.setMarginLeft(this, customView, CustomUIConfig.customeWidgetOffsetX);
            }

            if (CustomUIConfig.customeWidgetOffsetY != null) {
                DisplayUtil.setMarginTop(this, customView, CustomUIConfig.customeWidgetOffsetY);
            }
        }
    }

    public void removeAllChildren(View parent) {
        // Null is ignored. A non-null parent must be a ViewGroup, or the cast throws
        // ClassCastException.
        if (parent == null) return;

        ViewGroup parentLayout = (ViewGroup) parent;
        parentLayout.removeAllViews();
    }

    private void configModifyWidget() {
        if (CustomUIConfig.modifyWidgetCallback != null) {
            // Gives the host this activity and ctrlContainer so it can change the controls
            // directly.
            CustomUIConfig.modifyWidgetCallback.modifyWidget(this, ctrlContainer);
        }
    }

    private void configPrivacy() {
        if (CustomUIConfig.clauseBaseColor != 0) {
            privacyText.setTextColor(CustomUIConfig.clauseBaseColor);
        }
        // The box is unchecked only when clauseCheckState is false and the box is shown. A hidden
        // box keeps its layout state, which onClick still reads before allowing login.
        if (!CustomUIConfig.clauseCheckState && !CustomUIConfig.clauseCheckHidden) {
            privacyCheckBox.setChecked(false);
        }
        if (CustomUIConfig.clauseCheckHidden) {
            ViewParent parent = privacyCheckBox.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.removeView(privacyCheckBox);
            }
        }
        // Custom check images are used only when both IDs are set; onClick swaps them on every
        // tap.
        if (CustomUIConfig.clauseUncheckedImgID != 0 && CustomUIConfig.clauseCheckedImgID != 0) {
            if (privacyCheckBox.isChecked()) {
                privacyCheckBox.setButtonDrawable(CustomUIConfig.clauseCheckedImgID);
            } else {
                privacyCheckBox.setButtonDrawable(CustomUIConfig.clauseUncheckedImgID);
            }
        }
        if (CustomUIConfig.clauseOffsetBY != null) {
            DisplayUtil.setMarginBottom(this, privacyClauseView, CustomUIConfig.clauseOffsetBY);
        }

        // Default link color, used when clauseColor is 0.
        int clauseColor = 0xFF0BBE06;
        if (CustomUIConfig.clauseColor != 0) {
            Log.e("LoginActivity", "the color of clauseColor is:" + CustomUIConfig.clauseColor);
            clauseColor = CustomUIConfig.clauseColor;
        }

        // LinkMovementMethod is needed for the clickable spans appended below to receive taps.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        // Cleared first, because everything below is appended.
        privacyText.setText("");
        if (CustomUIConfig.clauseTextSize > 0) {
            privacyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, CustomUIConfig.clauseTextSize);
        }
        // A non-empty clauseArray switches to host-defined clauses. Otherwise the default text
        // links the terms of the operator recorded at init.
        if (CustomUIConfig.clauseArray != null && CustomUIConfig.clauseArray.size() > 0) {
            //check out clause string content
            if (!TextUtils.isEmpty(CustomUIConfig.clauseString) && !CustomUIConfig.clauseString.contains("{*}")) {
                // Non-empty text without a {*} placeholder is shown as plain text, and no clause
                // links are added.
                privacyText.append(CustomUIConfig.clauseString);
            } else {
                // A null or empty clauseString yields an empty builder, so no placeholder is found
                // and nothing is appended.
                StringBuilder stringBuilder = new StringBuilder(CustomUIConfig.clauseString == null ? "" : CustomUIConfig.clauseString);
                List<CharSequence> charSequenceList = new ArrayList<>();
                // One link per entry, in the map's iteration order: the key is the visible text
                // and the value is the URL. The click callback gets an empty default name and
                // looks the name up by URL.
                for (Map.Entry<String, String> entry : CustomUIConfig.clauseArray.entrySet()) {
                    SpannableString clause = new SpannableString(entry.getKey());
                    clause.setSpan(new PrivacySpan(entry.getValue(), clauseColor, configPrivacyClickedEvent("")), 0, clause.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    charSequenceList.add(clause);
                }
                // replace each "{*}" placeholder with the next clause link
                int index = 0;
                int start = stringBuilder.indexOf("{*}");
                // For example, "Read {*} and {*}." with two clauses appends "Read ", link 1, " and
                // ", link 2, then ".". With one clause the loop stops after it and the second
                // "{*}" is appended literally. Clauses beyond the number of placeholders are never
                // shown.
                while (start > -1) {
                    privacyText.append(stringBuilder.subSequence(0, start));
                    privacyText.append(charSequenceList.get(index));
                    // Drops the consumed text and the three-character placeholder, so the next
                    // search starts after it.
                    stringBuilder.delete(0, start + 3);

                    index++;
                    if (index >= charSequenceList.size()) break;
                    start = stringBuilder.indexOf("{*}");
                }
                privacyText.append(stringBuilder);
            }
        } else {
            // Default text is a fixed agreement prefix, the link for the init operator, a line
            // break and a grant line naming CustomUIConfig.branchName. An unknown operator gets no
            // link.
            privacyText.append("登录即同意");
            // Unlike the slogan, this uses the operator from GlobalAuthInfo.getInitOpType(), not
            // the current network.
            OperatorType operatorType = OperatorType.getOperatorType(GlobalAuthInfo.getInitOpType());
            switch (operatorType) {
                case CMCC: {
                    SpannableString clause = new SpannableString("《中国移动认证服务条款》");
                    PrivacySpan.ClickedCallback clickedCallback = configPrivacyClickedEvent("《中国移动认证服务条款》");
                    clause.setSpan(new PrivacySpan("https://wap.cmpassport.com/resources/html/contract.html", clauseColor, clickedCallback), 0, clause.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    privacyText.append(clause);
                }
                break;
                case CUCC: {
                    SpannableString clause = new SpannableString("《联通统一认证服务条款》");
                    PrivacySpan.ClickedCallback clickedCallback = configPrivacyClickedEvent("《联通统一认证服务条款》");
                    clause.setSpan(new PrivacySpan("https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true", clauseColor, clickedCallback), 0, clause.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    privacyText.append(clause);
                }
                break;
                case CTCC: {
                    SpannableString clause = new SpannableString("《中国电信认证服务条款》");
                    PrivacySpan.ClickedCallback clickedCallback = configPrivacyClickedEvent("《中国电信认证服务条款》");
                    clause.setSpan(new PrivacySpan("https://e.189.cn/sdk/agreement/detail.do?hidetop=true", clauseColor, clickedCallback), 0, clause.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    privacyText.append(clause);
                }
                break;
                default:
                    break;
            }
            privacyText.append("\n");
            privacyText.append("并授权" + CustomUIConfig.branchName + "获取本机号码");
        }
    }

    private PrivacySpan.ClickedCallback configPrivacyClickedEvent(final String defaultClause) {
        // Returns null when no clauseClickedCallback is registered. Otherwise it maps the span's
        // URL back to a clause name for the host.
        PrivacySpan.ClickedCallback clickedCallback = null;
        if (CustomUIConfig.clauseClickedCallback != null) {
            clickedCallback = new PrivacySpan.ClickedCallback() {
                @Override
                public void handler(String url) {
                    String clause = "";
                    if (CustomUIConfig.clauseArray != null) {
                        // Reverse lookup by URL. If several entries share a URL, the first in
                        // iteration order wins.
                        for (Map.Entry<String, String> entry : CustomUIConfig.clauseArray.entrySet()) {
                            if (entry.getValue().equals(url)) {
                                clause = entry.getKey();
                                break;
                            }
                        }
                    }
                    // Redraws the privacy text 200 ms after the tap, through a Handler on the
                    // calling thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            privacyText.invalidate();
                        }
                    }, 200);
                    // If the URL is not in clauseArray, the name given when the callback was
                    // created is used, such as the default operator clause title.
                    clause = "".equals(clause) ? defaultClause : clause;
                    CustomUIConfig.clauseClickedCallback.handler(clause, url);
                }
            };
        }
        return clickedCallback;
    }

    @Override
    public void onClick(View view) {
        // IDs are resolved by name through CPResourceUtil on every click and compared with the
        // tapped view.
        if (view.getId() == CPResourceUtil.getId(this, "privacy_check_button")) {
            // The CheckBox has already toggled when onClick runs, so the image for the new state
            // is shown.
            if (CustomUIConfig.clauseUncheckedImgID != 0 && CustomUIConfig.clauseCheckedImgID != 0) {
                if (privacyCheckBox.isChecked()) {
                    privacyCheckBox.setButtonDrawable(CustomUIConfig.clauseCheckedImgID);
                } else {
                    privacyCheckBox.setButtonDrawable(CustomUIConfig.clauseUncheckedImgID);
                }
            }
        } else if (view.getId() == CPResourceUtil.getId(this, "switch_account_button")) {
            // The host is told first, then the screen closes through the overridden finish().
            AuthHelper.getLoginActivityCall().clickedSwitchAccountButton();
            finish();
        } else if (view.getId() == CPResourceUtil.getId(this, "close_button")) {
            AuthHelper.getLoginActivityCall().clickedCloseButton();
            finish();
        } else if (view.getId() == CPResourceUtil.getId(this, "one_click_button")) {
            // Login goes ahead only when the privacy box is checked. Otherwise the
            // agreeServiceItems message is shown.
            if (privacyCheckBox.isChecked()) {
                if (oneClickButton.isEnabled()) {
                    // Disabled to block repeated taps while the request runs; both outcomes
                    // re-enable it.
                    oneClickButton.setEnabled(false);
                }
                final LoadingDialog loadingDialog = LoadingDialog.show(LoginActivity.this);
                AuthHelper.oneClickLogin(new CompletionCallback() {
                    @Override
                    public <T> void handler(T data, JiYanException exception) {
                        loadingDialog.destory();
                        if (exception != null) {
                            AuthHelper.getLoginActivityCall().aExceptionOccurred(exception);
                            if (!oneClickButton.isEnabled()) oneClickButton.setEnabled(true);
                            if (CustomUIConfig.showTipInfo) {
                                // An empty tipInfo falls back to the exception's own message.
                                String tip = "".equals(CustomUIConfig.tipInfo) ? exception.getMsg() : CustomUIConfig.tipInfo;
                                Toast.makeText(LoginActivity.this, tip, Toast.LENGTH_SHORT).show();
                            }
                            // The screen closes itself unless manualCloseVC leaves closing it to
                            // the host.
                            if (!CustomUIConfig.manualCloseVC) {
                                finish();
                            }
                        } else {
                            // The result data is cast to String and handed to the host.
                            AuthHelper.getLoginActivityCall().oneClickLoginCompletion((String) data);
                            if (!oneClickButton.isEnabled()) oneClickButton.setEnabled(true);
                            if (!CustomUIConfig.manualCloseVC) {
                                finish();
                            }
                        }
                    }
                });
            } else {
                Toast.makeText(LoginActivity.this, CustomUIConfig.agreeServiceItems, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void finish() {
        // When the screen is not a popup, or popupStyle is 0, it closes with closeAnim, where -1
        // selects the alpha_out animation resource.
        if (!CustomUIConfig.isPopupStyle || CustomUIConfig.popupStyle == 0) {
            super.finish();
            int closeAnim = CustomUIConfig.closeAnim == -1 ? CPResourceUtil.getAnim(this, "alpha_out") : CustomUIConfig.closeAnim;
            overridePendingTransition(0, closeAnim);
        }

        // popupStyle 1 fades the root out over 400 ms and calls the platform finish when the fade
        // ends.
        if (CustomUIConfig.popupStyle == 1 && rootView != null) {
            AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
            alphaAnim.setDuration(400);
            rootView.startAnimation(alphaAnim);
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LoginActivity.super.finish();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            overridePendingTransition(0, CPResourceUtil.getAnim(this, "alpha_out"));
        } else if (CustomUIConfig.popupStyle == 2) {
            if (ctrlContainer != null) {
                int screenHeight = DisplayUtil.getScreenHeight(this);
                int dialogHeight = ctrlContainer.getLayoutParams().height;
                int statusBarHeight = 0;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                // The exit distance mirrors the enter offset. With a 1920 screen, a 72 status bar
                // and an 800 dialog the offset is 524, so the container slides 800 + 524 = 1324 px
                // down.
                float offset = (screenHeight - statusBarHeight - dialogHeight) / 2;
                TranslateAnimation slideAnim = new TranslateAnimation(0, 0, 0, dialogHeight + offset);
                slideAnim.setDuration(400);
                ctrlContainer.startAnimation(slideAnim);
                slideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden so that, once the animation stops, the container is not drawn
                        // back at its laid-out position.
                        ctrlContainer.setVisibility(View.GONE);
                        LoginActivity.super.finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            overridePendingTransition(0, CPResourceUtil.getAnim(this, "alpha_out"));
        }
        // Runs in every case, after any exit animation has been started.
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is reported to the host as a close tap; the null check covers a callback that has
        // already been cleared.
        if (AuthHelper.getLoginActivityCall() != null) {
            AuthHelper.getLoginActivityCall().clickedCloseButton();
        }
        // With disableSystemBackKey set, the screen stays open and only the host callback runs.
        if (!CustomUIConfig.disableSystemBackKey) {
            super.onBackPressed();
        }
    }

}
