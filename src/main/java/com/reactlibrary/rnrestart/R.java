package com.reactlibrary.rnrestart;

public final class R {
    private R() {
    }
}
