package com.ixrenix.jiyansdk.utils;

import android.content.Context;

import com.privirix.qcsdk.util.ResUtil;

/**
 * Resource ids looked up by name, so the one-click page needs no generated R; getId comes from
 * ResUtil.
 */
public class CPResourceUtil extends ResUtil {

    /**
     * The type string must be an Android resource type name, here "layout".
     */
    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getAnim(Context context, String name) {
        return getResId(context, name, "anim");
    }
}
