// Stand-in for Expo's modules core (host runtime, not rebuilt): wraps the app's host.
package expo.modules;

import android.app.Application;
import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {
    private final ReactNativeHost host;

    public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
        super(application);
        this.host = host;
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return host.getUseDeveloperSupport();
    }

    @Override
    public List<ReactPackage> getPackages() {
        return host.getPackages();
    }

    /**
     * Only reports the wrapped host's current context, or null before its instance exists; Expo's
     * version builds a working ReactHost.
     */
    public static ReactHost createReactHost(Context context, ReactNativeHost host) {
        return new ReactHost() {
            @Override
            public ReactContext getCurrentReactContext() {
                return host.hasInstance() ? host.getReactInstanceManager().getCurrentReactContext() : null;
            }
        };
    }
}
