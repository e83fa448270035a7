/*
 * Drives a barcode scan on a PAX terminal in one of two ways. The hardware path starts with a
 * timeout: it runs a blocking read of the built-in scanner on a new thread and passes the result
 * to a main-looper handler. The camera path starts with a SurfaceView: it waits for the surface
 * callback, checks camera permission and opens the first camera. Preview frames then go both to
 * the view and to an ImageReader, and each frame it delivers is converted to NV21 and decoded by
 * the SDK codec. A successful camera decode tears down the codec, session, device and reader
 * before it reports the text to the delegate.
 */
package eu.elnerex.mapi.hardware.implementations.barcodeScanner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pax.dal.IDAL;
import com.pax.dal.IScanCodec;
import com.pax.dal.IScannerHw;
import com.pax.dal.ISys;
import com.pax.dal.entity.DecodeResult;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.ScanResult;
import com.pax.dal.exceptions.ScannerHwDevException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.hardware.implementations.module.ModuleAbstract;
import eu.elnerex.mapi.hardware.interfaces.barcodeScanner.BarcodeScanner;
import eu.elnerex.mapi.hardware.interfaces.barcodeScanner.BarcodeScannerDelegate;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Registers itself as the SurfaceHolder callback so the camera opens only once the preview surface
 * exists, and removes itself again on release.
 */
public class PaxBarcodeScannerModule extends ModuleAbstract implements BarcodeScanner, SurfaceHolder.Callback {

    // UI
    private SurfaceView surfaceView;
    private final Activity activity;
    private SurfaceHolder surfaceHolder;

    // SDK
    private IScannerHw scannerHw;

    private ISys sys;

    private IDAL dal;

    private IScanCodec scanCodec;

    private BarcodeScannerDelegate barcodeScannerDelegate;

    private CameraManager cameraManager;
    private String cameraId;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;

    private CaptureRequest.Builder previewRequestBuilder;

    private ImageReader imageReader;

    private Handler handler;
    private Runnable runnable;

    /**
     * Message code that the hardware reader posts and the handler matches on.
     */
    public final int INT_WHAT = 0;
    private int maxScanTime;

    /**
     * Set while one frame is being decoded, so later frames are dropped rather than queued;
     * cleared when a decode finds nothing or the codec is gone.
     */
    private boolean isDecoding = false;
    /**
     * Frame size used both for the ImageReader and for the codec's init, so the two must stay
     * equal; set them through the setters before the camera starts.
     */
    private int WIDTH = 640;
    private int HEIGHT = 480;

    private boolean isSurfaceReady = false;

    /**
     * Written on the caller's thread and read in the capture-session callback, hence volatile;
     * once true, a session that finishes configuring is left unused.
     */
    private volatile boolean isReleasing = false;


    public PaxBarcodeScannerModule(Activity activity){
        this.activity=activity;
    }

    @Override
    public void initialize() {
        try {
            // The DAL supplies the hardware scanner and the system info; the scan codec is fetched
            // later, once a capture session is configured.
            dal = NeptuneLiteUser.getInstance().getDal(this.activity);
            scannerHw = dal.getScannerHw();
            sys = dal.getSys();
            super.initialize();
        } catch (Exception e) {
            Error error = new Error(MAPIError.BARCODE_SCANNER_INITIALIZATION_FAILED);
            barcodeScannerDelegate.onError(error);
            MPALogging.log(name(),e);
        }
    }

    @Override
    public String name() {
        return "BarcodeScannerService";
    }

    public void setBarcodeScannerDelegate(BarcodeScannerDelegate barcodeScannerDelegate) {
        this.barcodeScannerDelegate = barcodeScannerDelegate;
    }

    public void setCameraDevice(CameraDevice cameraDevice) {
        this.cameraDevice = cameraDevice;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setCaptureSession(CameraCaptureSession captureSession) {
        this.captureSession = captureSession;
    }

    public void setDal(IDAL dal) {
        this.dal = dal;
    }

    public void setDecoding(boolean isDecoding) {
        this.isDecoding = isDecoding;
    }

    public void setHEIGHT(int height) {
        HEIGHT = height;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setImageReader(ImageReader imageReader) {
        this.imageReader = imageReader;
    }

    public void setMaxScanTime(int maxScanTime) {
        this.maxScanTime = maxScanTime;
    }

    public void setPreviewRequestBuilder(CaptureRequest.Builder previewRequestBuilder) {
        this.previewRequestBuilder = previewRequestBuilder;
    }

    public void setReleasing(boolean isReleasing) {
        this.isReleasing = isReleasing;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void setScanCodec(IScanCodec scanCodec) {
        this.scanCodec = scanCodec;
    }

    public void setScannerHw(IScannerHw scannerHw) {
        this.scannerHw = scannerHw;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setSurfaceReady(boolean isSurfaceReady) {
        this.isSurfaceReady = isSurfaceReady;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setSys(ISys sys) {
        this.sys = sys;
    }

    public void setWIDTH(int width) {
        WIDTH = width;
    }

    @Override
    public void startBarcodeScanner(int maxScanTime) {
        // Each call replaces the handler and runnable and starts a fresh reader thread, so the
        // blocking read never holds the caller's thread.
        this.maxScanTime = maxScanTime;
        createHandler();
        createRunnable();
        new Thread(runnable).start();
    }


    @Override
    public void startBarcodeScanner(SurfaceView surfaceView) {
        // Only prepares; the camera opens later from surfaceCreated, which fires on this module
        // once the callback is registered.
        this.surfaceView=surfaceView;
        surfaceHolder= surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Both flags are reset so a module stopped by an earlier scan can start again.
        isDecoding = false;
        isReleasing = false;
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    private void requestPermissions() {
        // When permission is missing, the request is made and an error is reported at once; this
        // call does not open the camera even if the user then grants it.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, 1);

            Error error = new Error(MAPIError.NO_CAMERA_PERMISSION);
            barcodeScannerDelegate.onError(error);

        } else {
            startCamera();
        }
    }

    private void enableFormat() {
        // Enables format ids 1 through 24 on the codec one at a time; with no codec it does
        // nothing.
        for (int i = 1; i <= 24; i++) {
            if (scanCodec != null) {  // Check if scanCodec is not null before using it
                scanCodec.enableFormat(i);
            }
        }
    }

    private void startCamera() {
        try {
            // Clears any earlier codec, session, device and reader first, so a restart does not
            // leave the old camera open.
            closeCamera();
            // Always takes the first id that the camera service lists.
            cameraId = cameraManager.getCameraIdList()[0];

            // Holds up to 4 frames; acquireLatestImage below discards older ones, so decoding
            // always works on the newest frame.
            imageReader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 4);
            imageReader.setOnImageAvailableListener(reader -> {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    try {
                        // Only one decode runs at a time, and frames arriving meanwhile are closed
                        // unread. The NV21 copy is made here because the Image is closed in the
                        // finally block before the worker thread runs.
                        if (!isDecoding) {
                            isDecoding = true;
                            byte[] nv21 = Yuv420ToNv21Converter.convertYUV420ToNV21(image);

                            new Thread(() -> {
                                DecodeResult result;
                                // Inside the lambda, this is the module, so decode and the codec
                                // release in closeCamera share one lock and the codec cannot be
                                // released mid-decode.
                                synchronized (this) {
                                    if (scanCodec == null) {
                                        isDecoding = false;
                                        return;
                                    }
                                    result = scanCodec.decode(nv21);
                                }
                                if (result != null && result.getContent() != null) {
                                    // isDecoding stays true after a hit, so no further frame is
                                    // decoded while the release runs.
                                    releaseScanner();
                                    barcodeScannerDelegate.onSuccess(result.getContent());
                                } else {
                                    isDecoding = false;
                                }
                            }).start();
                        }
                    } finally {
                        if (image != null) {
                            // Closing returns the buffer to the reader; images left open would
                            // fill its 4 slots and stop new frames.
                            image.close();
                        }
                    }
                }
            }, handler);

            // Opening completes asynchronously in stateCallback, which carries the setup on.
            cameraManager.openCamera(cameraId, stateCallback, handler);
        } catch (CameraAccessException e) {
            Error error = new Error(MAPIError.BARCODE_SCANNER_INITIALIZATION_FAILED);
            barcodeScannerDelegate.onError(error);
        }

    }

    private void releaseScanner() {
        // Set before closing, so a session that is still configuring abandons its setup.
        isReleasing = true;
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);

        }
        closeCamera();
    }

    private void closeCamera() {
        // Uses the same lock as decode, so the release waits for a running decode to finish.
        synchronized (this) {
            if (scanCodec != null) {
                scanCodec.release();
                scanCodec = null;
            }
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * onOpened continues into the preview session; disconnect and error both close and drop the
     * device, and only error reports to the delegate.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            Error mapiError = new Error(MAPIError.BARCODE_SCANNER_INITIALIZATION_FAILED);
            barcodeScannerDelegate.onError(mapiError);
        }
    };

    private void createCameraPreviewSession() {
        try {
            // Both the preview view and the ImageReader are targets, so every preview frame is
            // also offered for decoding.
            Surface surface = surfaceView.getHolder().getSurface();
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.addTarget(imageReader.getSurface());
            // Flash mode depends on the model name the SDK reports and on the Android version: a
            // model containing im30 below Q gets single flash, and all others get torch.
            if (Objects.requireNonNull(sys.getTermInfo().get(ETermInfoKey.MODEL)).toLowerCase(Locale.ROOT).contains("im30") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_SINGLE);
            } else {
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        CaptureRequest.FLASH_MODE_TORCH);
            }

            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // A stop during configuration lands here, and the session is then left
                            // unused.
                            if (isReleasing) {
                                return;
                            }
                            captureSession = session;
                            try {
                                // The codec is created before the repeating request starts, so
                                // frames cannot reach decode before it exists.
                                scanCodec = dal.getScanCodec();
                                scanCodec.init(activity, WIDTH, HEIGHT);
                                enableFormat();
                                if (captureSession != null) {
                                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, handler);
                                }
                            } catch (CameraAccessException | IllegalStateException e) {
                                Error error = new Error(MAPIError.SET_CAMERA_PREVIEW_FAILED);
                                barcodeScannerDelegate.onError(error);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Error error = new Error(MAPIError.SET_CAMERA_PREVIEW_FAILED);
                            barcodeScannerDelegate.onError(error);
                        }
                    }, handler);
        } catch (CameraAccessException e) {
            Error error = new Error(MAPIError.SET_CAMERA_PREVIEW_FAILED);
            barcodeScannerDelegate.onError(error);
        }
    }

    @Override
    public void stopBarcodeScanner() {
        releaseScanner();
    }

    private void createRunnable() {
        // Reads from the hardware scanner and posts the result to the handler
        runnable=()->{
            if (scannerHw != null) {
                try {
                    // open and close bracket every read, so the scanner is closed even when the
                    // read throws.
                    scannerHw.open();
                    try {
                        ScanResult result = scannerHw.read(maxScanTime);
                        // Thread.interrupted also clears the flag; an interrupted or empty read
                        // posts nothing.
                        if (!Thread.interrupted() && result != null) {
                            Message msg= Message.obtain(handler,INT_WHAT,result);
                            msg.sendToTarget();
                        }
                    } finally {
                        scannerHw.close();
                    }
                }catch (ScannerHwDevException e){
                    Error error = new Error(MAPIError.BARCODE_SCAN_FAILED);
                   barcodeScannerDelegate.onError(error);
                }
            }
        };
    }
    private void createHandler() {
        // Bound to the main looper, so onSuccess for the hardware path runs on the UI thread.
        handler= new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == INT_WHAT) {
                    ScanResult result = (ScanResult)msg.obj;
                    if (result!=null){
                        barcodeScannerDelegate.onSuccess(result.getContent());
                    }
                }
            }
        };
    }



    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // The only place the camera path is started, after the preview surface exists.
        isSurfaceReady = true;
        startCameraIfReady();
    }
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Only clears the flag; the camera is not closed here.
        isSurfaceReady = false;
    }
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {}

    private void startCameraIfReady() {
        if (isSurfaceReady) {
            requestPermissions();
        }
    }

}
