package com.privirix.android.data.qcsdk;

public final class R {
    private R() { }
}
