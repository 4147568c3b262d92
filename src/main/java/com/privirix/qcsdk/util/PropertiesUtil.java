/*
 * Loads qcsdk.properties from the app's assets once and returns its values by key.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
	private static String PROPERTIES_FILE = "qcsdk.properties";

	private static Properties properties;

	public static void init(Context context) {
		try {
			// Loads only on the first call. If opening the asset fails, properties stays an empty
			// object, so later lookups return null instead of throwing.
			if(properties == null) {
				properties = new Properties();
				InputStream in = context.getAssets().open(PROPERTIES_FILE);
				properties.load(in);
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getPropertyValue(String key) {
		String value = "";
		try {
			// Returns null for a missing key; before init, the NullPointerException is caught and
			// "" is returned.
			value = properties.getProperty(key);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
