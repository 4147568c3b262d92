/*
 * Looks up resource ids by name and type in the app's own package. getIdentifier returns 0 when no
 * resource is found. Only getString handles that case, returning the name itself; getString(ctx,
 * "btn_ok") gives "btn_ok" if no such string exists.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

public class ResUtil {

	public static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getStringResId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return getResId(context, name, "id");
	}

	public static String getString(Context context, String name) {
		int id = getResId(context, name, "string");
		if (id == 0) return name;
		String ret = context.getString(id);
		if (ret == null) return name;
		return ret;
	}

	public static int getLayout(Context context, String name) {
		return getResId(context, name, "layout");
	}
	
	public static int getColor(Context context, String name) {
		return getResId(context, name, "color");
	}
}
