package com.privirix.qcsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QCSdkToolkitTest {

    /**
     * The non-ASCII name makes the round trip cover multi-byte UTF-8.
     */
    private static final String BODY = "{\"real_name\":\"张三\",\"card_no\":\"110101199001011234\"}";

    @Test
    public void envelopeDecodesBackAndFollowsTheBackendScheme() throws Exception {
        String envelope = QCSdkToolkit.HttpEncFunc.encode(BODY);
        assertEquals(BODY, QCSdkToolkit.HttpEncFunc.decode(envelope));

        // What the server does: AES-256-GCM, key SHA-256(timestamp), Base64 of nonce|ciphertext|tag
        JSONObject envelopeJson = new JSONObject(envelope);
        // Layout is a 12-byte nonce, then the ciphertext, then a 16-byte tag; a 60-byte body gives
        // 88 raw bytes.
        byte[] raw = Base64.decode(envelopeJson.getString("message"), Base64.NO_WRAP);
        // SHA-256 yields 32 bytes, so the key is AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(envelopeJson.getString("timestamp").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, raw, 0, 12));
        // The length raw.length - 12 covers the ciphertext plus the tag that GCM checks.
        assertEquals(BODY, new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8));
    }

    @Test
    public void alteredOrForeignEnvelopeDecodesToNull() throws Exception {
        JSONObject envelopeJson = new JSONObject(QCSdkToolkit.HttpEncFunc.encode(BODY));
        char[] msg = envelopeJson.getString("message").toCharArray();
        // The A/B swap guarantees that the middle Base64 character really changes, so the GCM tag
        // check must fail.
        msg[msg.length / 2] = msg[msg.length / 2] == 'A' ? 'B' : 'A';
        JSONObject altered = new JSONObject(envelopeJson.toString()).put("message", new String(msg));
        // A failed tag check yields null, not an exception.
        assertNull(QCSdkToolkit.HttpEncFunc.decode(altered.toString()));

        // Another timestamp hashes to another key, so the same message no longer authenticates.
        JSONObject otherKey = new JSONObject(envelopeJson.toString()).put("timestamp", "1");
        assertNull(QCSdkToolkit.HttpEncFunc.decode(otherKey.toString()));
        // Input that is not Base64 also yields null.
        assertNull(QCSdkToolkit.HttpEncFunc.decode(new JSONObject(envelopeJson.toString()).put("message", "not base64!").toString()));
    }
}
