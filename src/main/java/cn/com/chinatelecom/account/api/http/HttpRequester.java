/*
 * Sends HTTP and HTTPS requests and records each outcome in ReportCache under the request id.
 * request goes through requestDispatch, which picks requestHttps or requestHttp from the URL
 * prefix. Both paths handle a 302 the same way: they read Location and a method hint from the
 * response headers, then call requestDispatch again with the redirect count raised by one,
 * refusing once the count reaches ten. requestHttps can put an IP from IpResolver in place of the
 * configured domain, keeping the domain in the Host header and in the TLS checks through
 * configureSsl. get is a separate GET helper that follows at most one 302.
 */
package cn.com.chinatelecom.account.api.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtLog;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.cache.DeviceUtils;
import cn.com.chinatelecom.account.api.cache.ErrorFactory;
import cn.com.chinatelecom.account.api.cache.NetworkUtils;
import cn.com.chinatelecom.account.api.cache.ReportCache;
import cn.com.chinatelecom.account.api.cache.ResponseParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpRequester {

    private static final String TAG = "HttpRequester";

    private static boolean isHttps(String url) {
        return url.startsWith("https");
    }

    /**
     * Public entry point; the first hop is always a POST (method 1). redirects is the number of
     * hops already followed, normally 0 on the first call. redirect allows IP substitution, and
     * redirectDomain only decides whether a failed IP-substituted attempt sets ipRequestFailed.
     */
    public static HttpResult request(Context context, String url, String requestParams, CtSetting settings,
                                     Network network, boolean printCookie, int redirects, String operator, String reqId,
                                     boolean redirect, boolean redirectDomain) {

        return requestDispatch(context, url, requestParams, settings, network, printCookie, redirects, operator, reqId,
                1, redirect, redirectDomain);
    }

    /**
     * method 0 means GET and any other value means POST. redirect and redirectDomain matter only
     * to the HTTPS path, so plain HTTP calls drop them.
     */
    private static HttpResult requestDispatch(Context context, String url, String requestParams, CtSetting settings,
                                              Network network, boolean printCookie, int redirects, String operator, String reqId, int method,
                                              boolean redirect, boolean redirectDomain) {

        if (isHttps(url)) {

            return requestHttps(context, url, requestParams, settings, network, printCookie, redirects, operator, reqId,
                    method, redirect, redirectDomain);
        } else {
            return requestHttp(context, url, requestParams, settings, network, printCookie, redirects, operator, reqId,
                    method);
        }

    }

    /**
     * On HTTP 200 sets code to 0 and data to the body text. Any other outcome leaves code as
     * constructed and puts an ErrorFactory value in data. Every outcome also updates the
     * ReportCache entry for reqId, and a 302 returns whatever the next hop returns.
     */
    private static HttpResult requestHttps(Context context, String url, String requestParams, CtSetting settings,
                                           Network network, boolean printCookie, int redirects, String operator, String reqId,
                                           int method, boolean redirect, boolean redirectDomain) {

        HttpResult result = new HttpResult();
        DataOutputStream os = null;
        InputStream is = null;
        BufferedReader reader = null;
        // True only after the domain has been replaced by an IP in the URL; it drives the Host
        // override, configureSsl and the ipRequestFailed flag in the catch blocks.
        boolean redirected = false;

        try {
            ResponseHeaders headers = null;
            boolean isWifi = NetworkUtils.isWifi(context);
            int connTimeout = CtSetting.getConnTimeout(settings);
            int readTimeout = CtSetting.getReadTimeout(settings);

            // The IP is used only when redirect is true and it is non-null; otherwise the URL is
            // sent unchanged.
            String ip = IpResolver.getIp();

            String urlString = url;

            // 以IP替换域名发起请求，Host头与证书校验仍使用域名
            if (redirect && ip != null) {
                // Substitution only happens on API 17 or higher, matching the TargetApi level of
                // the socket factory that configureSsl installs. Below that, redirected stays
                // false and the domain is used as is. String.replace swaps every occurrence of the
                // domain, including any in the path or query, not only the host.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    urlString = urlString.replace(NetworkUtils.getDomain(), ip);
                    redirected = true;
                }
            }

            // Only hops after the first (redirects > 0), off Wi-Fi, and below API 21 ask for a
            // mobile route. On API 21 or higher, a non-null Network binds the connection instead.
            if (redirects > 0 && !isWifi) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    requestRouteToHost(context, urlString);
            }

            URL httpUrl = new URL(urlString);
            HttpsURLConnection conn;
            // Network.openConnection ties the socket to that network; without it, or below API 21,
            // the process default network is used.
            if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                conn = (HttpsURLConnection) (network.openConnection(httpUrl));
            else
                conn = (HttpsURLConnection) httpUrl.openConnection();

            conn.setRequestProperty("accept", "*/*");

            // The URL now holds an IP literal, so the Host header and configureSsl put back the
            // domain for the server and for SNI and certificate checks.
            if (redirected) {
                conn.addRequestProperty("Host", NetworkUtils.getDomain());
                configureSsl(conn, NetworkUtils.getDomain());
            }

            // GET sends no body; the POST branch enables output so the parameters below can be
            // written.
            if (method == 0) {
                conn.setRequestMethod("GET");
            } else {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
            }

            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);

            // Off Wi-Fi below API 21, automatic redirects are turned off so that a 302 reaches the
            // branch below and the next hop gets requestRouteToHost. Elsewhere the connection
            // keeps its default setting, so that branch sees only the redirects the connection did
            // not follow on its own.
            if (!isWifi) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    conn.setInstanceFollowRedirects(false);
            }

            // ********* 添加自己的Header元素 ********************
            conn.addRequestProperty("Accept-Charset", "UTF-8"); // 强制使用UTF-8去解码页面内容
            conn.addRequestProperty("reqId", reqId);
            conn.addRequestProperty("deviceId", DeviceUtils.getDeviceId(context));

            // The body is written as UTF-8 only when requestParams is non-empty; a POST with empty
            // params just connects and sends no body. Redirect hops always pass null, so they
            // never write one.
            if (!TextUtils.isEmpty(requestParams)) {
                os = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream())); // 设置POST提交数据
                os.write(requestParams.getBytes("UTF-8")); // 写入数据
                os.flush();
                os.close();
            } else {
                // 空数据流
                conn.connect();
            }


            // 请求响应结果
            int code = conn.getResponseCode();
            // Only 200 and 302 are handled; every other code, including 301, 303 and 307, becomes
            // an 80002 error.
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else if (code == HttpURLConnection.HTTP_MOVED_TEMP) {

                // redirects counts the hops already taken. Starting from 0, calls with counts 0 to
                // 9 each follow a 302, so ten redirects are followed and an eleventh 302, arriving
                // at count 10, returns 80001.
                if (redirects >= 10) {
                    result.data = ErrorFactory.create(80001, "请求网络异常-Redirect more than 10 times");
                    ReportCache.updateEntry(
                            reqId,
                            result.data,
                            "Redirect more than 10 times");
                    return result;
                }
                redirects++;
                String location = conn.getHeaderField("Location");
                // The method for the next hop comes from the parsed headers: "0" gives GET, any
                // other non-empty value gives POST, and an empty or missing value gives GET.
                headers = ResponseParser.parseHeaders(conn);
                ReportCache.getEntry(reqId).setReportInfo(headers.reportInfo);
                if (!TextUtils.isEmpty(headers.method)) {
                    if (headers.method.equals("0")) {
                        method = 0;
                    } else {
                        method = 1;
                    }
                } else {
                    method = 0;
                }
                CtLog.log(TAG, "method : " + method);
                // The next hop sends no body and uses "redirect" as the operator in error texts.
                // It passes redirect and redirectDomain as false, so it never substitutes an IP or
                // sets ipRequestFailed. Location is used as given: a relative one such as "/x"
                // goes to requestHttp, where new URL throws MalformedURLException and 80007 is
                // returned. A missing Location reaches isHttps as null, and the
                // NullPointerException is caught by this frame's Throwable handler as 80001.
                return requestDispatch(context, location, null, settings, network, printCookie, redirects,
                        "redirect", reqId, method, false, false);

            } else {
                // operator is reused to build the description; with operator "auth" and code 500
                // it becomes "响应码错误-auth-code : 500".
                operator = "响应码错误-" + operator + "-code : " + code;

                String message = "response code ：" + code;
                result.data = ErrorFactory.create(80002, operator);
                ReportCache.updateEntry(reqId, result.data, message);
                CtLog.log(TAG, message);

                return result;

            }

            // A newline is appended after every line, so a non-empty body always ends with "\n".
            // The reader uses the platform default charset.
            final StringBuilder body = new StringBuilder();

            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                body.append(line);
                body.append("\n");
            }

            // code 0 marks success; the ReportCache entry gets the body with no error message.
            result.code = 0;
            result.data = body.toString();
            ReportCache.updateEntry(
                    reqId,
                    result.data,
                    null);

            // Headers are parsed after the body is read; header, cookie and report info are copied
            // only when parsing returns non-null.
            headers = ResponseParser.parseResponse(context, conn, printCookie);

            if (headers != null) {
                result.header = headers.header;
                result.cookie = headers.cookie;
                ReportCache.getEntry(reqId).setReportInfo(headers.reportInfo);

            }

            return result;

        } catch (SocketTimeoutException e) {
            if (!redirectDomain && redirected)
                result.ipRequestFailed = true;
            result.data = ErrorFactory.create(80005,
                    "Socket超时异常-" + operator + "-" + e.getMessage());
            String message = "SocketTimeoutException : " + e.getMessage();
            ReportCache.updateEntry(
                    reqId,
                    result.data,
                    message);
            CtLog.log(TAG, "SocketTimeoutException-" + operator + "-" + e.getMessage(), e);
            return result;

        } catch (UnknownHostException e) {

            // Same flagging rule as the timeout case, with code 80006.
            if (!redirectDomain && redirected)
                result.ipRequestFailed = true;
            result.data = ErrorFactory.create(80006,
                    "域名解析异常-" + operator + "-" + e.getMessage());
            String message = "UnknownHostException : " + e.getMessage();
            ReportCache.updateEntry(
                    reqId,
                    result.data,
                    message);
            CtLog.log(TAG, "UnknownHostException-" + operator + "-" + e.getMessage(), e);
            return result;

        } catch (IOException e) {
            // Any other I/O failure, such as a malformed URL or a refused connection, maps to
            // 80007.
            if (!redirectDomain && redirected)
                result.ipRequestFailed = true;
            result.data = ErrorFactory.create(80007, "IO异常-" + operator + "-" + e.getMessage());
            String message = "IOException : " + e.getMessage();
            ReportCache.updateEntry(
                    reqId,
                    result.data,
                    message);
            CtLog.log(TAG, "IOException-" + operator + "-" + e.getMessage(), e);
            return result;

        } catch (Throwable e) {

            // Remaining failures, such as a cast or null error, map to 80001 using the exception's
            // toString.
            if (!redirectDomain && redirected)
                result.ipRequestFailed = true;

            result.data = ErrorFactory.create(80001, "请求网络异常-" + operator + "-" + e.toString());

            String message = "Throwable : " + e.getMessage();
            ReportCache.updateEntry(reqId, result.data, message);
            CtLog.log(TAG, "Throwable-" + operator + "-" + e.getMessage(), e);

            return result;

        } finally {

            // Runs after every return above, including the redirect recursion. A failure while
            // closing is only printed and never changes the returned result.
            try {

                if (null != reader) {
                    reader.close();
                }

                if (null != is) {
                    is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Same flow as requestHttps, but without IP substitution, the Host override, custom TLS or
     * ipRequestFailed.
     */
    private static HttpResult requestHttp(Context context, String url, String requestParams, CtSetting settings,
                                          Network network, boolean printCookie, int redirects, String operator, String reqId,
                                          int method) {

        HttpResult result = new HttpResult();
        URL httpUrl = null;
        DataOutputStream os = null;
        InputStream is = null;
        BufferedReader reader = null;
        try {
            ResponseHeaders headers = null;
            boolean isWifi = NetworkUtils.isWifi(context);
            int connTimeout = CtSetting.getConnTimeout(settings);
            int readTimeout = CtSetting.getReadTimeout(settings);

            // The route request is made only on a redirect hop, off Wi-Fi, below API 21.
            if (redirects > 0) {
                if (!isWifi) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)  //SDK<21
                        requestRouteToHost(context, url);
                }
            }

            HttpURLConnection conn;
            httpUrl = new URL(url);
            if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                conn = (HttpURLConnection) network.openConnection(httpUrl);
            else
                conn = (HttpURLConnection) httpUrl.openConnection();


            conn.setRequestProperty("accept", "*/*");

            // The test is inverted compared with the HTTPS path, but the mapping is the same: 0
            // gives GET, anything else gives POST.
            if (method != 0) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
            } else {
                conn.setRequestMethod("GET");
            }

            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);
            // Keeps 302 visible to the code below on the devices that use requestRouteToHost.
            if (!isWifi) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    conn.setInstanceFollowRedirects(false);
            }

            // ********* 添加自己的Header元素 ********************
            conn.addRequestProperty("Accept-Charset", "UTF-8"); // 强制使用UTF-8去解码页面内容
            conn.addRequestProperty("reqId", reqId);
            conn.addRequestProperty("deviceId", DeviceUtils.getDeviceId(context));

            // Writes the parameters as UTF-8 only when present; otherwise it just connects.
            if (!TextUtils.isEmpty(requestParams)) {
                os = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream())); // 设置POST提交数据
                os.write(requestParams.getBytes("UTF-8")); // 写入数据
                os.flush();
                os.close();
            } else {
                // 空数据流
                conn.connect();
            }


            // 请求响应结果
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else if (code == HttpURLConnection.HTTP_MOVED_TEMP) {

                // The count is passed from hop to hop, so the ten-hop cap covers a chain that
                // mixes http and https URLs as a whole.
                if (redirects >= 10) {
                    result.data = ErrorFactory.create(80001, "请求网络异常-Redirect more than 10 times");
                    ReportCache.updateEntry(
                            reqId,
                            result.data,
                            "Redirect more than 10 times");
                    return result;
                }
                redirects++;
                String location = conn.getHeaderField("Location");
                headers = ResponseParser.parseHeaders(conn);
                ReportCache.getEntry(reqId).setReportInfo(headers.reportInfo);
                if (!TextUtils.isEmpty(headers.method)) {
                    if (headers.method.equals("0")) {
                        method = 0;
                    } else {
                        method = 1;
                    }
                } else {
                    method = 0;
                }
                CtLog.log(TAG, " method : " + method);
                // The next hop may take the HTTPS path; with redirect false it keeps the domain.
                return requestDispatch(context, location, null, settings, network, printCookie, redirects,
                        "redirect", reqId, method, false, false);
            } else {
                operator = "响应码错误-" + operator + "-code : " + code;
                String message = " Http response code :" + code;

                result.data = ErrorFactory.create(80002, operator);
                ReportCache.updateEntry(reqId, result.data, message);
                CtLog.log(TAG, message);


                return result;

            }

            final StringBuilder body = new StringBuilder();

            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                body.append(line);
                body.append("\n");
            }

            result.code = 0;
            result.data = body.toString();
            ReportCache.updateEntry(
                    reqId,
                    result.data,
                    null);


            headers = ResponseParser.parseResponse(context, conn,
                    printCookie);

            if (headers != null) {
                result.header = headers.header;
                result.cookie = headers.cookie;
                ReportCache.getEntry(reqId).setReportInfo(headers.reportInfo);
            }

            return result;

        } catch (SocketTimeoutException e) {

            result.data = ErrorFactory.create(80005,
                    "Socket超时异常-" + operator + "-" + e.getMessage());
            CtLog.log(TAG, "SocketTimeoutException-" + operator + "-" + e.getMessage(), e);

            String message = "SocketTimeoutException ：" + e.getMessage();

            ReportCache.updateEntry(reqId, result.data,
                    message);

            return result;

        } catch (UnknownHostException e) {

            result.data = ErrorFactory.create(80006, "域名解析异常-" + operator + "-" + e.getMessage());

            CtLog.log(TAG, "UnknownHostException-" + operator + "-" + e.getMessage(), e);
            String message = "UnknownHostException ：" + e.getMessage();
            ReportCache.updateEntry(reqId, result.data, message);

            return result;

        } catch (IOException e) {

            result.data = ErrorFactory.create(80007, "IO异常-" + operator + "-" + e.getMessage());

            CtLog.log(TAG, "IOException-" + operator + "-" + e.getMessage(), e);
            String message = "IOException ：" + e.getMessage();
            ReportCache.updateEntry(reqId, result.data, message);


            return result;

        } catch (Throwable e) {

            result.data = ErrorFactory.create(80001, "请求网络异常-" + operator + "-" + e.toString());
            CtLog.log(TAG, "Throwable-" + operator + "-" + e.getMessage(), e);
            String message = "Throwable ：" + e.getMessage();
            ReportCache.updateEntry(reqId, result.data, message);

            return result;

        } finally {

            // Close failures are printed only; the result already chosen is returned unchanged.
            try {
                if (null != reader) {
                    reader.close();
                }

                if (null != is) {
                    is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Makes an HTTPS connection to an IP literal behave, for TLS, as if it were made to host.
     * Hostname verification and SNI both use host, not the address in the URL.
     */
    private static void configureSsl(HttpsURLConnection connection, final String host) {

        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {

                // The hostname argument, which is the IP from the URL, is ignored. The session's
                // certificate is checked by the platform default verifier against the domain
                // instead.
                HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
                return verifier.verify(host, session);
            }
        });
        connection.setSSLSocketFactory(new SSLSocketFactory() {
            @Override
            public String[] getDefaultCipherSuites() {
                return new String[0];
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return new String[0];
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public Socket createSocket(Socket s, String socketHost, int port, boolean autoClose) {
                SSLSocket socket = null;
                try {
                    // A handshake timeout of 0 means none.
                    SSLCertificateSocketFactory factory =
                            (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);

                    // Wraps the already-connected socket s, using host instead of socketHost,
                    // which would be the IP.
                    socket = (SSLSocket) factory.createSocket(s, host, port, autoClose);
                    // Only non-SSL protocol versions stay enabled on the socket.
                    socket.setEnabledProtocols(tlsProtocols(socket.getSupportedProtocols()));
                    // Sets SNI to the domain so the server can pick the matching certificate.
                    factory.setHostname(socket, host);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return socket;
            }

            @Override
            public Socket createSocket(String host, int port) {
                return null;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress host, int port) {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
                return null;
            }

        });
    }

    /**
     * Keeps each non-null entry whose upper-cased name does not start with "SSL". For example,
     * ["SSLv3", "TLSv1", null, "TLSv1.2"] becomes ["TLSv1", "TLSv1.2"], and an empty input gives
     * an empty array.
     */
    private static String[] tlsProtocols(String[] supported) {
        List<String> protocols = new ArrayList<String>();
        for (String protocol : supported) {
            if (protocol != null && !protocol.toUpperCase().startsWith("SSL")) {
                protocols.add(protocol);
            }
        }
        return protocols.toArray(new String[0]);
    }

    /**
     * Asks the system to route the url's host over the high-priority mobile network, but only if
     * that network is already connected. It returns nothing, and any failure is logged and
     * swallowed, so callers go on with the request either way.
     */
    public static void requestRouteToHost(Context context, String url) {

        if (!TextUtils.isEmpty(url)) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobileNetInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
                NetworkInfo.State stateMobile = mobileNetInfo
                        .getState();

                // For an enum, compareTo returning 0 means the state is exactly CONNECTED.
                if (stateMobile.compareTo(NetworkInfo.State.CONNECTED) == 0) {

                    // RouteUtils turns the url's host into the int address that requestRouteToHost
                    // takes.
                    int hostAddress = RouteUtils.hostToAddress(RouteUtils.getHost(url));

                    // The method is looked up by reflection at run time. If it is absent, the
                    // exception is caught below and no route is requested.
                    Method m = ConnectivityManager.class.getMethod("requestRouteToHost", int.class, int.class);
                    m.invoke(connectivityManager, ConnectivityManager.TYPE_MOBILE_HIPRI,
                            hostAddress);

                }
            } catch (Throwable e) {
                CtLog.log(TAG, "http doPost > requestUrlToRoute error", e);
            }
        }
    }


    /**
     * A standalone GET that uses timeouts from CtSetting with no settings object. It follows one
     * 302 by hand, without a redirect counter. Errors go only to the ReportCache entry for reqId;
     * result.data stays unset and code is set to 0 only on HTTP 200.
     */
    public static HttpResult get(Context context, String urlString, Network network, String reqId) {

        HttpResult result = new HttpResult();

        URL httpUrl = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader isReader = null;
        BufferedReader reader = null;
        int connTimeout = CtSetting.getConnTimeout(null);
        int readTimeout = CtSetting.getReadTimeout(null);

        try {

            httpUrl = new URL(urlString);
            if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                conn = (HttpURLConnection) (network.openConnection(httpUrl));
            else
                conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive"); // 添加头信息
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);

            conn.addRequestProperty("Accept-Charset", "UTF-8"); // 强制使用UTF-8去解码页面内容
            conn.connect();

            // 请求响应结果
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = conn.getHeaderField("Location");

                // The new connection repeats the first one's settings, since headers and timeouts
                // are not carried over from the earlier connection.
                httpUrl = new URL(location);
                if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    conn = (HttpURLConnection) (network.openConnection(httpUrl));
                else
                    conn = (HttpURLConnection) httpUrl.openConnection();
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestProperty("connection", "Keep-Alive"); // 添加头信息
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setConnectTimeout(connTimeout);
                conn.setReadTimeout(readTimeout);
                conn.setUseCaches(false);
                conn.addRequestProperty("Accept-Charset", "UTF-8"); // 强制使用UTF-8去解码页面内容
                conn.connect();
            }

            // 请求响应结果
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {

                is = conn.getInputStream();
            } else {
                String message = "redirect " + 30002 + " Http response code : " + code;
                CtLog.log(TAG, message);

                // The failure is stored through the entry's chained setters with code 80002; the
                // caller gets the result with no data.
                ReportCache.getEntry(reqId).setMessage("redirect Http response code ：" + code)
                        .setCode(80002)
                        .setDescription("响应码错误-response code : " + code);

                return result;
            }

            isReader = new InputStreamReader(is);
            reader = new BufferedReader(isReader);
            String line = "";
            String body = "";

            // Lines are joined with no separator, unlike the request paths, so a body of "a\nb"
            // comes back as "ab".
            while ((line = reader.readLine()) != null) {
                body += line;
            }

            result.code = 0;
            result.data = body;
            // Success is recorded on the entry with code 0; the body itself is not stored there.
            ReportCache.getEntry(reqId).setCode(0);

            // Cookies are always asked for here; the parsed report info is not copied to the
            // entry.
            ResponseHeaders headers = ResponseParser.parseResponse(context, conn, true);
            if (headers != null) {
                result.header = headers.header;
                result.cookie = headers.cookie;
            }

        } catch (SocketTimeoutException e) {
            CtLog.log(TAG, "SocketTimeoutException : " + e.getMessage(), e);
            String message = "SocketTimeoutException -- " + e.getMessage();

            ReportCache.getEntry(reqId).setMessage(message).setCode(80005)
                    .setDescription("Socket超时异常");

        } catch (UnknownHostException e) {

            CtLog.log(TAG, "UnknownHostException : " + e.getMessage(), e);
            String message = "UnknownHostException -- " + e.getMessage();

            ReportCache.getEntry(reqId).setMessage(message).setCode(80006)
                    .setDescription("域名解析异常");

        } catch (IOException e) {

            CtLog.log(TAG, "IOException : " + e.getMessage(), e);
            String message = "IOException -- " + e.getMessage();
            ReportCache.getEntry(reqId).setMessage(message).setCode(80007)
                    .setDescription("IO异常");

        } catch (Throwable e) {

            CtLog.log(TAG, "Throwable : " + e.getMessage(), e);
            String message = "Throwable -- " + e.getMessage();

            ReportCache.getEntry(reqId).setMessage(message).setCode(80001)
                    .setDescription("请求网络异常");

        } finally {

            // Closes from the outermost reader inward; a close failure is printed and does not
            // affect the returned result.
            try {

                if (null != reader) {
                    reader.close();
                }

                if (null != isReader) {
                    isReader.close();
                }

                if (null != is) {
                    is.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Reached on every path except the non-200 early return, which returns the same object.
        return result;
    }
}
