// Stand-in for Chromium's content API (the content shell's engine, not served): the page's drawing
// surface, here the WebView itself.
package org.chromium.content_public.browser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;
import org.chromium.base.Callback;

public final class RenderWidgetHostView {
    private final WebView webView;

    RenderWidgetHostView(WebView webView) {
        this.webView = webView;
    }

    /** Draws the page into a bitmap of the given size and hands it on. */
    public void writeContentBitmapAsync(int width, int height, Callback<Bitmap> callback) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        webView.post(() -> callback.onResult(bitmap));
    }
}
