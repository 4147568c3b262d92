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

    private static final String BODY = "{\"real_name\":\"张三\",\"card_no\":\"110101199001011234\"}";

    @Test
    public void envelopeDecodesBackAndFollowsTheBackendScheme() throws Exception {
        String envelope = QCSdkToolkit.HttpEncFunc.encode(BODY);
        assertEquals(BODY, QCSdkToolkit.HttpEncFunc.decode(envelope));

        // What the server does: AES-256-GCM, key SHA-256(timestamp), Base64 of nonce|ciphertext|tag
        JSONObject j = new JSONObject(envelope);
        byte[] raw = Base64.decode(j.getString("message"), Base64.NO_WRAP);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(j.getString("timestamp").getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, raw, 0, 12));
        assertEquals(BODY, new String(c.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8));
    }

    @Test
    public void alteredOrForeignEnvelopeDecodesToNull() throws Exception {
        JSONObject j = new JSONObject(QCSdkToolkit.HttpEncFunc.encode(BODY));
        char[] msg = j.getString("message").toCharArray();
        msg[msg.length / 2] = msg[msg.length / 2] == 'A' ? 'B' : 'A';
        JSONObject altered = new JSONObject(j.toString()).put("message", new String(msg));
        assertNull(QCSdkToolkit.HttpEncFunc.decode(altered.toString()));

        JSONObject otherKey = new JSONObject(j.toString()).put("timestamp", "1");
        assertNull(QCSdkToolkit.HttpEncFunc.decode(otherKey.toString()));
        assertNull(QCSdkToolkit.HttpEncFunc.decode(new JSONObject(j.toString()).put("message", "not base64!").toString()));
    }
}
