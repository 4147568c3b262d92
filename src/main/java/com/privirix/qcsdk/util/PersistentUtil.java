/*
 * Keeps small string values in private SharedPreferences and a JSON object in a file on external
 * storage, all DES-encrypted through EncryptUtil with the same key. Each value name is MD5-hashed,
 * and the hash serves both as the preferences file name and as the key inside it, so every value
 * sits in its own preferences file. init must run with a Context before the get and set methods.
 * Without it, the resulting NullPointerException is caught and printed, so get returns null and
 * set does nothing.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import org.json.JSONObject;

public class PersistentUtil {

    private static PersistentUtil _instance = null;
    private Context mContext = null;
    private JSONObject mData = null;

    /**
     * Lazily creates the single shared instance on its first call.
     */
    public static PersistentUtil getInstance() {
        if (_instance == null) {
            _instance = new PersistentUtil();
        }
        return _instance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public String getPersistentValue(String name) {
        String ret = null;
        try {
            final String mdName = EncryptUtil.getMD5(name);
            final SharedPreferences preferences = mContext.getSharedPreferences(mdName, Context.MODE_PRIVATE);
            final String encryptedData = preferences.getString(mdName, null);
            // A missing entry gives null; a decryption error is caught and also leaves null.
            if (encryptedData != null) {
                ret = EncryptUtil.desDecrypt(encryptedData, "!@#$%^&*");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setPersistentValue(String name, String value) {
        try {
            final String mdName = EncryptUtil.getMD5(name);
            final SharedPreferences preferences = mContext.getSharedPreferences(mdName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            // A null value deletes the entry, which is how UpgradeBroadcastReceiver retires an old
            // key.
            if (value == null) {
                editor.remove(mdName);
            } else {
                editor.putString(mdName, EncryptUtil.desEncrypt(value, "!@#$%^&*"));
            }
            // commit writes to disk before returning rather than in the background.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills mData from the persistent file, decrypting it and then parsing it as JSON. If readFile
     * returns null or the JSON fails to parse, mData becomes an empty object, so mData is non-null
     * afterwards.
     */
    public void restoreData() {
        final String source = FileUtil.readFile(getPersistentFilePath());
        if (source != null) {
            mData = QCSdkToolkit.deserializeJson(EncryptUtil.desDecrypt(source, "!@#$%^&*"));
        }
        if (mData == null) {
            mData = new JSONObject();
        }
    }

    private void saveData() {
        final String result = QCSdkToolkit.serializeJson(mData);
        final String encryptedData = EncryptUtil.desEncrypt(result, "!@#$%^&*");
        FileUtil.saveFile(getPersistentFilePath(), encryptedData);
    }

    /**
     * Builds the path as <external storage>/qcsdk/<package name>.bin.
     */
    private String getPersistentFilePath() {
        final String fileName = QCSdkToolkit.getBundleIdentifier() + ".bin";
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "qcsdk" + File.separator + fileName;
    }
}
