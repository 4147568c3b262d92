/*
 * Stand-in for the MSA identifier SDK's MdidSdkHelper (the device's OAID service), which no
 * registry serves. InitSdk answers 1008612 (device unsupported), as a device without that
 * service does, unless a test has handed a supplier to setNextSupplier: the next call then
 * reports it to the listener and answers 0.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class MdidSdkHelper {
    private static final int DEVICE_UNSUPPORTED = 1008612;
    private static volatile IdSupplier sNextSupplier;

    /** For tests only: the supplier the next InitSdk call reports. */
    public static void setNextSupplier(IdSupplier supplier) {
        sNextSupplier = supplier;
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        IdSupplier supplier = sNextSupplier;
        sNextSupplier = null;
        if (supplier == null) return DEVICE_UNSUPPORTED;
        listener.OnSupport(supplier.isSupported(), supplier);
        return 0;
    }
}
