package stubs;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;
import com.facebook.react.JsConsole;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The seam to the pages' side (registered in robolectric.properties, so the tests and the start get
 * it): Robolectric's WebView runs no page, so what the app does to one goes to the JS console's page
 * lines: the objects it adds, the scripts it evaluates and the messages it posts to the main frame.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        JsConsole.pageObject(name, object);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        JsConsole.pageEval(script, resultCallback);
    }

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        JsConsole.pageMessage(message);
    }
}
