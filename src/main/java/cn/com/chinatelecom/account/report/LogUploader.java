/*
 * Sends report text to the gateway's /log/upload path as a UTF-8 plain-text POST, each call on a
 * new thread so the caller never waits on the network. Only the response code is logged.
 */
package cn.com.chinatelecom.account.report;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtLog;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.cache.DeviceUtils;
import cn.com.chinatelecom.account.api.cache.NetworkUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Posts report texts to the gateway's log path on a thread of its own; a failed upload is logged
 * and dropped.
 */
public class LogUploader {
    private static final String TAG = "LogUploader";

    /** One upload for all the texts, one a line. */
    public static void uploadList(Context context, ArrayList<String> texts) {
        // An empty list still sends one upload, with an empty body.
        uploadText(context, TextUtils.join("\n", texts));
    }

    public static void uploadText(final Context context, final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://" + NetworkUtils.getDomain() + "/log/upload");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // A null setting picks CtSetting's defaults, 5000 ms each.
                    conn.setConnectTimeout(CtSetting.getConnTimeout(null));
                    conn.setReadTimeout(CtSetting.getReadTimeout(null));
                    conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                    // The ANDROID_ID travels as a request header, not in the body.
                    conn.addRequestProperty("deviceId", DeviceUtils.getDeviceId(context));
                    OutputStream os = conn.getOutputStream();
                    // A null text throws here and, like any other failure, is only logged.
                    os.write(text.getBytes("UTF-8"));
                    os.close();
                    // Reading the response code waits for the server's answer, so the request is
                    // finished before the disconnect.
                    CtLog.log(TAG, "upload response code : " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Throwable t) {
                    CtLog.log(TAG, "upload failed", t);
                }
            }
        }).start();
    }
}
