package com.privirix.qcsdk.misc;

/**
 * Reports a result code, the stage it came from and a message.
 */
public interface QCSDKCallback {
    public void callback(int code, int stage, String msg);
}
