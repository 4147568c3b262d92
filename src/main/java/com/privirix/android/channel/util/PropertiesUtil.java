package com.privirix.android.channel.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * properties file helpers
 */
public class PropertiesUtil {
  private static String TAG = "PropUtil";

  /**
   * Loads a properties file from assets; returns null when it cannot be read.
   *
   * @param ctx
   * @return
   */
  public static Properties loadAssetsPropFile(Context ctx, String filename) {
    // The stream is closed in finally on both the success and failure paths.
    InputStream in = null;
    try {
      in = ctx.getAssets().open(filename);
      Properties prop = new Properties();
      prop.load(in);
      return prop;
    } catch (IOException e) {
      Log.w(TAG, e.getLocalizedMessage() == null ? "Fail to load asset properties file"
                                                 : e.getLocalizedMessage());
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Gets a property value.
   *
   * @param prop
   * @return
   */
  public static String getPropValue(Properties prop, String key) {
    if (prop == null) {
      Log.w(TAG, "getPropValue from null Properties");
      return null;
    }
    if (key == null) {
      Log.w(TAG, "getPropValue from null key");
      return null;
    }

    // Returns null when the key is absent; there is no default value.
    return prop.getProperty(key, null);
  }
}
