/*
 * Produces a token by encoding a random UUID with TokenEncoder, substituting "0" for an empty
 * result and returning an empty string if encoding throws.
 */
package com.ixrenix.jiyansdk.unicom.guess.ui;

import android.text.TextUtils;

import com.ixrenix.jiyansdk.unicom.guess.codec.TokenEncoder;

import java.util.UUID;

public class UuidGenerator {
    public static String generateToken() {
        String token = "";
        try {
            token = TokenEncoder.encode(UUID.randomUUID().toString());
            if (TextUtils.isEmpty(token)) {
                token = "0";
            }
        } catch (Exception e) {
        }
        return token;
    }
}
