package cn.com.chinatelecom.account.api.cache;

import android.content.Context;

/**
 * The carrier library's request building and reply unwrapping (HelperAdapter maps it onto Helper).
 */
public interface CryptoBridge {
    String primaryValue();

    String secondaryValue();

    /**
     * AuthHelper passes the current time in milliseconds as time and the request id as extra.
     */
    String buildPrimary(Context context, String input, String key, String params, long time, String extra);

    String buildSecondary(Context context, String input, String key, String params, long time, String extra);

    /**
     * AuthHelper unwraps gateway replies with primaryValue() as alg.
     */
    String unwrap(String inData, String alg);
}
