/*
 * Stand-in for the MSA identifier SDK's JLibrary (the device's OAID service), which no registry
 * serves. The stand-in's MdidSdkHelper needs no setting up, so InitEntry does nothing.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static void InitEntry(Context context) {
    }
}
