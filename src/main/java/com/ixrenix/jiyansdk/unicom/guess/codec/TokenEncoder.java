package com.ixrenix.jiyansdk.unicom.guess.codec;

import java.security.MessageDigest;

/**
 * Turns a text into a fixed-length request token: the hex of its MD5 digest.
 */
public class TokenEncoder {

    public static String encode(String value) throws Exception {
        // value must not be null. UTF-8 makes the digest the same on every device.
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking to 0..255 and padding to two digits always gives 32 lowercase hex
            // characters, e.g. byte 0x0a gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
