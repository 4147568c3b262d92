/*
 * Collects the SDK's hashing and cipher helpers: DES-CBC with Base64 text, uppercase hex MD5,
 * AES-GCM handed to native code in the qcsdkjni library, and a key derived from the app's signing
 * fingerprint and a random seed. The DES and MD5 helpers catch any exception and return null, so
 * callers must treat null as failure. generateKey persists its seed, so later calls can derive the
 * same bytes.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.util.Base64;

import com.privirix.android.channel.util.CryptoUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密算法
 */

public class EncryptUtil {

    /**
     * One shared IV for both DES methods. DES-CBC needs exactly one 8-byte block, and decryption
     * only works with the IV used to encrypt.
     */
    private static byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
    private static SecureRandom secRand = new SecureRandom();

    static {
        // Loaded when the class initializes, because the native AES methods below need it. A
        // missing library fails class initialization with UnsatisfiedLinkError.
        System.loadLibrary("qcsdkjni");
    }

    /**
     * DES加密，结果为Base64编码
     */
    public static String desEncrypt(String value, String key) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // getBytes uses the platform default charset, so decryption must see the same key
            // string to get the same key bytes.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DES");

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encryptedData = cipher.doFinal(value.getBytes());

            // 加密后进行Base64编码
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * DES解密
     */
    public static String desDecrypt(String value, String key) {
        try {
            byte[] srcData = Base64.decode(value, Base64.DEFAULT);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DES");

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decryptedData = cipher.doFinal(srcData);

            // Decoded with the default charset, matching getBytes in desEncrypt.
            return new String(decryptedData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取MD5字符串
     */
    public static String getMD5(String value) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Hashes UTF-8 bytes, unlike the DES helpers, so non-ASCII input hashes the same
            // whatever the default charset.
            byte[] digest = md5.digest(value.getBytes("utf-8"));
            return toHex(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives two characters per byte, high nibble first, and & 0x0f drops the sign bits carried by
     * the shift. For example, byte -85 (0xAB) gives (-85 >> 4) & 0x0f = 10, written 'A', and -85 &
     * 0x0f = 11, written 'B'. An MD5 digest of 16 bytes becomes 32 characters.
     */
    private static String toHex(byte[] bytes) {
        final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }

    /**
     * AES算法GCM模式加密
     */
    public static String encryptAesGcm(String message, String key) {
        // A fresh random 12-byte nonce per call, so encrypting the same message twice uses
        // different nonces.
        byte[] nonce = new byte[12];
        secRand.nextBytes(nonce);

        return jniEncAesGcm(message, null, nonce, key);
    }

    /**
     * AES算法GCM模式解密
     */
    public static String decryptAesGcm(String cipher, String key) {
        return jniDecAesGcm(cipher, null, null, key);
    }

    /**
     * 用于生成通信密钥的密钥
     *
     * @param context
     * @param keyRandomSeed 设备生成的随机种子
     */
    public static byte[] generateKey(Context context, String keyRandomSeed) {
        // A null fingerprint becomes an empty string, and the key then depends on the seed alone.
        String keyFp = CryptoUtil.getPackageJksFpMd5(context);
        if (keyFp == null) {
            keyFp = "";
        }

        // Without a caller seed, the seed stored under qc_key_random is reused. The first such
        // call creates a random UUID and stores it, so later calls derive the same key.
        if (keyRandomSeed == null) {
            keyRandomSeed = PersistentUtil.getInstance().getPersistentValue("qc_key_random");
            if (keyRandomSeed == null) {
                keyRandomSeed = UUID.randomUUID().toString();
                PersistentUtil.getInstance().setPersistentValue("qc_key_random", keyRandomSeed);
            }
        }

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Returns the 16-byte MD5 of the fingerprint followed by the seed. If MD5 is
            // unavailable, the raw seed bytes are returned, and their length depends on the seed.
            return md5.digest((keyFp + keyRandomSeed).getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return keyRandomSeed.getBytes();
    }

    private static native String jniEncAesGcm(String message, byte[] aad, byte[] nonce, String key);

    private static native String jniDecAesGcm(String cipher, byte[] aad, byte[] nonce, String key);
}
