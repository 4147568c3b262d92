package com.ixrenix.jiyansdk.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes and margins of the page's views, given in dp.
 */
public class DisplayUtil {

    /**
     * Rounds to the nearest pixel, since the cast alone would truncate: at density 2.75, 10 dp is
     * 27.5 + 0.5 = 28 px.
     */
    private static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * In pixels.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The view must already have layout params, either from a parent layout or set earlier.
     * Calling setLayoutParams again is what makes the new size take effect.
     */
    public static void setViewWidth(Context context, View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = dp2px(context, width);
        view.setLayoutParams(params);
    }

    public static void setViewHeight(Context context, View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = dp2px(context, height);
        view.setLayoutParams(params);
    }

    /**
     * Sets the width and height as two separate layout updates.
     */
    public static void setViewWidthHeight(Context context, View view, int width, int height) {
        setViewWidth(context, view, width);
        setViewHeight(context, view, height);
    }

    public static void setMarginLeft(Context context, View view, int margin) {
        // Throws ClassCastException unless the view's params carry margins, as those of
        // LinearLayout or FrameLayout do.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = dp2px(context, margin);
        view.setLayoutParams(params);
    }

    public static void setMarginTop(Context context, View view, int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = dp2px(context, margin);
        view.setLayoutParams(params);
    }

    public static void setMarginBottom(Context context, View view, int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = dp2px(context, margin);
        view.setLayoutParams(params);
    }
}
