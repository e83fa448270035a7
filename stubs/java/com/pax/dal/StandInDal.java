// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.pax.dal.entity.DecodeResult;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.ScanResult;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;
import com.pax.dal.exceptions.PrinterDevException;
import com.pax.dal.exceptions.ScannerHwDevException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in device: it has a printer (module 6) and no keypad, hardware scanner or UART. Each
 * printed bitmap is written as a PNG to files/pax-printer/ of the app; the camera codec decodes
 * frames with ZXing.
 */
public class StandInDal implements IDAL {
    private static final int MODULE_PRINTER = 6;

    private final Context context;
    private final Printer printer = new Printer();

    public StandInDal(Context context) {
        this.context = context;
    }

    @Override
    public IScannerHw getScannerHw() {
        return new IScannerHw() {
            @Override
            public void open() throws ScannerHwDevException {
                throw new ScannerHwDevException("no hardware scanner");
            }

            @Override
            public ScanResult read(int timeoutMs) throws ScannerHwDevException {
                throw new ScannerHwDevException("no hardware scanner");
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public ISys getSys() {
        return new ISys() {
            @Override
            public Map<ETermInfoKey, String> getTermInfo() {
                Map<ETermInfoKey, String> info = new EnumMap<>(ETermInfoKey.class);
                info.put(ETermInfoKey.MODEL, Build.MODEL);
                return info;
            }

            @Override
            public void reboot() {
            }
        };
    }

    @Override
    public IScanCodec getScanCodec() {
        return new IScanCodec() {
            private int width;
            private int height;

            @Override
            public void init(Context context, int width, int height) {
                this.width = width;
                this.height = height;
            }

            // The format is ignored here; the ZXing MultiFormatReader in decode, given no hints,
            // tries its own default formats whatever is enabled.
            @Override
            public void enableFormat(int format) {
            }

            @Override
            public DecodeResult decode(byte[] nv21) {
                try {
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
                    return new DecodeResult(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
                } catch (ReaderException | IllegalArgumentException e) {
                    return null;
                }
            }

            @Override
            public void release() {
            }
        };
    }

    @Override
    public IDalCommManager getCommManager() {
        return new IDalCommManager() {
            @Override
            public List<EUartPort> getUartPortList() {
                return Collections.emptyList();
            }

            @Override
            public IComm getUartComm(UartParam param) {
                return new IComm() {
                    @Override
                    public void connect() throws CommException {
                        throw new CommException(1, "no UART " + param.getPort());
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public void send(byte[] data) throws CommException {
                        throw new CommException(1, "not connected");
                    }

                    @Override
                    public byte[] recv(int max) throws CommException {
                        throw new CommException(1, "not connected");
                    }

                    @Override
                    public int available() throws CommException {
                        throw new CommException(1, "not connected");
                    }

                    @Override
                    public void setSendTimeout(int timeoutMs) {
                    }

                    @Override
                    public void setRecvTimeout(int timeoutMs) {
                    }
                };
            }
        };
    }

    @Override
    public IDeviceInfo getDeviceInfo() {
        return new IDeviceInfo() {
            @Override
            public ESupported getModuleSupported(int module) {
                return module == MODULE_PRINTER ? ESupported.YES : ESupported.NO;
            }

            @Override
            public Map<Integer, ESupported> getModuleSupported() {
                Map<Integer, ESupported> modules = new HashMap<>();
                modules.put(MODULE_PRINTER, ESupported.YES);
                return modules;
            }
        };
    }

    @Override
    public IKeyBoard getKeyBoard() {
        return new IKeyBoard() {
            @Override
            public void clear() {
            }

            @Override
            public boolean isHit() {
                return false;
            }

            @Override
            public int getKey() {
                return 0;
            }
        };
    }

    @Override
    public IPrinter getPrinter() {
        return printer;
    }

    private class Printer implements IPrinter {
        private int printed;

        @Override
        public void init() {
        }

        @Override
        public void setGray(int level) {
        }

        /**
         * cutMode is ignored here, so nothing is cut, whereas the real printer cuts the paper as
         * the mode says.
         */
        @Override
        public synchronized void print(Bitmap bitmap, int cutMode, IPinterListener listener) {
            File dir = new File(context.getFilesDir(), "pax-printer");
            File file = new File(dir, String.format("print-%d-%03d.png", System.currentTimeMillis(), ++printed));
            boolean written;
            try {
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (IOException e) {
                written = false;
            }
            if (written) {
                listener.onSucc();
            } else {
                listener.onError(STATUS_MALFUNCTION);
            }
        }

        /**
         * Always STATUS_OK here, even after a PNG write has failed, whereas the PAX printer
         * reports states such as out of paper or overheated.
         */
        @Override
        public int getStatus() {
            return STATUS_OK;
        }
    }
}
