// Stand-in for React Native (host runtime, not rebuilt).
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost

    val reactHost: ReactHost?
        get() = null
}
