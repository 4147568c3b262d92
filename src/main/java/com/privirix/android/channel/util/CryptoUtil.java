/*
 * Wraps a native AES-GCM-256 routine for string encryption and decryption, and computes hex
 * fingerprints of an app's signing certificate. The static initializer loads the native library
 * and creates a shared SecureRandom, so both are ready before any method of the class runs.
 */
package com.privirix.android.channel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CryptoUtil {

    private static SecureRandom secRand;

    /**
     * The body is empty; calling it only forces class initialization, which loads the native
     * library and creates secRand.
     */
    public static void init() {
    }

    public static native String NetAESGCM256Encrypt(String data, byte[] aad, byte[] iv, String key);
    public static native String NetAESGCM256Decrypt(String data, byte[] aad, byte[] iv, String key);

    static {
        System.loadLibrary("netsec");
        secRand = new SecureRandom();
    }

    public static String encryptNetAES(String data, String key) {
        // Each call draws a fresh 12-byte IV from the shared SecureRandom and passes no additional
        // authenticated data; the native code produces the returned string.
        byte[] iv = new byte[12];
        secRand.nextBytes(iv);
        return NetAESGCM256Encrypt(data, null, iv, key);
    }

    public static String decryptNetAES(String data, String key) {
        // Neither AAD nor IV is passed on this side; the native routine gets only the data and the
        // key.
        return NetAESGCM256Decrypt(data, null, null, key);
    }

    public static String getPackageJksFpMd5(Context ctx) {
        return getCertificateFingerprint(ctx, ctx.getPackageName(), "MD5");
    }

    /**
     * type is a MessageDigest algorithm name such as MD5 or SHA-256, and the digest covers the
     * encoded form of the first signer's X.509 certificate. Any failure, such as an unknown
     * package, an unknown algorithm or an empty signer array, is caught and yields null.
     */
    public static String getCertificateFingerprint(Context ctx, String packageName, String type) {
        try {
            int flags = PackageManager.GET_SIGNATURES;
            // GET_SIGNING_CERTIFICATES and signingInfo exist from API 28, while older releases
            // fill packageInfo.signatures instead, so the same version test picks both the flag
            // and the field read below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            }
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, flags);
            if (packageInfo == null) return null;

            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (packageInfo.signingInfo == null) return null;
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = packageInfo.signatures;
            }
            byte[] rawCert = signatures[0].toByteArray();
            InputStream ins = new ByteArrayInputStream(rawCert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(ins);
            MessageDigest md = MessageDigest.getInstance(type);
            byte[] bytes = md.digest(cert.getEncoded());
            return byte2HexFormatted(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so each value is padded or trimmed to two
     * digits. For example, 0x05 gives "5" → "05" and -1 gives "ffffffff" → "ff". There are no
     * separators, so 16 MD5 bytes become 32 characters.
     */
    private static String byte2HexFormatted(byte[] arr) {
        StringBuilder hex = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            hex.append(h.toLowerCase());
        }
        return hex.toString();
    }
}
