// Stand-in for Sunmi's printerx SDK (a device SDK, not served): the device's built-in printer,
// reported asynchronously as the default printer, as the SDK does once its service is bound.
package com.sunmi.printerx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.sunmi.printerx.api.PrintResult;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        if (context == null) throw new SdkException("no context");
        Printer printer = new Printer(context.getApplicationContext());
        new Handler(Looper.getMainLooper()).post(() -> {
            listen.onDefPrinter(printer);
            listen.onPrinters(Collections.singletonList(printer));
        });
    }

    public static class Printer {
        private final Context context;

        Printer(Context context) {
            this.context = context;
        }

        public CommandApi commandApi() {
            return new CommandApi();
        }

        public CashDrawerApi cashDrawerApi() {
            return new CashDrawerApi();
        }

        public class CommandApi {
            public void sendEscCommand(byte[] data) throws SdkException {
                try {
                    SunmiDevice.print(context, data);
                } catch (IOException e) {
                    throw new SdkException(e.getMessage());
                }
            }
        }

        public class CashDrawerApi {
            public void open(PrintResult result) throws SdkException {
                try {
                    SunmiDevice.kickCashDrawer(context);
                    if (result != null) result.onResult(0, "ok");
                } catch (Exception e) {
                    throw new SdkException(e.getMessage());
                }
            }
        }
    }
}
