// Stand-in for Chromium's library loader (the content shell's engine, not served): the stand-in
// renderer is plain Java over android.webkit.WebView, so there is no native library to load.
package org.chromium.base.library_loader;

public final class LibraryLoader {
    private static final LibraryLoader INSTANCE = new LibraryLoader();
    private volatile boolean initialized;

    public static LibraryLoader getInstance() {
        return INSTANCE;
    }

    public void ensureInitialized() {
        initialized = true;
    }
}
