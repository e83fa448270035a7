package com.obletix;

public final class R {
  private R() {
  }
}
