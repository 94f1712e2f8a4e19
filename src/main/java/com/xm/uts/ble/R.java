package com.xm.uts.ble;

public final class R {
  private R() {
  }
}
