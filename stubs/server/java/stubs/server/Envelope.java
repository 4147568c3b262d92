// Stand-in for the game server's side of the HTTP envelope that the SDK's native library
// (EncryptUtil.jniEncAesGcm / jniDecAesGcm, used by QCSdkToolkit.HttpEncFunc) speaks:
// {"timestamp":"<unix s>","message":"<base64(nonce || ciphertext || tag)>"}, AES-256-GCM with
// key = SHA-256 of the timestamp string, a 12-byte nonce and a 16-byte tag, no AAD.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Envelope {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Envelope() {
    }

    /** Wraps a JSON text in the envelope, keyed by the current unix time. */
    public static String seal(String json) {
        try {
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher c = cipher(Cipher.ENCRYPT_MODE, timestamp, nonce);
            byte[] sealed = c.doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
            JSONObject env = new JSONObject();
            env.put("timestamp", timestamp);
            env.put("message", Base64.getEncoder().encodeToString(out));
            return env.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON text inside an envelope, or null when it is not one or does not decrypt. */
    public static String open(String body) {
        try {
            JSONObject env = new JSONObject(body);
            byte[] in = Base64.getDecoder().decode(env.getString("message"));
            if (in.length < 12 + 16) {
                return null;
            }
            Cipher c = cipher(Cipher.DECRYPT_MODE, env.getString("timestamp"), Arrays.copyOf(in, 12));
            return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] nonce) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, nonce));
        return c;
    }
}
