// Stand-in for Chromium's base library (the content shell's engine, not served): a callback of one
// value.
package org.chromium.base;

public interface Callback<T> {
    void onResult(T result);
}
