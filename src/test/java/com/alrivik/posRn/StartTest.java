/*
 * Boots the app through JsHarness and checks, under Robolectric, that every native module the
 * React instance holds is registered under the name it reports and answers a getConstants call
 * from the JS side. It also checks that the installer call settles with a resolve or a reject, and
 * that the module list includes RNGigaWebViewModule.
 */
package com.alrivik.posRn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void everyRegisteredModuleAnswersUnderItsNameOnTheConsole() {
        JsHarness js = new JsHarness();
        Map<String, NativeModule> modules = js.instance.getNativeModules();
        assertTrue(modules.containsKey("InstallerModule"));
        for (Map.Entry<String, NativeModule> e : modules.entrySet()) {
            assertEquals(e.getKey(), e.getValue().getName());
            // Each answer must start with the tag passed as the second argument, here "constants".
            String answer = js.call(e.getKey() + ".getConstants", "constants");
            assertTrue(answer, answer.startsWith("constants"));
        }
        String installer = js.call("InstallerModule.getInstaller", "re");
        assertTrue(installer, installer.startsWith("resolve") || installer.startsWith("reject"));
        assertTrue(js.call("modules", "modules").contains("RNGigaWebViewModule"));
    }
}
