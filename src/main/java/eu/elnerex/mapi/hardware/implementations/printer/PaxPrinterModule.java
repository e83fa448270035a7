/*
 * Prints bitmaps on a PAX terminal printer and reports the outcome. initialize() must run first to
 * fetch and init the DAL printer. The asynchronous printBitmap copies the image onto a white
 * canvas at most 480 pixels wide, adds blank rows below, and sends it with a full paper cut. It
 * then forwards the result to the caller's listener and to the registered callbacks. The blocking
 * printBitmap wraps the asynchronous one with a latch and waits for that result.
 */
package eu.elnerex.mapi.hardware.implementations.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;

import com.pax.dal.IDAL;
import com.pax.dal.exceptions.PrinterDevException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.hardware.implementations.module.ModuleAbstract;
import eu.elnerex.mapi.hardware.interfaces.printer.EPaperCutMode;
import eu.elnerex.mapi.hardware.interfaces.printer.EPrinterStatus;
import eu.elnerex.mapi.hardware.interfaces.printer.IPrinter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class PaxPrinterModule extends ModuleAbstract implements IPrinter {

    /**
     * Blank rows appended below the image; for example, a 300-row bitmap is printed as 500 rows.
     */
    private static final int WHITE_LINES_TO_ADD = 200;
    /**
     * Wider images are cropped on the right, since they are drawn at the origin of a canvas this
     * wide; getPrinterWidth() reports this value.
     */
    private static final int MAX_PRINTER_WIDTH = 480;

    private com.pax.dal.IPrinter paxPrinter;

    private final Context context;

    /**
     * Maps each callback to the handler its status is posted on; guarded by synchronizing on the
     * map itself.
     */
    private final Map<IPrinterCallback, Handler> printerCallbacks = new HashMap<>();
    /**
     * Last status stored by the blocking printBitmap; returned in place of a fresh result when its
     * wait is interrupted.
     */
    private EPrinterStatus printerStatusWhilePrinting;

    public PaxPrinterModule(final Context context) {
        this.context = context;
    }

    @Override
    public String name() {
        return "PrinterService";
    }

    @Override
    public void initialize() {

        try {
            NeptuneLiteUser neptuneLiteUser = NeptuneLiteUser.getInstance();
            IDAL idal = neptuneLiteUser.getDal(context);
            this.paxPrinter = idal.getPrinter();
            paxPrinter.init();
            super.initialize();
        } catch (Exception e) {
            MPALogging.log(name(),e);
        }
    }

    @Override
    public void registerPrinterCallback(IPrinterCallback callback) {
        registerPrinterCallback(null, callback);
    }

    @Override
    public void registerPrinterCallback(Handler callbackHandler, IPrinterCallback callback) {
        if (callbackHandler == null)
            callbackHandler = new Handler();

        synchronized (printerCallbacks) {
            printerCallbacks.put(callback, callbackHandler);
        }
    }

    @Override
    public void unregisterPrinterCallback(IPrinterCallback callback) {
        synchronized (printerCallbacks) {
            printerCallbacks.remove(callback);
        }
    }

    /**
     * Posts the status to each callback's handler and removes the entry at once through the
     * iterator. Each registered callback therefore receives exactly one status and must register
     * again to hear about the next print.
     */
    private synchronized void updateCallbacks(EPrinterStatus printerStatus) {
        synchronized (printerCallbacks) {
            for (Iterator<IPrinterCallback> iterator = printerCallbacks.keySet().iterator(); iterator.hasNext();) {
                IPrinterCallback printerCallback = iterator.next();
                Handler handler = printerCallbacks.get(printerCallback);

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            printerCallback.onStatusUpdate(printerStatus);
                        }
                    });
                    iterator.remove();
                }
            }
        }
    }


    @Override
    public void printBitmap(Bitmap bitmap, final PrinterStatusListener printerStatusListener) {
        // Every print uses a full paper cut.
        final int paxPaperCutMode = PaxPrinterUtil.translatePaperCutMode(EPaperCutMode.Full);

        try {
            paxPrinter.setGray(500);
        } catch (PrinterDevException e) {
            MPALogging.log(name(), e);
        }
        // Example: a 600x300 bitmap yields a 480x500 canvas, and its rightmost 120 columns are
        // dropped.
        int width = Math.min(bitmap.getWidth(), MAX_PRINTER_WIDTH);

        // Copies the source config, so ALPHA_8 input gives an ALPHA_8 canvas.
        Bitmap newBitmap = Bitmap.createBitmap(width, bitmap.getHeight() + WHITE_LINES_TO_ADD, bitmap.getConfig());
        newBitmap.eraseColor(Color.WHITE);

        // ALPHA_8 sources are drawn with a transparent paint in SRC_OUT transfer mode; every other
        // config is drawn unchanged.
        if (bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.TRANSPARENT);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } else {
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        // Returns without waiting; the outcome reaches the caller through
        // printerStatusListener and is also passed to the registered callbacks.
        paxPrinter.print(newBitmap, paxPaperCutMode, new com.pax.dal.IPrinter.IPinterListener() {
            @Override
            public void onSucc() {
                printerStatusListener.onSuccess(EPrinterStatus.Success);
                updateCallbacks(EPrinterStatus.Success);
            }

            @Override
            public void onError(int errType) {
                // The error code is translated twice, once for the listener and once for the
                // callbacks; both receive the same mapping.
                printerStatusListener.onFailed(PaxPrinterUtil.translatePrinterStatus(errType));
                updateCallbacks(PaxPrinterUtil.translatePrinterStatus(errType));
            }
        });
    }


    @Override
    public EPrinterStatus printBitmap(final Bitmap bitmap) {

        try {

            // Blocks the calling thread until the print reports either success or failure.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // A one-element array lets the anonymous listener store the status through a final
            // local.
            final EPrinterStatus[] result = new EPrinterStatus[1];

            printBitmap(bitmap, new PrinterStatusListener() {
                @Override
                public void onSuccess(EPrinterStatus printerStatus) {
                    result[0] = printerStatus;
                    printerStatusWhilePrinting = printerStatus;
                    countDownLatch.countDown();
                }

                @Override
                public void onFailed(EPrinterStatus printerStatus) {
                    result[0] = printerStatus;
                    printerStatusWhilePrinting = printerStatus;
                    countDownLatch.countDown();
                }
            });

            countDownLatch.await();
            return result[0];

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reached only after an interrupt; returns the status stored by the last blocking print
        // that finished, or null if none has finished yet.
        return printerStatusWhilePrinting;
    }

    @Override
    public EPrinterStatus getStatus() {
        // Unknown is returned when the status query throws.
        EPrinterStatus status = EPrinterStatus.Unknown;
        try {
            int paxDeviceStatus = paxPrinter.getStatus();
            status = PaxPrinterUtil.translatePrinterStatus(paxDeviceStatus);
        } catch (PrinterDevException e) {
            e.printStackTrace();
        }
        return status;
    }


    @Override
    public int getPrinterWidth() {
        return MAX_PRINTER_WIDTH;
    }

    /**
     * Reports only to the registered callbacks; no caller listener is involved.
     */
    private class PaxPrinterListener implements com.pax.dal.IPrinter.IPinterListener {

        @Override
        public void onSucc() {
            updateCallbacks(EPrinterStatus.Success);
        }

        @Override
        public void onError(int paxPrinterStatus) {
            EPrinterStatus status = PaxPrinterUtil.translatePrinterStatus(paxPrinterStatus);
            updateCallbacks(status);
        }
    }
}
