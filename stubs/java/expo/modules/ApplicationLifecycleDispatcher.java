// Stand-in for Expo's modules core (host runtime, not rebuilt): no Expo package listens here.
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public class ApplicationLifecycleDispatcher {
    public static void onApplicationCreate(Application application) {}

    public static void onConfigurationChanged(Application application, Configuration newConfig) {}
}
