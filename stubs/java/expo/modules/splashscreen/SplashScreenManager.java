// Stand-in for Expo's splash screen (host runtime, not rebuilt): no splash screen is shown here.
package expo.modules.splashscreen;

import android.app.Activity;

public class SplashScreenManager {
    public static void registerOnActivity(Activity activity) {}
}
