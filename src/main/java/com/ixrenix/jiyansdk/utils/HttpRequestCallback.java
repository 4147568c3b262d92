package com.ixrenix.jiyansdk.utils;

/**
 * HttpResRequest calls exactly one of these per request, always on the main thread.
 */
public interface HttpRequestCallback {
    void onFailure(Exception e);

    /**
     * path is the local file the resource was downloaded to.
     */
    void onResponse(String path);
}
