// Stand-in for the content shell's application glue (engine side, not served), which the
// application reaches by reflection: the stand-in renderer runs in this process with no native
// library or command line, so neither call has work to do.
package org.chromium.content_shell;

import android.app.Application;
import android.content.Context;

public final class ApplicationHelper {
    private ApplicationHelper() {}

    public static void attachBaseContext(Context base, Application application) {}

    public static void initCommandLine() {}
}
