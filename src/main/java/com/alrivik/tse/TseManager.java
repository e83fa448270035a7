/*
 * Exposes a hardware signing store (the worm store) over local HTTP routes and keeps it ready for
 * use. /tse-init opens the store, /tse-setup registers a client and stores its credentials, and
 * the transaction routes start, update and finish signed transactions and return JSON built from
 * the store's reply and its last log entry. Every route but /hello and /tse-init refuses to run
 * until wormStore is set. A Timer chain re-runs the self test ahead of the store's deadline.
 * onActivityResume and onActivityPause restart and stop that chain. The transaction helpers
 * recover from a missing self test or an unset clock once, then retry.
 */
package com.alrivik.tse;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.dianping.logan.LoganGiga;
import com.alrivik.appprocess.APHMgr;
import com.alrivik.utils.ServerManager;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.dravozo.wormapi.WormCardNeedsRemountException;
import com.dravozo.wormapi.WormEntry;
import com.dravozo.wormapi.WormError;
import com.dravozo.wormapi.WormException;
import com.dravozo.wormapi.WormExportTarCallback;
import com.dravozo.wormapi.WormInformation;
import com.dravozo.wormapi.WormStore;
import com.dravozo.wormapi.WormStoreAndroidCompat;
import com.dravozo.wormapi.WormTransactionResponse;
import com.dravozo.wormapi.WormUserId;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the store handle and the self-test timer; close() releases both, so one instance is meant
 * to serve the whole HTTP server lifetime.
 */
public class TseManager implements Closeable {
    /**
     * Null until a successful /tse-init, and null again after close(); checkWormStoreInitialized
     * tests this field before any store call in the routes.
     */
    public WormStore wormStore;
    private Context applicationContext;

    private Timer timer;

    /**
     * Set only by /tse-setup, so the self tests run from onActivityResume and from the timer
     * happen only after setup has run in this instance.
     */
    private String clientIdOnSetup = null;
    /**
     * These credential fields are filled from the /tse-setup body and kept after the call; the
     * admin login route reads its PIN from its own request instead of adminPin.
     */
    private String clientId;
    private String adminPuk;
    private String credentialSeed;
    private String adminPin;
    private String timeAdminPin;
    /**
     * At most one pending self-test task; every path that schedules a new one first cancels this
     * one, so the chain never forks.
     */
    private TimerTask nextSelfTestTask;
    private Handler handler;

    /**
     * Upper-case digits indexed by nibble value 0 to 15, used by bytesToHex.
     */
    private final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * When true, /tse-init also rejects a store without development firmware, and createRestApis
     * registers the factory-reset route.
     */
    private boolean devMode;

    private TseLog tseLog;

    /**
     * Optional sink for error text; the routes and the transaction helpers report failures through
     * log() as well as in the HTTP reply.
     */
    public interface TseLog {
      void log(String msg);
    }

    /**
     * Does nothing when no TseLog was given, as with the one-argument constructor.
     */
    public void log(String msg) {
        if (tseLog != null) {
            tseLog.log(msg);
        }
    }

    /**
     * The context decides how /tse-init opens the store: with a context it uses the Android compat
     * factory, and with null it falls back to a USB path.
     */
    public TseManager(Context context) {
        this.applicationContext = context;
        timer = new Timer();
    }

    /**
     * devMode must be set before createRestApis is called, since the factory-reset route is
     * registered only at that moment.
     */
    public TseManager(Context context, boolean devMode, TseLog tseLog) {
        this(context);
        this.devMode = devMode;
        this.tseLog = tseLog;
    }

    /**
     * Call once, after devMode is final. Every handler except /hello first passes the request to
     * the shared server callback, then checks the store, then parses the JSON body.
     */
    public void createRestApis(AsyncHttpServer httpServer) {
    	httpServer.get("/hello", (request, response) -> {
            response.send("ok");
    	});

        // Runs the store's self test for the clientId in the body. A client the store does not
        // know yet is reported as setupRequired true instead of as an error.
        httpServer.post("/tse-self-test", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            int code = 0;

            if (!checkWormStoreInitialized(response)) return;

            boolean b_setupRequired = false;
            String str_error = null;
            try {
                code = 200;
                // Throws BadRequestException for a missing key. A body that is not JSON throws
                // JSONException, which falls to the generic catch and gives a 500.
                checkBodyHasProperties(request, new String[]{"clientId"});

                JSONObject bodyObj = new JSONObject(request.getBody().get().toString());
                String clientIdOnSelfTest = bodyObj.getString("clientId");
                wormStore.tse_runSelfTest(clientIdOnSelfTest);
            } catch (BadRequestException bre) {
                str_error = bre.getMessage();
                code = 400;
            } catch (WormException e) {
                // Because str_error stays null on this path, the reply is a 200 carrying
                // setupRequired true; the 500 in code is not sent. Other worm errors propagate out
                // of the handler instead of producing a reply here.
                if (e.error() == WormError.WORM_ERROR_CLIENT_NOT_REGISTERED) {
                    b_setupRequired = true;
                    code = 500;
                } else {
                    throw e;
                }
            } catch (Exception e) {
                e.printStackTrace();
                str_error = e.getMessage();
                code = 500;
            }

            // On success the JSON is {"setupRequired": false}, and for an unregistered client it
            // is {"setupRequired": true}.
            if (str_error == null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("setupRequired", b_setupRequired);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.code(500).send(e.getMessage());
                }

                response.code(200).send(json);
            } else {
                response.code(code).send(str_error);
                log(str_error);
            }
        });


        // Opens or reopens the store and replies 204 on success. Each call assigns a fresh store
        // to the shared field.
        httpServer.post("/tse-init", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            String str_error = null;
            try {
                if (applicationContext != null) {
                    wormStore = WormStoreAndroidCompat.createWormStore(applicationContext);
                } else {
                    // Without a context the store directory is found on USB: first the path
                    // matching APHMgr.checkPattern, then, if that gives an empty string, the
                    // default USB path.
                    String tseInfoPath = Utils.getUsbPath(APHMgr.checkPattern);
                    if (tseInfoPath.equals("")) {
                        tseInfoPath = Utils.getUsbPath();
                    }
                    File tseInfoFile = new File(tseInfoPath + "/TSE_INFO.DAT");
                    // If TSE_INFO.DAT is not under the media_rw mount, the same path is retried
                    // under /storage. For example, /mnt/media_rw/ABCD becomes /storage/ABCD, and
                    // the store is opened there without checking again.
                    if (!tseInfoFile.exists()) {
                        tseInfoPath = tseInfoPath.replace("/mnt/media_rw", "/storage");
                    }
                    wormStore = new WormStore(tseInfoPath);
                }

                // The check runs after wormStore is assigned, so a rejected release store still
                // leaves the field set while the reply is a 500 with the firmware message.
                if (devMode) {
                    checkDevelopmentTse();
                }
            } catch (WormCardNeedsRemountException | NullPointerException e) {
                // A remount exception and a NullPointerException both map to the same
                // reboot/remount advice.
                e.printStackTrace();
                str_error = "Please reboot your device / remount the SD card";
            } catch (Exception e) {
                e.printStackTrace();
                str_error = e.getMessage();
            }

            if (str_error == null) {
                response.code(204).end();
            } else {
                response.code(500).send(str_error);
                log(str_error);
            }
        });


        // Stores the five credentials and the client id, runs the store setup, then starts the
        // self-test timer chain. A missing key gives a 400, and any other failure gives a 500.
        httpServer.post("/tse-setup", (request, response) -> {
            String str_error = null;
            int code = 500;
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;

            try {
                checkBodyHasProperties(request, new String[]{"credentialSeed", "adminPuk", "adminPin", "timeAdminPin", "clientId"});

                JSONObject bodyObj = new JSONObject(request.getBody().get().toString());

                credentialSeed = bodyObj.getString("credentialSeed");
                adminPuk = bodyObj.getString("adminPuk");
                adminPin = bodyObj.getString("adminPin");
                timeAdminPin = bodyObj.getString("timeAdminPin");
                clientId = bodyObj.getString("clientId");
                // Recorded before tse_setup runs, so the timer and resume paths use this client id
                // even when setup throws afterwards.
                clientIdOnSetup = clientId;

                // Each secret string is turned into bytes with the platform default charset before
                // it reaches the store.
                wormStore.tse_setup(credentialSeed.getBytes(), adminPuk.getBytes(), adminPin.getBytes(),
                        timeAdminPin.getBytes(), clientId);

                // Needs the store to be set up, since the delay comes from the store's
                // timeUntilNextSelfTest.
                scheduleNextSelfTest();
            } catch (BadRequestException bre) {
                str_error = bre.getMessage();
                code = 400;
            } catch (Exception e) {
                e.printStackTrace();
                str_error = e.getMessage();
            }

            if (str_error == null) {
                response.code(204).end();
            } else {
                log(str_error);
                response.code(code).send(str_error);
            }
        });


        // Logs in the admin user with the PIN from this request; a missing adminPin gives a 400,
        // and a wrong PIN or store error gives a 500 with the store's message.
        httpServer.post("/tse-admin-user-login", (request, response) -> {
            String str_error = null;
            int code = 500;
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;

            try {
                checkBodyHasProperties(request, new String[]{"adminPin"});

                JSONObject bodyObj = new JSONObject(request.getBody().get().toString());
                String adminPin = bodyObj.getString("adminPin");

                // The local adminPin hides the field of the same name, which this route leaves
                // unchanged.
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, adminPin.getBytes());
            } catch (BadRequestException bre) {
                str_error = bre.getMessage();
                code = 400;
            } catch (Exception e) {
                e.printStackTrace();
                str_error = e.getMessage();
            }

            if (str_error == null) {
                response.code(204).end();
            } else {
                log(str_error);
                response.code(code).send(str_error);
            }
        });


        // Sets the store clock from the device clock, with no body and no login step in this
        // route.
        httpServer.post("/tse-update-time", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;

            String str_error = null;
            try {
                Date date = new Date();
                // Milliseconds since the epoch divided by 1000 give whole Unix seconds;
                // 1700000000123 ms becomes 1700000000.
                long value = date.getTime() / 1000L;

                wormStore.tse_updateTime(value);
            } catch (Exception e) {
                e.printStackTrace();
                str_error = e.getMessage();
            }

            if (str_error == null) {
                response.code(204).end();
            } else {
                log(str_error);
                response.code(500).send(str_error);
            }
        });


        // Registered only in devMode. Any store exception here escapes the handler, since this
        // route has no catch.
        if (devMode) {
            httpServer.post("/tse-factory-reset", (request, response) -> {
                ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

                if (!checkWormStoreInitialized(response)) return;
                wormStore.tse_factoryReset();
                response.code(204).end();
            });
        }

        // Starts a transaction for clientId and returns its signature data as JSON.
        // transactionData and processType are optional.
        httpServer.post("/start-tse-transaction", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;

            String str_error = null;
            WormTransactionResponse transactionResponse = null;
            JSONObject responseObj = null;
            int code = 500;
            try {
                checkBodyHasProperties(request, new String[]{"clientId"});
                JSONObject bodyObj = new JSONObject(request.getBody().get().toString());

                String clientId = bodyObj.getString("clientId");
                // Any JSON value is sent as its text form, so the number 5 becomes the bytes of
                // "5" and an object becomes its JSON text. A missing key gives an empty array, and
                // a missing processType gives an empty string.
                byte[] transactionData = bodyObj.has("transactionData") ? bodyObj.get("transactionData").toString().getBytes() : new byte[0];
                String processType = bodyObj.has("processType") ? bodyObj.get("processType").toString() : "";

                transactionResponse = startTseTransaction(clientId, transactionData, processType, null);
                responseObj = transactionResponseToJson(transactionResponse);
            } catch (BadRequestException bre) {
                code = 400;
                str_error = bre.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                str_error = e.getMessage();
            }

            // The store response is closed whether or not building the JSON failed. The JSON was
            // already built from it, so closing it here does not affect the reply.
            if (transactionResponse != null) transactionResponse.close();

            if (str_error == null) {
                response.code(200).send(responseObj);
            } else {
                log(str_error);
                response.code(code).send(str_error);
            }
        });


        // Same flow as the start route, but it also needs transactionNumber, read as a long, to
        // name the open transaction.
        httpServer.post("/update-tse-transaction", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;

            String str_error = null;
            WormTransactionResponse transactionResponse = null;
            JSONObject responseObj = null;
            int code = 500;

            try {
                checkBodyHasProperties(request, new String[]{"clientId", "transactionNumber"});

                JSONObject bodyObj = new JSONObject(request.getBody().get().toString());

                String clientId = bodyObj.getString("clientId");
                long transactionNumber = bodyObj.getLong("transactionNumber");
                byte[] transactionData = bodyObj.has("transactionData") ? bodyObj.get("transactionData").toString().getBytes() : new byte[0];
                String processType = bodyObj.has("processType") ? bodyObj.get("processType").toString() : "";

                transactionResponse = updateTseTransaction(clientId, transactionNumber, transactionData, processType, null);
                responseObj = transactionResponseToJson(transactionResponse);
            } catch (BadRequestException bre) {
                code = 400;
                str_error = bre.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                str_error = e.getMessage();
            }

            if (transactionResponse != null) transactionResponse.close();

            if (str_error == null) {
                response.code(200).send(responseObj);
            } else {
                log(str_error);
                response.code(code).send(str_error);
            }
        });


        // Finishes the transaction named by transactionNumber, with the same optional data rules
        // and the same self-test and time recovery as start.
        httpServer.post("/finish-tse-transaction", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;

            String str_error = null;
            WormTransactionResponse transactionResponse = null;
            JSONObject responseObj = null;
            int code = 500;

            try {
                checkBodyHasProperties(request, new String[]{"clientId", "transactionNumber"});

                JSONObject bodyObj = new JSONObject(request.getBody().get().toString());

                String clientId = bodyObj.getString("clientId");
                long transactionNumber = bodyObj.getLong("transactionNumber");
                byte[] transactionData = bodyObj.has("transactionData") ? bodyObj.get("transactionData").toString().getBytes() : new byte[0];
                String processType = bodyObj.has("processType") ? bodyObj.get("processType").toString() : "";

                transactionResponse = finishTseTransaction(clientId, transactionNumber, transactionData, processType, null);
                responseObj = transactionResponseToJson(transactionResponse);
            } catch (BadRequestException bre) {
                code = 400;
                str_error = bre.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                str_error = e.getMessage();
            }

            if (transactionResponse != null) transactionResponse.close();

            if (str_error == null) {
                response.code(200).send(responseObj);
            } else {
                log(str_error);
                response.code(code).send(str_error);
            }
        });

        // Runs start and finish in one request. The reply holds both results, under
        // transactionStartInfo and transactionFinishInfo.
        httpServer.post("/start-and-finish-tse-transaction", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;

            String str_error = null;
            WormTransactionResponse transactionStartResponse = null;
            WormTransactionResponse transactionFinishResponse = null;
            JSONObject json = null;
            int code = 500;
            try {
                checkBodyHasProperties(request, new String[]{"clientId"});
                JSONObject bodyObj = new JSONObject(request.getBody().get().toString());

                String clientId = bodyObj.getString("clientId");
                byte[] transactionData = bodyObj.has("transactionData") ? bodyObj.get("transactionData").toString().getBytes() : new byte[0];
                String processType = bodyObj.has("processType") ? bodyObj.get("processType").toString() : "";

                json = new JSONObject();
                // The start always uses empty data and an empty process type; the caller's
                // transactionData and processType go only to the finish.
                transactionStartResponse = startTseTransaction(clientId, "".getBytes(), "", null);
                json.put("transactionStartInfo", transactionResponseToJson(transactionStartResponse));
                // The finish targets the number the start just returned, so both halves belong to
                // the same transaction.
                transactionFinishResponse = finishTseTransaction(clientId, transactionStartResponse.transactionNumber(), transactionData, processType, null);
                json.put("transactionFinishInfo", transactionResponseToJson(transactionFinishResponse));

            } catch (BadRequestException bre) {
                code = 400;
                str_error = bre.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                str_error = e.getMessage();
            }

            // Either response may be null if the matching step threw, so each is checked before it
            // is closed.
            if (transactionStartResponse != null) transactionStartResponse.close();
            if (transactionFinishResponse != null) transactionFinishResponse.close();

            if (str_error == null) {
                response.code(200).send(json);
            } else {
                log(str_error);
                response.code(code).send(str_error);
            }
        });


        // Writes the store's tar export for a client and time range to a file, then replies with
        // the file path, not the file contents. start, end and clientId are read without
        // checkBodyHasProperties, so a missing one gives a 500.
        httpServer.post("/tse-export-tar", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;

            try {
                Log.d("TSE", "Tar export start 0");
                JSONObject bodyObj = new JSONObject(request.getBody().get().toString());
                Long startLong = bodyObj.getLong("start");
                Long endLong = bodyObj.getLong("end");
                String clientId = bodyObj.getString("clientId");
                LoganGiga.w("DSFINV_TAR_NATIVE_START clientId=" + clientId + " start=" + startLong + " end=" + endLong, 1);

                // The fixed sdcard path is used only without a context; with a context the file
                // goes to the app's files directory.
                String filePathName = "/sdcard/data/tse.tar";
                if (applicationContext != null) {
                    filePathName = applicationContext.getFilesDir() + "/tse.tar";
                }
                LoganGiga.w("DSFINV_TAR_NATIVE_PATH path=" + filePathName, 1);
                File fileTse = new File(filePathName);
                // Deleting first makes the append-mode stream below start from an empty file
                // instead of adding to an earlier export.
                if (fileTse.exists()) {
                    fileTse.delete();
                }
                fileTse.createNewFile();
                // This stream is closed only on the success path below.
                FileOutputStream outStreamTse = new FileOutputStream(fileTse, true);

                Log.d("TSE", "Tar export start 1");

                // A one-element array so the anonymous callback can add to a count held by the
                // enclosing lambda.
                long[] totalBytesWritten = {0L};

                // The store calls onNewData once per chunk. Each chunk is written and flushed in
                // order, so the file grows as the export runs.
                wormStore.export_tar_filtered_time(startLong, endLong, clientId, new WormExportTarCallback() {
                    @Override
                    public int onNewData(byte[] bytes) {
                        Log.d("TSE", "data length: " + bytes.length);
                        try {
                            outStreamTse.write(bytes);
                            outStreamTse.flush();
                            totalBytesWritten[0] += bytes.length;
                        } catch (Exception e) {
                            Log.e("TSE", e.getMessage());
                            LoganGiga.w("DSFINV_TAR_NATIVE_WRITE_ERROR error=" + e.getMessage(), 2);
                            e.printStackTrace();
                        }
                        // Returns 0 even when the write failed; a write error is only logged, and
                        // the export keeps going.
                        return 0;
                    }
                });

                // Closed before the size is read, so the logged fileSize covers all flushed
                // chunks.
                outStreamTse.close();

                Log.d("TSE", "end");
                long fileSize = fileTse.exists() ? fileTse.length() : -1;
                LoganGiga.w("DSFINV_TAR_NATIVE_WRITE_DONE totalBytes=" + totalBytesWritten[0] + " fileExists=" + fileTse.exists() + " fileSize=" + fileSize, 1);
                LoganGiga.w("DSFINV_TAR_NATIVE_RESPONSE path=" + filePathName, 1);

                // The client gets the path and must read the file from this device.
                response.code(200).send(filePathName);
            } catch (Exception e) {
                // Some exceptions have a null message, so a fixed text takes its place in the log
                // and the reply.
                String errorMsg = e.getMessage() != null ? e.getMessage() : "TSE tar export failed";
                Log.e("TSE", errorMsg);
                LoganGiga.w("DSFINV_TAR_NATIVE_FAIL error=" + errorMsg, 2);
                e.printStackTrace();
                response.code(500).send(errorMsg);
            }
        });


        // The info GET routes call info().read() before their getters, so values come from a fresh
        // read of the store.
        httpServer.get("/tse-public-key", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;
            wormStore.info().read();
            // Base64.DEFAULT wraps lines and ends with a newline, so the text body can hold line
            // breaks.
            response.code(200).send(Base64.encodeToString(wormStore.info().tsePublicKey(), Base64.DEFAULT));
        });


        httpServer.get("/tse-serial-number", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;
            wormStore.info().read();
            // Sent as upper-case hex, two characters per byte.
            response.code(200).send(bytesToHex(wormStore.info().tseSerialNumber()));
        });

        httpServer.get("/tse-signature-algorithm", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;
            wormStore.info().read();
            // Read from a static method of WormStore, so this value does not come from the info
            // read just above.
            response.code(200).send(WormStore.signatureAlgorithm());
        });

        httpServer.get("/tse-certificate-exp-date", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;
            wormStore.info().read();
            response.code(200).send(String.valueOf(wormStore.info().certificateExpirationDate()));
        });

        httpServer.get("/tse-log-message-certificate", (request, response) -> {
            ServerManager.HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);

            if (!checkWormStoreInitialized(response)) return;
            wormStore.info().read();
            // The certificate bytes are decoded as UTF-8 text for the reply.
            response.code(200).send(new String(wormStore.getLogMessageCertificate(), StandardCharsets.UTF_8));
        });
    }

    /**
     * Guarded by the null check, so a second call does nothing. The timer is cancelled only when a
     * store was open.
     */
    @Override
    public void close() {
        if (wormStore != null) {
            wormStore.close();
            wormStore = null;
            timer.cancel();
        }
    }

    /**
     * Does nothing before /tse-init. Otherwise it catches up on a missed self test, restarts the
     * timer chain and fixes the clock.
     */
    public void onActivityResume() {
        if (wormStore != null) {
            // The self test runs only when setup ran in this instance, because clientIdOnSetup is
            // the only client id kept here.
            if (!wormStore.info().hasPassedSelfTest() && clientIdOnSetup != null) {
                wormStore.tse_runSelfTest(clientIdOnSetup);
            }

            scheduleNextSelfTest();

            // The time is set only when the store reports an invalid time; a valid clock is left
            // as it is.
            if (!wormStore.info().hasValidTime()) {
                Date date = new Date();
                long value = date.getTime() / 1000L;

                wormStore.tse_updateTime(value);
            }
        }
    }

    /**
     * Stops the pending self test; onActivityResume starts the chain again.
     */
    public void onActivityPause() {
        if (nextSelfTestTask != null) {
            nextSelfTestTask.cancel();
            nextSelfTestTask = null;
            // purge drops cancelled tasks from the timer's queue right away, instead of leaving
            // them until their due time.
            timer.purge();
        }
    }

    /**
     * Replaces any pending self test with one due shortly before the store's own deadline. The
     * task reschedules itself when it runs, which keeps the chain going until pause or close.
     */
    private void scheduleNextSelfTest() {
        if (wormStore == null)
        	return;

        // Cancelling first keeps at most one task queued, even when setup, resume and the task
        // itself all call this method.
        if (nextSelfTestTask != null) {
            nextSelfTestTask.cancel();
            nextSelfTestTask = null;
            timer.purge();
        }

        // Treated as seconds: the ten-minute lead is subtracted in seconds, and the result is
        // turned into milliseconds for the Timer.
        long untilNextSelfTest = wormStore.info().timeUntilNextSelfTest();

        // Run the self test ten minutes before the TSE requires it
        nextSelfTestTask = new TimerTask() {
            @Override
            public void run() {
                if (clientIdOnSetup != null) {
                    wormStore.tse_runSelfTest(clientIdOnSetup);
                }

                scheduleNextSelfTest();
            }
        };

        // For example, 3600 seconds left gives (3600 - 600) * 1000 = 3,000,000 ms, so the test
        // runs 50 minutes from now.
        timer.schedule(nextSelfTestTask, (untilNextSelfTest - 10 * 60) * 1000);
    }

    /**
     * On a worm error it tries one recovery and retries by recursion, passing the error it just
     * saw. If the retry fails with that same error, the exception is rethrown. Other errors are
     * retried with no recovery step.
     */
    public WormTransactionResponse startTseTransaction(String clientId, byte[] meta, String startType, WormError lastError) {
        try {
            return wormStore.transaction_start(clientId, meta, startType);
        } catch (WormException e) {
            log(e.getMessage());
            log(String.valueOf(new Date().getTime()));
            // This is the stop rule for the recursion. Example: NO_TIME_SET on the first call
            // leads to a time update and a retry with lastError NO_TIME_SET, and if NO_TIME_SET
            // comes again it is thrown.
            if (lastError != null && e.error() == lastError)
                throw e;

            // A store that needs a self test gets the test for this client, then an admin login
            // with the built-in PIN, then the device time, before the retry.
            if (e.error() == WormError.WORM_ERROR_WRONG_STATE_NEEDS_SELF_TEST) {
                wormStore.tse_runSelfTest(clientId);
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, "12345".getBytes());

                Date date = new Date();
                long value = date.getTime() / 1000L;

                wormStore.tse_updateTime(value);
            } else if (e.error() == WormError.WORM_ERROR_NO_TIME_SET) {
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, "12345".getBytes());

                Date date = new Date();
                long value = date.getTime() / 1000L;

                wormStore.tse_updateTime(value);
            }

            // The retry passes e.error(), so each step tolerates one repeat of any error it has
            // not just seen.
            return startTseTransaction(clientId, meta, startType, e.error());
        }
    }

    /**
     * Same recovery and retry rule as startTseTransaction, applied to transaction_update with the
     * transaction number kept unchanged.
     */
    private WormTransactionResponse updateTseTransaction(String clientId, long transactionNumber, byte[] meta, String updateType, WormError lastError) {
        try {
            return wormStore.transaction_update(clientId, transactionNumber, meta, updateType);
        } catch (WormException e) {
            log(e.getMessage());
            if (lastError != null && e.error() == lastError)
                throw e;

            if (e.error() == WormError.WORM_ERROR_WRONG_STATE_NEEDS_SELF_TEST) {
                wormStore.tse_runSelfTest(clientId);
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, "12345".getBytes());

                Date date = new Date();
                long value = date.getTime() / 1000L;

                wormStore.tse_updateTime(value);
            } else if (e.error() == WormError.WORM_ERROR_NO_TIME_SET) {
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, "12345".getBytes());

                Date date = new Date();
                long value = date.getTime() / 1000L;

                wormStore.tse_updateTime(value);
            }

            return updateTseTransaction(clientId, transactionNumber, meta, updateType, e.error());
        }
    }

    /**
     * Same recovery and retry rule as startTseTransaction, applied to transaction_finish.
     */
    public WormTransactionResponse finishTseTransaction(String clientId, long transactionNumber, byte[] meta, String finishType, WormError lastError) {
        try {
            return wormStore.transaction_finish(clientId, transactionNumber, meta, finishType);
        } catch (WormException e) {
            log(e.getMessage());
            if (lastError != null && e.error() == lastError)
                throw e;
            if (e.error() == WormError.WORM_ERROR_WRONG_STATE_NEEDS_SELF_TEST) {
                wormStore.tse_runSelfTest(clientId);

                wormStore.user_login(WormUserId.WORM_USER_ADMIN, "12345".getBytes());

                Date date = new Date();
                long value = date.getTime() / 1000L;

                wormStore.tse_updateTime(value);
            } else if (e.error() == WormError.WORM_ERROR_NO_TIME_SET) {
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, "12345".getBytes());

                Date date = new Date();
                long value = date.getTime() / 1000L;

                wormStore.tse_updateTime(value);
            }

            return finishTseTransaction(clientId, transactionNumber, meta, finishType, e.error());
        }
    }

    /**
     * Only presence is checked: a key holding null or the wrong type passes here and can fail
     * later in getString or getLong.
     */
    private void checkBodyHasProperties(AsyncHttpServerRequest request, String[] properties) throws BadRequestException, JSONException {
        // The body is parsed here, and each caller parses it again on its own.
        JSONObject bodyObj = new JSONObject(request.getBody().get().toString());

        for (String property : properties) {
            if (!bodyObj.has(property))
                throw new BadRequestException("Missing property in request");
        }
    }

    /**
     * Each byte becomes two hex characters, high nibble first. An empty array gives an empty
     * string.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF undoes sign extension. Byte -91 becomes 165, and 165 >>> 4 = 10
            // gives 'A' while 165 & 0x0F = 5 gives '5', so the result is "A5".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Merges the transaction reply with the store's most recent log entry. The entry is expected
     * to be the one the transaction just wrote.
     */
    private JSONObject transactionResponseToJson(WormTransactionResponse transactionResponse) throws JSONException {
        // try-with-resources closes the entry even when a put throws.
        try (WormEntry entry = wormStore.lastEntry()) {
            JSONObject responseObj = new JSONObject();
            long transactionNumber = transactionResponse.transactionNumber();
            long signatureCounter = transactionResponse.signatureCounter();
            long logTime = transactionResponse.logTime();
            String serialNumber = bytesToHex(transactionResponse.serialNumber());
            String signature = bytesToHex(transactionResponse.signature());
            responseObj.put("logTime", logTime);
            responseObj.put("serialNumber", serialNumber);
            responseObj.put("signatureCounter", signatureCounter);
            responseObj.put("signature", signature);
            responseObj.put("transactionNumber", transactionNumber);
            responseObj.put("logMessageLength", entry.logMessageLength());
            responseObj.put("processDataLength", entry.processDataLength());
            responseObj.put("logMessage", bytesToHex(entry.readLogMessage()));
            return responseObj;
        }
    }

    /**
     * Sends the 500 itself, so a caller only has to return when this gives false.
     */
    private boolean checkWormStoreInitialized(AsyncHttpServerResponse response) {
        if (wormStore == null) {
            log("Worm store is not initialized or the initialization process is not completed");
            response.code(500).send("Worm store is not initialized or the initialization process is not completed");
            return false;
        }
        return true;
    }

    /**
     * Throws a RuntimeException for release firmware; /tse-init turns it into a 500 with this
     * message.
     */
    private void checkDevelopmentTse() {
        WormInformation info = wormStore.info();
        try {
            if(!info.isDevelopmentFirmware()) {
                throw new RuntimeException("This example application requires a development TSE.\n"+
                        "The currently inserted TSE is a release TSE, which is not supported.");
            }
        } finally {
            // The info object is closed in finally, so it is closed whether or not the check
            // throws.
            info.close();
        }
    }

    /**
     * Checked exception that the routes map to HTTP 400; every other failure becomes a 500.
     */
    private static class BadRequestException extends Exception {
        public BadRequestException(String errorMessage) {
            super(errorMessage);
        }
    }
}
