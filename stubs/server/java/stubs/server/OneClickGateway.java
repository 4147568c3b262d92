// Stand-in for the carrier gateway's one-click calls, added to CarrierGateway: the
// device's subscriber number is a setting here (a carrier knows it from its own network).
// POST /api/oneclick/prelogin answers the masked number with its lifetime in seconds;
// POST /api/oneclick/token answers a one-time token, which BackendStub's /v3/login/phone then
// takes for that number. The body is {"carrier": ...}; for the telecom carrier it comes sealed
// as the Helper stand-in's primary build does, and the answer goes back sealed the same way under
// "tokenInfo" (the token call adds an auth code).
package stubs.server;

import com.sun.net.httpserver.Headers;

import java.util.UUID;

import org.json.JSONObject;

public final class OneClickGateway {
    private static final String ALG = "AES/CBC/PKCS5Padding";
    private static final int NUMBER_LIFETIME = 120;

    /** The SIM's subscriber number; null answers the calls with an error. */
    public static volatile String subscriberNumber;
    /** The host's app key, as ApiConfig.getAppKey() gives it ("" when the manifest names none). */
    public static volatile String appKey = "";

    private static boolean installed;

    /** Adds the calls to the running CarrierGateway (started when none runs). */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        CarrierGateway gateway = CarrierGateway.get();
        gateway.addCall("oneclick/prelogin", OneClickGateway::preLogin);
        gateway.addCall("oneclick/token", OneClickGateway::token);
    }

    private static JSONObject preLogin(String body, Headers headers) throws Exception {
        String number = number();
        request(body);
        JSONObject data = new JSONObject()
                .put("number", number.substring(0, 3) + "****" + number.substring(number.length() - 4))
                .put("expiresIn", NUMBER_LIFETIME);
        return answer(body, data);
    }

    private static JSONObject token(String body, Headers headers) throws Exception {
        String number = number();
        String carrier = request(body).getString("carrier");
        String token = UUID.randomUUID().toString();
        BackendStub.get().issuePhoneToken(token, carrier, number);
        JSONObject data = new JSONObject().put("token", token);
        if (sealed(body)) {
            data.put("authCode", UUID.randomUUID().toString().replace("-", ""));
        }
        return answer(body, data);
    }

    private static String number() {
        String number = subscriberNumber;
        if (number == null) {
            throw new IllegalStateException("no subscriber number");
        }
        return number;
    }

    private static boolean sealed(String body) {
        return !body.startsWith("{");
    }

    private static JSONObject request(String body) throws Exception {
        return new JSONObject(sealed(body) ? CarrierGateway.open(ALG, appKey, body) : body);
    }

    private static JSONObject answer(String body, JSONObject data) throws Exception {
        if (!sealed(body)) {
            return data;
        }
        return new JSONObject().put("tokenInfo", CarrierGateway.seal(ALG, appKey, data.toString()));
    }
}
