/*
 * Embeds a Chromium content shell in a FrameLayout. The constructor loads the native library,
 * inflates the layout that holds a ShellManager, gives it a window, and then starts the browser
 * processes synchronously. Callers then load URLs or launch shells through that ShellManager, and
 * can request an asynchronous bitmap capture of the active shell. Intent requests from the window
 * go to a delegate whose start methods return false.
 */
package org.chromium.content_shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import org.chromium.base.Callback;
import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.content_public.browser.BrowserStartupController;
import org.chromium.ui.base.ActivityWindowAndroid;
import org.chromium.ui.base.IntentRequestTracker;

/**
 * A view that hosts a content shell through a {@link ShellManager} inflated into it.
 */
public class RNGigaWebView extends FrameLayout {
    private static final String TAG = "RNGigaWebView";
    private ShellManager mShellManager;
    private WebViewDelegate webViewDelegate = new WebViewDelegate();
    public RNGigaWebView(Context context) {
        super(context);
        // The native library is initialized before any views are inflated, and the browser
        // processes are started only after the ShellManager has its window.
        LibraryLoader.getInstance().ensureInitialized();
        initShellManager(context);
        BrowserStartupController.getInstance().startBrowserProcessesSync(1, false);
    }

    private void initShellManager(Context context) {
        final View mainView = LayoutInflater.from(context).inflate(
                R.layout.content_shell_web_view, this);
        IntentRequestTracker tracker = IntentRequestTracker.createFromDelegate(webViewDelegate);
        mShellManager = (ShellManager) mainView.findViewById(R.id.shell_manager);
        // Passing false means the window does not follow the activity's state.
        mShellManager.setWindow(new ActivityWindowAndroid(context, /*listenToActivityState=*/ false,
                tracker));
    }

    public void loadUrl(String url) {
        mShellManager.getActiveShell().loadUrl(url);
    }

    public void launchShell(String url) {
        mShellManager.launchShell(url);
    }

    public ShellManager getShellManager() {
        return mShellManager;
    }

    public void writeContentBitmapAsync(int width, int height, Callback<Bitmap> callback) {
        // The view must be constructed with an Activity context, or this cast throws
        // ClassCastException.
        Activity activity = (Activity) this.getContext();
        // The capture is posted to the UI thread, and the callback receives the bitmap
        // asynchronously.
        activity.runOnUiThread(
                () -> mShellManager.getActiveShell()
                        .getWebContents()
                        .getRenderWidgetHostView()
                        .writeContentBitmapAsync(width, height, callback)
        );
    }

    /**
     * Gives the IntentRequestTracker a delegate that starts no activities.
     */
    class WebViewDelegate implements IntentRequestTracker.Delegate {

        @Override
        public boolean startActivityForResult(Intent intent, int requestCode) {
            return false;
        }

        @Override
        public boolean startIntentSenderForResult(IntentSender intent, int requestCode) {
            return false;
        }

        @Override
        public void finishActivity(int requestCode) {}

        @Override
        public WeakReference<Activity> getActivity() {
            // Returns null instead of a weak reference, so the delegate exposes no activity.
            return null;
        }

    }
}
