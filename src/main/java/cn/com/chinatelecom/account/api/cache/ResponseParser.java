/*
 * Turns an HttpURLConnection's response headers into a ResponseHeaders record: two named headers,
 * a JSON object of every header and, on request, the joined Set-Cookie values. parseResponse runs
 * parseHeaders first and then adds cookies to the same record.
 */
package cn.com.chinatelecom.account.api.cache;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtLog;
import cn.com.chinatelecom.account.api.http.ResponseHeaders;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the gateway's response headers: "Report-Info" (kept in the report), "Redirect-Method"
 * (the next hop's method, "0" = GET), all headers as JSON text, and the cookies.
 */
public class ResponseParser {
    private static final String TAG = "ResponseParser";

    public static ResponseHeaders parseHeaders(HttpURLConnection conn) {
        ResponseHeaders headers = new ResponseHeaders();
        try {
            headers.reportInfo = conn.getHeaderField("Report-Info");
            headers.method = conn.getHeaderField("Redirect-Method");
            JSONObject all = new JSONObject();
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                // The status line sits under a null key in this map; it is skipped, since a JSON
                // object cannot take a null name.
                if (field.getKey() != null) {
                    // Repeated values are joined with commas, e.g. Vary: [Accept, Origin] becomes
                    // "Accept,Origin".
                    all.put(field.getKey(), TextUtils.join(",", field.getValue()));
                }
            }
            headers.header = all.toString();
        } catch (Throwable t) {
            CtLog.log(TAG, "parseHeaders", t);
        }
        return headers;
    }

    /** Null when the response has no headers; cookies only when printCookie is set. */
    public static ResponseHeaders parseResponse(Context context, HttpURLConnection conn, boolean printCookie) {
        if (conn.getHeaderFields().isEmpty()) {
            return null;
        }
        ResponseHeaders headers = parseHeaders(conn);
        if (printCookie) {
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(field.getKey())) {
                    // Several cookies are joined with "; ", e.g. a=1 and b=2 give "a=1; b=2".
                    headers.cookie = TextUtils.join("; ", field.getValue());
                    CtLog.log(TAG, "cookie : " + headers.cookie);
                }
            }
        }
        return headers;
    }
}
