/*
 * Implements CryptoBridge by passing each call straight on to static Helper methods with the same
 * arguments. Only unwrap adds work of its own: it decodes the input text with ByteDecoder, hands
 * the bytes and alg to Helper.dnepmret, and turns the returned bytes back into a String.
 */
package cn.com.chinatelecom.account.api.cache;

import android.content.Context;

import cn.com.chinatelecom.account.api.Helper;
import cn.com.chinatelecom.account.api.codec.ByteDecoder;

public class HelperAdapter implements CryptoBridge {
    @Override
    public String primaryValue() {
        return Helper.cepahsul();
    }

    @Override
    public String secondaryValue() {
        return Helper.cemppmul();
    }

    @Override
    public String buildPrimary(Context context, String input, String key, String params, long time, String extra) {
        return Helper.dnepah(context, input, key, params, time, extra);
    }

    @Override
    public String buildSecondary(Context context, String input, String key, String params, long time, String extra) {
        return Helper.dnepmo(context, input, key, params, time, extra);
    }

    @Override
    public String unwrap(String inData, String alg) {
        // Starts empty, so any failure in decoding, in Helper.dnepmret or in building the String
        // returns an empty string instead of throwing.
        String unWrapData = "";
        try {
            byte[] rawData = ByteDecoder.decode(inData);
            byte[] unWrapBytes = Helper.dnepmret(rawData, alg);

            // The bytes become text through the platform default charset.
            unWrapData = new String(unWrapBytes);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return unWrapData;
    }
}
