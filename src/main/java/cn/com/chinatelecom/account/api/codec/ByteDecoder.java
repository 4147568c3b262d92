/*
 * Decodes Base64 text into bytes using Android's default flags.
 */
package cn.com.chinatelecom.account.api.codec;

import android.util.Base64;

public class ByteDecoder {

    /** Base64 text to bytes. */
    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
