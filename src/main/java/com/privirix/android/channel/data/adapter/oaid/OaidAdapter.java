/*
 * Fetches the OAID, AAID and VAID advertising identifiers through MdidSdkHelper, stores any it
 * gets in the DeviceInfo singleton, and then runs the caller's callback. A static processing flag,
 * read and written through synchronized accessors, stops a second request from starting while one
 * is still in flight. The callback runs at once when an identifier is already known, when InitSdk
 * returns one of two listed codes, or when an exception is thrown. Otherwise the identifier
 * listener runs it after storing whatever values the supplier returned.
 */
package com.privirix.android.channel.data.adapter.oaid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.privirix.android.channel.util.DeviceInfo;

public class OaidAdapter {
    private static final String TAG = "OaidAdapter";

    /**
     * Set when a request starts and cleared by the listener or an error path; the synchronized
     * accessors below make the flag visible across threads.
     */
    private static boolean processing;

    private synchronized static boolean isProcessing() {
        return processing;
    }

    private synchronized static void setProcessing(boolean processingState) {
        processing = processingState;
    }

    public static void tryGetOAID(Context appContext, final Runnable cb) {
        // A non-empty value counts as known. DeviceInfo starts each field as an empty string, so
        // only an earlier successful lookup skips the SDK and runs cb straight away.
        if (TextUtils.isEmpty(DeviceInfo.getInstance().getOaid()) &&
            TextUtils.isEmpty(DeviceInfo.getInstance().getAaid()) &&
            TextUtils.isEmpty(DeviceInfo.getInstance().getVaid())) {
            // A call that arrives while a request is in flight returns here without running its
            // cb.
            if (isProcessing()) return;
            try {
                setProcessing(true);
                JLibrary.InitEntry(appContext);
                int errCode = MdidSdkHelper.InitSdk(
                    appContext,
                    true,
                    new IIdentifierListener() {
                        @Override
                        public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                            // An unsupported device or a missing supplier ends the request here:
                            // cb runs and the flag is cleared, and nothing is stored.
                            if (!isSupport || idSupplier == null || !idSupplier.isSupported()) {
                                Log.w(TAG, "OnSupport: idSupplier null or not supported");
                                if (cb != null) cb.run();
                                setProcessing(false);
                                return;
                            }
                            try {
                                String oaid = idSupplier.getOAID();
                                // A null value is skipped, so the stored field keeps its earlier
                                // value, which is initially the empty string.
                                if (oaid != null) {
                                    DeviceInfo.getInstance().setOaid(oaid);
                                    Log.d(TAG, "OAID = " + DeviceInfo.getInstance().getOaid());
                                }
                                String aaid = idSupplier.getAAID();
                                if (aaid != null) {
                                    DeviceInfo.getInstance().setAaid(aaid);
                                    Log.d(TAG, "AAID = " + DeviceInfo.getInstance().getAaid());
                                }
                                String vaid = idSupplier.getVAID();
                                if (vaid != null) {
                                    DeviceInfo.getInstance().setVaid(vaid);
                                    Log.d(TAG, "VAID = " + DeviceInfo.getInstance().getVaid());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block runs cb exactly once and clears the flag, even
                                // when one of the getters throws.
                                if (cb != null) cb.run();
                                setProcessing(false);
                            }
                        }
                    }
                );
                Log.d(TAG, "MdidSdkHelper.InitSdk returns " + errCode);

                // For these two codes, cb runs and the flag is cleared here. For any other code,
                // only the flag is cleared and cb is left to the listener.
                if (errCode == 1008612 || errCode == 1008615) {
                    if (cb != null) cb.run();
                    setProcessing(false);
                } else {
                    setProcessing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cb != null) cb.run();
                setProcessing(false);
            }
        } else {
            if (cb != null) cb.run();
        }
    }
}
