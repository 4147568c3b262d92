/*
 * Keeps every look-and-feel setting of the one-click page in public static fields shared by the
 * whole process, grouped by page part: popup frame, bars, logo, number, slogan, login button,
 * account switch, a host widget and the clause line. A static block calls reset() when the class
 * loads, so the fields begin at the values listed there. Nothing is copied per page, and values
 * stay until the host changes them or calls reset().
 */
package com.ixrenix.jiyansdk.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;

/**
 * How the host wants the one-click page to look, read by LoginActivity. Sizes and offsets are dp;
 * ids and colours of 0 and null offsets leave the layout's own. reset() restores the defaults.
 */
public class CustomUIConfig {

    /**
     * Receives a clause and a URL for the host to act on.
     */
    public interface ClauseClickedCallback {
        void handler(String clause, String url);
    }

    /**
     * Hands the host a context and the page's container group, to add or change views.
     */
    public interface ModifyWidgetCallback {
        void modifyWidget(Context context, ViewGroup container);
    }

    public static boolean isLandspace;
    public static boolean isPopupStyle;
    /**
     * 0 no animation, 1 fade, 2 slide from the bottom.
     */
    public static int popupStyle;
    public static int popupViewWidth;
    public static int popupViewHeight;
    public static boolean popupViewCornerRadius;
    public static boolean popupViewBottomInScreen;
    /**
     * Because offsets are Integer, null, which keeps the layout's position, can be told apart from
     * 0, which is a real offset.
     */
    public static Integer popupViewOffsetX;
    public static Integer popupViewOffsetY;
    public static int dialogBackImageID;
    public static int closeAnim;
    public static boolean disableSystemBackKey;
    public static boolean manualCloseVC;
    public static boolean showTipInfo;
    public static String tipInfo;
    public static String agreeServiceItems;

    /**
     * null leaves the system bars untouched, 1 dark status bar text, else light.
     */
    public static Integer statusBarStyle;
    public static boolean navHidden;
    public static String navText;
    public static int navTextColor;
    public static int navColor;
    public static boolean navReturnImgHidden;
    public static int navReturnImgID;
    public static int backgroundImgID;

    public static boolean logoHidden;
    public static int logoImgID;
    public static String logoImgUrl;
    public static int logoWidth;
    public static int logoHeight;
    public static Integer logoOffsetX;
    public static Integer logoOffsetY;

    public static int numberColor;
    public static int numberSize;
    public static Integer numberOffsetX;
    public static Integer numberOffsetY;

    public static String sloganText;
    public static boolean sloganHidden;
    public static int sloganTextColor;
    public static int sloganTextSize;
    public static boolean sloganFontBold;
    public static Integer sloganOffsetX;
    public static Integer sloganOffsetY;

    public static String loginBtnText;
    public static int loginBtnTextSize;
    public static int loginBtnTextColor;
    public static int loginBtnImgID;
    public static int loginBtnWidth;
    public static int loginBtnHeight;
    public static Integer loginBtnOffsetX;
    public static Integer loginBtnOffsetY;

    public static boolean switchAccHidden;
    public static String switchAccText;
    public static int switchAccTextColor;
    public static int switchAccTextSize;
    public static boolean switchAccTextBold;
    public static Integer switchAccOffsetX;
    public static Integer switchAccOffsetY;

    /**
     * A View kept in a static field stays reachable until it is replaced or reset.
     */
    public static View customeWidget;
    public static Integer customeWidgetOffsetX;
    public static Integer customeWidgetOffsetY;
    public static ModifyWidgetCallback modifyWidgetCallback;

    /**
     * With clauseArray set, each "{*}" in clauseString is replaced by the next clause link.
     */
    public static String clauseString;
    /**
     * A LinkedHashMap keeps insertion order, and that order decides which "{*}" each entry fills:
     * with clauseString "Agree {*} and {*}" and entries A then B, A takes the first slot and B the
     * second.
     */
    public static LinkedHashMap<String, String> clauseArray;
    public static String branchName;
    public static int clauseColor;
    public static int clauseBaseColor;
    public static int clauseTextSize;
    public static boolean clauseCheckState;
    public static boolean clauseCheckHidden;
    public static int clauseCheckedImgID;
    public static int clauseUncheckedImgID;
    public static Integer clauseOffsetBY;
    public static ClauseClickedCallback clauseClickedCallback;

    static {
        // Runs once at class load, so defaults such as closeAnim -1, logo size -1 and the
        // agreement prompt are in place before any field is read.
        reset();
    }

    /**
     * Settings are static and outlive any one page, so calling this between differently styled
     * pages keeps the earlier values from leaking into the next.
     */
    public static void reset() {
        isLandspace = false;
        isPopupStyle = false;
        popupStyle = 0;
        popupViewWidth = 0;
        popupViewHeight = 0;
        popupViewCornerRadius = false;
        popupViewBottomInScreen = false;
        popupViewOffsetX = null;
        popupViewOffsetY = null;
        dialogBackImageID = 0;
        // Unlike most numbers here, closeAnim resets to -1 rather than 0.
        closeAnim = -1;
        disableSystemBackKey = false;
        manualCloseVC = false;
        showTipInfo = false;
        tipInfo = "";
        // This is the only text given a non-empty default; tipInfo, clauseString and branchName
        // reset to empty and the other texts to null.
        agreeServiceItems = "请先阅读并勾选同意服务条款";

        statusBarStyle = null;
        navHidden = false;
        navText = null;
        navTextColor = 0;
        navColor = 0;
        navReturnImgHidden = false;
        navReturnImgID = 0;
        backgroundImgID = 0;

        logoHidden = false;
        logoImgID = 0;
        logoImgUrl = null;
        // Logo width and height reset to -1, while button and popup sizes reset to 0.
        logoWidth = -1;
        logoHeight = -1;
        logoOffsetX = null;
        logoOffsetY = null;

        numberColor = 0;
        numberSize = 0;
        numberOffsetX = null;
        numberOffsetY = null;

        sloganText = null;
        sloganHidden = false;
        sloganTextColor = 0;
        sloganTextSize = 0;
        sloganFontBold = false;
        sloganOffsetX = null;
        sloganOffsetY = null;

        loginBtnText = null;
        loginBtnTextSize = 0;
        loginBtnTextColor = 0;
        loginBtnImgID = 0;
        loginBtnWidth = 0;
        loginBtnHeight = 0;
        loginBtnOffsetX = null;
        loginBtnOffsetY = null;

        switchAccHidden = false;
        switchAccText = null;
        switchAccTextColor = 0;
        switchAccTextSize = 0;
        switchAccTextBold = false;
        switchAccOffsetX = null;
        switchAccOffsetY = null;

        customeWidget = null;
        customeWidgetOffsetX = null;
        customeWidgetOffsetY = null;
        modifyWidgetCallback = null;

        clauseString = "";
        clauseArray = null;
        branchName = "";
        clauseColor = 0;
        clauseBaseColor = 0;
        clauseTextSize = 0;
        clauseCheckState = false;
        clauseCheckHidden = false;
        clauseCheckedImgID = 0;
        clauseUncheckedImgID = 0;
        clauseOffsetBY = null;
        // Callbacks and the custom widget reset to null, so a reset also lets go of objects the
        // host handed in, such as a View that belongs to an Activity.
        clauseClickedCallback = null;
    }
}
