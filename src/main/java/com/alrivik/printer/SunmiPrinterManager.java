/*
 * Exposes Sunmi printer, cash drawer and serial port control as routes on an embedded HTTP server.
 * createRestApis registers every route, and each handler first passes the request to
 * ServerManager's shared callback before doing its work. Printing and the cash drawer use the
 * printerx printer held in SunmiV3.selectPrinter when it is set, and otherwise the
 * SunmiPrinterHelper singleton. The serial routes share the static serialHelper, so
 * connect-serial-port-printer must succeed before print-to-serial-port can send anything. context
 * must be assigned before initSunmi is called, because it is passed to both printer stacks.
 */
package com.alrivik.printer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import android_serialport_api.SerialPortFinder;

import com.dianping.logan.LoganGiga;
import com.alrivik.utils.ServerManager;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.sunmi.printerx.api.PrintResult;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;

public class SunmiPrinterManager {
    public static Context context;
    public static SerialHelper serialHelper;

    /**
     * selectPrinter is written only from the printerx SDK's onDefPrinter callback, so the fallback
     * below depends on whether that callback has run by the time this check executes.
     */
    public static void initSunmi() {
        SunmiV3.initPrinter(context);
        // Fall back to the legacy printer service when no printerx printer is available
        if (SunmiV3.selectPrinter == null) {
            SunmiPrinterHelper.getInstance().initSunmiPrinterService(context);
            SunmiPrinterHelper.getInstance().initPrinter();
        }
    }

    public static void createRestApis(AsyncHttpServer server) {
        // Takes no body and always answers with an empty JSON object; failures inside the printer
        // setup are not reported to the caller.
        server.post("/init-sunmi-printer", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            initSunmi();
            response.send("application/json; charset=utf-8", "{}");
        });

        server.post("/print-to-sunmi", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                // The body must be a JSON object whose "data" field holds Base64 text, which is
                // decoded into the raw bytes sent to the printer unchanged.
                byte[] bytes = Base64.decode(new JSONObject(request.getBody().get().toString()).getString("data"), Base64.DEFAULT);
                // Uses the printerx printer when one is known, otherwise the legacy service. Bad
                // JSON or Base64, or a printer failure, is answered with 400.
                if (SunmiV3.selectPrinter != null) {
                    SunmiV3.selectPrinter.commandApi().sendEscCommand(bytes);
                } else {
                    SunmiPrinterHelper.getInstance().sendRawData(bytes);
                }
                response.send("application/json; charset=utf-8", "{}");
            } catch (Exception e) {
                response.code(400).send(String.valueOf(e.getMessage()));
            }
        });

        server.post("/open-cash-drawer-sunmi", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            LoganGiga.w("[CashDrawer] open-cash-drawer-sunmi called", 1);
            try {
                if (SunmiV3.selectPrinter != null) {
                    LoganGiga.w("[CashDrawer] Using SunmiV3 printer, calling cashDrawerApi().open()", 1);
                    // The SDK reports its result through onResult, which is only logged, so the
                    // success reply below is sent without waiting and only means that the open
                    // request was issued.
                    SunmiV3.selectPrinter.cashDrawerApi().open(new PrintResult() {
                        @Override
                        public void onResult(int i, String s) throws RemoteException {
                            LoganGiga.w("[CashDrawer] SunmiV3 cashDrawer onResult: code=" + i + ", msg=" + s, 1);
                        }
                    });
                } else {
                    LoganGiga.w("[CashDrawer] SunmiV3.selectPrinter is null, falling back to SunmiPrinterHelper", 1);
                    // An exception from the legacy helper skips the log line that follows it and
                    // ends in the 400 reply below.
                    SunmiPrinterHelper.getInstance().openCashBox();
                    LoganGiga.w("[CashDrawer] SunmiPrinterHelper.openCashBox() completed", 1);
                }
                response.send("application/json; charset=utf-8", "{}");
            } catch (Exception e) {
                LoganGiga.w("[CashDrawer] Error opening cash drawer: " + e.getMessage(), 2);
                response.code(400).send(String.valueOf(e.getMessage()));
            }
        });

        server.get("/get-serial-ports-paths", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                // Catching Throwable rather than Exception means that errors, not just exceptions,
                // during port discovery turn into an empty JSON array instead of failing the
                // request.
                SerialPortFinder serialPortFinder = new SerialPortFinder();
                String[] devicesPath = serialPortFinder.getAllDevicesPath();
                // The paths come back as a plain JSON array of strings, in the order the finder
                // returns them.
                response.send("application/json; charset=utf-8", new JSONArray(Arrays.asList(devicesPath)).toString());
            } catch (Throwable e) {
                Log.w("SunmiPrinterManager", "Serial port not available: " + e.getMessage());
                response.send("application/json; charset=utf-8", "[]");
            }
        });

        server.get("/get-serial-ports", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                SerialPortFinder serialPortFinder = new SerialPortFinder();
                String[] devices = serialPortFinder.getAllDevices();
                response.send("application/json; charset=utf-8", new JSONArray(Arrays.asList(devices)).toString());
            } catch (Throwable e) {
                Log.w("SunmiPrinterManager", "Serial port not available: " + e.getMessage());
                response.send("application/json; charset=utf-8", "[]");
            }
        });

        server.post("/connect-serial-port-printer", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                // Expects a JSON body with a string "path" and an integer "baudrate"; a missing or
                // mistyped field throws and leads to the 400 reply.
                JSONObject json = new JSONObject(request.getBody().get().toString());
                String path = json.getString("path");
                int baudrate = json.getInt("baudrate");
                // The earlier connection is closed before the field is replaced, so at most one
                // port stays opened through this class.
                if (serialHelper != null) {
                    serialHelper.close();
                }
                serialHelper = new SerialHelper(path, baudrate) {
                    @Override
                    protected void onDataReceived(ComBean bean) {
                        try {
                            Log.d("SerialPort", new String(bean.bRec, "UTF-8"));
                        } catch (UnsupportedEncodingException ignore) {
                        }
                    }
                };
                // If open throws, serialHelper already refers to the new, unopened helper, which
                // later print requests will use.
                serialHelper.open();
                response.send("application/json; charset=utf-8", "{}");
            } catch (Throwable e) {
                Log.w("SunmiPrinterManager", "Serial port connect failed: " + e.getMessage());
                response.code(400).send(e.getMessage());
            }
        });

        server.post("/print-to-serial-port", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            try {
                byte[] data = Base64.decode(new JSONObject(request.getBody().get().toString()).getString("data"), Base64.DEFAULT);
                // With no prior successful connect call, serialHelper is null; the resulting
                // exception is caught below and answered with 400.
                serialHelper.send(data);
                response.send("application/json; charset=utf-8", "{}");
            } catch (Throwable e) {
                Log.w("SunmiPrinterManager", "Serial port print failed: " + e.getMessage());
                response.code(400).send(e.getMessage());
            }
        });
    }
}
