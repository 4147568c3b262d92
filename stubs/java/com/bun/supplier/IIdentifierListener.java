/*
 * Stand-in for the MSA identifier SDK's IIdentifierListener (the device's OAID service), which
 * no registry serves: what MdidSdkHelper.InitSdk reports the identifiers to.
 */
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
