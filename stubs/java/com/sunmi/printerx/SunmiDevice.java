// Stand-in for the printer of a Sunmi POS device (a device, not rebuilt): what the Sunmi printer
// SDKs print and each cash drawer kick are kept in files under the app's files dir, where a run
// can read them: sunmi/printed.bin (raw ESC/POS bytes) and sunmi/cash-drawer.log.
package com.sunmi.printerx;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class SunmiDevice {
    private SunmiDevice() {}

    public static File printedFile(Context context) {
        return new File(context.getFilesDir(), "sunmi/printed.bin");
    }

    public static File cashDrawerFile(Context context) {
        return new File(context.getFilesDir(), "sunmi/cash-drawer.log");
    }

    public static synchronized void print(Context context, byte[] escPos) throws IOException {
        append(printedFile(context), escPos);
    }

    public static synchronized void kickCashDrawer(Context context) throws IOException {
        append(cashDrawerFile(context), ("open " + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void append(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        }
    }
}
