// Stand-in for the carrier's authentication gateway that the telecom code talks to (the host of
// cn.com.chinatelecom.account.api.cache.NetworkUtils.getDomain()), served by BackendStub on 443
// and 80. A call is a POST to /api/<name>[?hops=N]: the gateway keeps the request under a ticket
// and answers 302 to /hop/<ticket> on the other scheme (so the client follows each hop itself),
// N such hops in all (1 by default), then the call's JSON reply
// {"result":0,"msg":"success","data":{..}}. Its replies carry the headers the SDK's ResponseParser
// reads: Redirect-Method "0" (the next hop is a GET) and Report-Info. Calls are added with
// addCall. POST /log/upload keeps the report texts that LogUploader sends. seal/open mirror the
// Helper stand-in's wrap (stubs/java/cn/com/chinatelecom/account/api/Helper.java).
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class CarrierGateway {
    public static final String HOST = "id.ct-gateway.example";

    /** One gateway call: the first POST's body and headers in, the reply's "data" out. */
    public interface Call {
        JSONObject answer(String body, Headers headers) throws Exception;
    }

    private static final class Ticket {
        final Call call;
        final String body;
        final Headers headers;
        int hopsLeft;

        Ticket(Call call, String body, Headers headers, int hopsLeft) {
            this.call = call;
            this.body = body;
            this.headers = headers;
            this.hopsLeft = hopsLeft;
        }
    }

    private static CarrierGateway instance;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final List<String> uploads = new CopyOnWriteArrayList<>();

    private CarrierGateway() {
    }

    /** The gateway, added to the running BackendStub (started when none runs) on first use. */
    public static synchronized CarrierGateway get() {
        if (instance == null) {
            instance = new CarrierGateway();
            BackendStub.get().addHandler(HOST, "/", instance::handle);
        }
        return instance;
    }

    public void addCall(String name, Call call) {
        calls.put(name, call);
    }

    /** Bodies received at /log/upload, in order. */
    public List<String> uploads() {
        return uploads;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/log/upload") && ex.getRequestMethod().equals("POST")) {
                uploads.add(body);
                reply(ex, new JSONObject(), null);
            } else if (path.startsWith("/api/") && calls.containsKey(path.substring(5))
                    && ex.getRequestMethod().equals("POST")) {
                String query = ex.getRequestURI().getQuery();
                int hops = query != null && query.startsWith("hops=") ? Integer.parseInt(query.substring(5)) : 1;
                String ticket = UUID.randomUUID().toString();
                tickets.put(ticket, new Ticket(calls.get(path.substring(5)), body, ex.getRequestHeaders(), hops - 1));
                hop(ex, ticket);
            } else if (path.startsWith("/hop/") && tickets.containsKey(path.substring(5))) {
                String ticket = path.substring(5);
                Ticket t = tickets.get(ticket);
                if (t.hopsLeft > 0) {
                    t.hopsLeft--;
                    hop(ex, ticket);
                } else {
                    tickets.remove(ticket);
                    reply(ex, t.call.answer(t.body, t.headers), ticket);
                }
            } else {
                send(ex, 404, "{\"result\":-1,\"msg\":\"no such call\"}");
            }
        } catch (Exception e) {
            send(ex, 500, JSONObject.quote(String.valueOf(e)));
        }
    }

    private static void hop(HttpExchange ex, String ticket) throws IOException {
        String scheme = ex instanceof HttpsExchange ? "http://" : "https://";
        ex.getResponseHeaders().set("Location", scheme + HOST + "/hop/" + ticket);
        ex.getResponseHeaders().set("Redirect-Method", "0");
        ex.getResponseHeaders().set("Report-Info", "ticket=" + ticket);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void reply(HttpExchange ex, JSONObject data, String ticket) throws Exception {
        if (ticket != null) {
            ex.getResponseHeaders().set("Report-Info", "ticket=" + ticket);
        }
        send(ex, 200, new JSONObject().put("result", 0).put("msg", "success").put("data", data).toString());
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Wraps text as the Helper stand-in's builds do: Base64(IV + AES under SHA-256(key)[0..16]). */
    public static String seal(String alg, String key, String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance(alg);
        c.init(Cipher.ENCRYPT_MODE, key(key), new IvParameterSpec(iv));
        byte[] sealed = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** Opens what seal or the Helper stand-in's builds made. */
    public static String open(String alg, String key, String base64) throws Exception {
        byte[] in = Base64.getDecoder().decode(base64);
        Cipher c = Cipher.getInstance(alg);
        c.init(Cipher.DECRYPT_MODE, key(key), new IvParameterSpec(in, 0, 16));
        return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
