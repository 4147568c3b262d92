/*
 * Sends HTTP and HTTPS requests through HttpURLConnection and reports each outcome to a Callback,
 * either on the calling thread (sendHttpReqSync) or on a new thread (sendHttpRequest). An optional
 * EncodeFunction transforms the request body before it is written and the body of a 200 response
 * before onSuccess. UtilAESInst is one such function: it wraps CryptoUtil AES output in a JSON
 * envelope with a timestamp. An optional SSLFactory supplies the socket factory and hostname
 * verifier for HTTPS. The class also builds query strings from maps and checks for an active
 * network.
 */
package com.privirix.android.channel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP helpers.
 */
public final class HttpUtil {
  private static final String TAG = "HttpUtil";
  /**
   * Used for both the connect and the read timeout. Each limit applies on its own, so a whole
   * request can take longer than 10 seconds.
   */
  private static final int TIME_OUT = 10 * 1000; // 10s

  /**
   * Encode and decode are symmetric: encode sends the timestamp alongside the ciphertext, and
   * decode reads both fields back. The peer must therefore reply with the same
   * {"timestamp":...,"message":...} layout.
   */
  public static EncodeFunction UtilAESInst = new EncodeFunction() {
    @Override
    public String encode(String message) {
      if (message == null) {
        return null;
      }
      // Epoch milliseconds divided by 1000 and truncated, so 1700000000123 becomes "1700000000".
      // This string is also the second argument to encryptNetAES.
      String timestamp = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+8")).getTimeInMillis() / 1000);
      String msg = CryptoUtil.encryptNetAES(message, timestamp);
      try {
        JSONObject jo = new JSONObject();
        jo.put("timestamp", timestamp);
        jo.put("message", msg);
        return jo.toString();
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
    }

    @Override
    public String decode(String message) {
      try {
        JSONObject jo = new JSONObject(message);
        // A missing field raises JSONException, which returns null here. sendHttpReqSync then
        // turns that null into a "Decode message failed" error.
        return CryptoUtil.decryptNetAES(jo.getString("message"), jo.getString("timestamp"));
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
    }
  };

  private static final HostnameVerifier sCustomVerifier = new HostnameVerifier() {
    @Override
    public boolean verify(String hostname, SSLSession session) {
      // An empty or null hostname is rejected outright; any other name goes to the platform's
      // default verifier.
      if (TextUtils.isEmpty(hostname)) {
        return false;
      }

      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
  };

  public static SSLFactory UtilSSLFactory = new SSLFactory() {
    @Override
    public SSLSocketFactory getSSLSocketFactory() {
      // Returning null keeps the connection's default socket factory, because sendHttpReqSync only
      // installs a non-null factory.
      return null;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
      return sCustomVerifier;
    }
  };

  public interface SSLFactory {
    SSLSocketFactory getSSLSocketFactory();
    HostnameVerifier getHostnameVerifier();
  }

  public interface Callback {
    void onSuccess(String response);
    void onError(int errcode, String message, Exception e);
  }

  public enum Method {
    GET, POST, PUT
  }

  public enum Protocol {
    HTTP, HTTPS
  }

  public interface EncodeFunction {
    String encode(String src);
    String decode(String src);
  }

  /**
   * Whether an active network is available.
   */
  public boolean isNetAvailable(Context context) {
    ConnectivityManager connectivity = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);

    if (connectivity == null) {
      return false;
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
      return networkInfo != null && networkInfo.isConnected();
    } else {
      return connectivity.getActiveNetwork() != null;
    }
  }

  /**
   * Sends an http request on the calling thread.
   *
   * @param url    http url: https://xxx.xxx.xxx
   * @param params request body, null for GET
   * @param method request method: GET/PUT/POST
   * @param cb     callback
   */
  public static void sendHttpReqSync(String url,
                                     Map<String, String> headers,
                                     String params,
                                     Method method,
                                     EncodeFunction encoder,
                                     SSLFactory sslFactory,
                                     Callback cb) {
    try {
      URL targetUrl = new URL(url);
      Protocol protocol;
      // Only http and https are accepted. Anything else, such as ftp, throws and is reported as
      // onError with code 0.
      if (targetUrl.getProtocol().toLowerCase().equals("https")) {
        protocol = Protocol.HTTPS;
      } else if (targetUrl.getProtocol().toLowerCase().equals("http")) {
        protocol = Protocol.HTTP;
      } else {
        throw new Exception("Unsupported protocol " + targetUrl.getProtocol());
      }
      // For an https URL this returns an HttpsURLConnection, which is what makes the casts below
      // valid.
      URLConnection httpURLConnection = targetUrl.openConnection();
      httpURLConnection.setReadTimeout(TIME_OUT);
      httpURLConnection.setConnectTimeout(TIME_OUT);
      httpURLConnection.setUseCaches(false);
      // SSL settings are applied only to HTTPS requests, and only the non-null values from the
      // factory replace the defaults.
      if (protocol == Protocol.HTTPS && sslFactory != null) {
        SSLSocketFactory factory = sslFactory.getSSLSocketFactory();
        if (factory != null) {
          ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(factory);
        }

        HostnameVerifier verifier = sslFactory.getHostnameVerifier();
        if (verifier != null) {
          ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(verifier);
        }
      }

      // JSON content type is set before the caller's headers, so a caller-supplied Content-Type
      // replaces it.
      if (method == Method.POST || method == Method.PUT) {
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
      }

      if (headers != null) {
        for (String key : headers.keySet()) {
          httpURLConnection.setRequestProperty(key, headers.get(key));
        }
      }

      // GET is never set explicitly; it relies on the connection's default method.
      if (method == Method.POST || method == Method.PUT) {
        String methodStr;
        if (method == Method.POST) {
          methodStr = "POST";
        } else {
          methodStr = "PUT";
        }
        if (protocol == Protocol.HTTPS) {
          ((HttpsURLConnection) httpURLConnection).setRequestMethod(methodStr);
        } else {
          ((HttpURLConnection) httpURLConnection).setRequestMethod(methodStr);
        }
      }

      if (params != null) {
        httpURLConnection.setDoOutput(true);
        // encode the request body
        if (encoder != null) {
          params = encoder.encode(params);
        }
        // An encoder that returns null, as UtilAESInst does on a JSON error, aborts the request
        // before anything is written.
        if (params == null) {
          throw new RuntimeException("Content null");
        }
        httpURLConnection.getOutputStream().write(params.getBytes("UTF-8"));
        httpURLConnection.getOutputStream().flush();
        httpURLConnection.getOutputStream().close();
      }

      int statusCode;
      if (protocol == Protocol.HTTPS) {
        statusCode = ((HttpsURLConnection) httpURLConnection).getResponseCode();
      } else {
        statusCode = ((HttpURLConnection) httpURLConnection).getResponseCode();
      }
      InputStream is;
      // Only 200 counts as success. Any other status, including 201 or 204, reads the error stream
      // and ends in onError.
      if (HttpURLConnection.HTTP_OK == statusCode) {
        is = httpURLConnection.getInputStream();
      } else if (protocol == Protocol.HTTPS) {
        is = ((HttpsURLConnection) httpURLConnection).getErrorStream();
      } else {
        is = ((HttpURLConnection) httpURLConnection).getErrorStream();
      }

      StringBuilder sb = new StringBuilder();
      BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      String temp;
      // readLine strips line terminators, so a body of "a\nb" reaches the callback as "ab".
      while ((temp = br.readLine()) != null) {
        sb.append(temp);
      }

      // The body is fully buffered at this point, so the connection is released before any
      // callback runs.
      if (httpURLConnection instanceof HttpsURLConnection) {
        ((HttpsURLConnection) httpURLConnection).disconnect();
      } else {
        ((HttpURLConnection) httpURLConnection).disconnect();
      }
      String response = sb.toString();
      if (cb != null) {
        // The decoder runs only on success bodies; error bodies are passed to onError as received.
        if (HttpURLConnection.HTTP_OK == statusCode) {
          if (encoder != null) {
            // decode the response body
            response = encoder.decode(response);
            if (response == null) {
              throw new RuntimeException("Decode message failed");
            }
          }
          cb.onSuccess(response);
        } else {
          cb.onError(statusCode, response, new Exception("Response code " + statusCode));
        }
      }
    } catch (SocketTimeoutException e) {
      // This clause must come before the generic catch below, since SocketTimeoutException is also
      // an Exception. It maps timeouts to 408.
      if (cb != null) {
        cb.onError(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "Request timeout", e);
      }
    } catch (Exception e) {
      if (cb != null) {
        // Every other failure reports code 0. This includes bad URLs, I/O errors, a null encoded
        // body, and decode failure.
        cb.onError(0, e.getLocalizedMessage(), e);
      }
    }
  }

  /**
   * Sends an http request on a new thread.
   *
   * @param url    http url: https://xxx.xxx.xxx
   * @param params request body, null for GET
   * @param method request method: GET/PUT/POST
   * @param cb     callback
   */
  public static void sendHttpRequest(final String url,
                                     final Map<String, String> headers,
                                     final String params,
                                     final Method method,
                                     final EncodeFunction encoder,
                                     final SSLFactory sslFactory,
                                     final Callback cb) {
    // Each call starts its own thread, and the callback methods run on that background thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        sendHttpReqSync(url, headers, params, method, encoder, sslFactory, cb);
      }
    }).start();
  }

  /**
   * map -> url parameter string
   *
   * @param params
   * @param urlEncode
   * @return
   */
  public static String makeUrlParamString(Map<String, Object> params, final boolean urlEncode) {
    StringBuilder paramStr = new StringBuilder();
    // With encoding, keys and values are URL-encoded and null values are skipped, so {a:"x y",
    // b:null} gives "a=x+y". Without encoding, a null value is written literally as "a=null". Pair
    // order follows the map's key iteration.
    if (urlEncode) {
      for (String key : params.keySet()) {
        Object valObj = params.get(key);
        if (valObj != null) {
          String encodeKey = urlEncode(key);
          String encodeVal = urlEncode(valObj.toString());
          paramStr.append(encodeKey).append("=").append(encodeVal).append("&");
        }
      }
    } else {
      for (String key : params.keySet()) {
        paramStr.append(key).append("=").append(params.get(key)).append("&");
      }
    }
    // Removes the trailing separator; an empty map, or one whose values are all null when
    // encoding, yields "".
    if (paramStr.length() > 0 && paramStr.charAt(paramStr.length() - 1) == '&') {
      paramStr.deleteCharAt(paramStr.length() - 1);
    }
    return paramStr.toString();
  }

  /**
   * url encoding
   *
   * @param src
   * @return
   */
  public static String urlEncode(String src) {
    try {
      // Returns null only if UTF-8 is reported unsupported.
      return URLEncoder.encode(src, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return null;
  }

  private static String urlDecode(String src) {
    try {
      // Reverses urlEncode, turning "+" back into a space and %XX sequences into characters.
      return URLDecoder.decode(src, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return null;
  }
}
