/*
 * Stand-in for the native bridge of the carrier's shipped library (its native code is not here).
 * It is not the carrier's scheme, only a plain symmetric wrap that the gateway stand-in
 * (stubs/server) mirrors: the two build methods seal `params` with AES under a key made from
 * `key` (the first 16 bytes of its SHA-256) and a random IV, and give Base64(IV + sealed bytes);
 * dnepmret opens bytes sealed that way with the cipher `alg` and the key of the last build. The
 * two value methods name the cipher of each build. input, time and extra are not used here.
 */
package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Helper {
    private static volatile SecretKeySpec lastKey;

    public static String cepahsul() {
        return "AES/CBC/PKCS5Padding";
    }

    public static String cemppmul() {
        return "AES/CTR/NoPadding";
    }

    public static String dnepah(Context context, String input, String key, String params, long time, String extra) {
        return seal(cepahsul(), key, params);
    }

    public static String dnepmo(Context context, String input, String key, String params, long time, String extra) {
        return seal(cemppmul(), key, params);
    }

    public static byte[] dnepmret(byte[] data, String alg) throws Exception {
        Cipher cipher = Cipher.getInstance(alg);
        cipher.init(Cipher.DECRYPT_MODE, lastKey, new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    private static String seal(String alg, String key, String params) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            lastKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(Cipher.ENCRYPT_MODE, lastKey, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(params.getBytes("UTF-8"));
            byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
