/*
 * Stand-in for the MSA identifier SDK's IdSupplier (the device's OAID service), which no
 * registry serves: the identifiers a device hands out.
 */
package com.bun.supplier;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();
}
