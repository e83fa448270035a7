// Stand-in for React Native (host runtime, not rebuilt): a JS promise handed to a native method.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(String code, String message, Throwable throwable);

    void reject(Throwable throwable);

    /** Deprecated in React Native: the message is taken as the code too. */
    void reject(String message);
}
