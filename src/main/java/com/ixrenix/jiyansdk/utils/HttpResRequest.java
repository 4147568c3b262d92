package com.ixrenix.jiyansdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a resource (such as a logo image) into the cache folder on its own thread and
 * answers on the main thread.
 */
public class HttpResRequest {

    /**
     * Returns at once. The download and file write run on a new thread per call.
     */
    public static void request(final String url, final HttpRequestCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file name comes from the url's hash, so requesting the same url again
                    // overwrites the same file.
                    File file = new File(ApplicationContext.context.getCacheDir(), "res_" + Integer.toHexString(url.hashCode()));
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each give up after 10 s (10 * 1000 ms), and a timeout
                    // arrives as onFailure.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    // Any status but 200 goes to onFailure, with the code in the message.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("response code : " + conn.getResponseCode());
                    }
                    InputStream is = conn.getInputStream();
                    OutputStream os = new FileOutputStream(file);
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    os.close();
                    is.close();
                    final String path = file.getAbsolutePath();
                    // Posted to the main looper, so callbacks may touch views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(path);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }
}
