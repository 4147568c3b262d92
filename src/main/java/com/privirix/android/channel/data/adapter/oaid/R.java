package com.privirix.android.channel.data.adapter.oaid;

public final class R {
    private R() {}
}
