package com.privirix.android.channel.util;

public final class R {
  private R() {
  }
}
