// Stand-in for the device's runtime in a child process (what app_process starts): stubs/bin/app_process
// runs this in a new JVM. It opens a Robolectric sandbox, as the tests and the start do, points the
// S3 setting at the stand-in (S3Server) and runs the named class's main there. Not a test.
package stubs;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Method;

@RunWith(AppProcessMain.Runner.class)
@Config(application = Application.class)
public class AppProcessMain {
    public static void main(String[] args) {
        System.setProperty("app_process.main", args[0]);
        Result result = new JUnitCore().run(AppProcessMain.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The framework's few org.apache.http classes give way to the Apache HttpClient that the S3 client uses. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
        }
    }

    @Test
    public void run() throws Exception {
        System.setProperty("s3.endpoint", S3Server.ENDPOINT);
        Method main = Class.forName(System.getProperty("app_process.main")).getMethod("main", String[].class);
        main.setAccessible(true);
        main.invoke(null, (Object) new String[0]);
    }
}
