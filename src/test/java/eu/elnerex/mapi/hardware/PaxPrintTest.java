/*
 * Checks PaxService.printBitmap under Robolectric, with a PrinterStatusListener that appends
 * whatever it is told to outcome. With the package the first test installs in the shadow package
 * manager, exactly one Success status is reported and one PNG file appears under
 * files/pax-printer. Without it, the listener gets the MODULE_DOES_NOT_EXISTS error.
 */
package eu.elnerex.mapi.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.app.Application;
import android.graphics.Bitmap;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.hardware.implementations.printer.PrinterStatusListener;
import eu.elnerex.mapi.hardware.interfaces.printer.EPrinterStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** printBmp's path: PaxService prints on the PAX printer, and reports a missing one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaxPrintTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> outcome = new ArrayList<>();
    /**
     * Each callback records a different shape, the status itself, "failed " text or the MAPIError,
     * so a single list comparison checks both which callback ran and with what value.
     */
    private final PrinterStatusListener listener = new PrinterStatusListener() {
        @Override
        public void onSuccess(EPrinterStatus status) {
            outcome.add(status);
        }

        @Override
        public void onFailed(EPrinterStatus status) {
            outcome.add("failed " + status);
        }

        @Override
        public void onError(Error error) {
            outcome.add(error.mapiError());
        }
    };

    @Test
    public void printsTheBitmapOnAPaxDevice() {
        PackageInfo neptune = new PackageInfo();
        neptune.packageName = "com.pax.ipp.neptune";
        // The shadow package manager registers a package that has nothing but its name.
        shadowOf(context.getPackageManager()).installPackage(neptune);

        new PaxService().printBitmap(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888), listener, context);

        // Exactly one callback happened, and it was a success.
        assertEquals(List.of(EPrinterStatus.Success), outcome);
        // The print leaves exactly one file, a PNG, in the app's pax-printer folder.
        File[] printed = new File(context.getFilesDir(), "pax-printer").listFiles();
        assertEquals(1, printed.length);
        assertTrue(printed[0].getName().endsWith(".png"));
    }

    @Test
    public void reportsAMissingPrinterElsewhere() {
        // No package is installed here, and Robolectric gives each test a fresh application, so
        // the first test's package is absent.
        new PaxService().printBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), listener, context);
        assertEquals(List.of(MAPIError.MODULE_DOES_NOT_EXISTS), outcome);
    }
}
