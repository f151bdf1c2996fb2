/*
 * Takes one JPEG photo from the first listed camera and hands it to a callback as a base64 data
 * URI string. takeOnePicture starts a private handler thread, checks the permission, sets up a
 * small JPEG ImageReader and opens the camera. Once the capture session is configured,
 * warmupThenCapture runs a short preview whose frames are thrown away, and then captureOnce takes
 * the still. The image listener encodes the result, calls back and tears everything down through
 * close, which is also the single exit on every failure. All state is static, and inProgress stops
 * a second request from starting while one runs.
 */
package ag.bot.aris.tools;

import ag.bot.aris.activity.MainActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Size;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyCamera {
    /**
     * Set atomically on entry and cleared by close, so requests made during a capture are dropped,
     * not queued.
     */
    private static final AtomicBoolean inProgress = new AtomicBoolean(false);

    private static CameraDevice camera;
    private static CameraCaptureSession session;
    private static ImageReader reader;
    private static HandlerThread thread;
    private static Handler handler;

    /**
     * Read in the image listener: frames that arrive while it is false are closed unread, and only
     * frames arriving while it is true are delivered.
     */
    private static volatile boolean capturing = false;

    public interface Callback {
        /**
         * Called on the camera handler thread with a string of the form
         * "data:image/jpeg;base64,...", before close releases the camera.
         */
        void onJpeg(String data);
    }

    public static void takeOnePicture(final MainActivity ma, final Callback callback) {
        if (!inProgress.compareAndSet(false, true)) {
            log("takeOnePicture: already in progress, skipping");
            return;
        }
        // The thread is started before the checks below, so each early return calls close to stop
        // it and clear inProgress again.
        startThread();
        final CameraManager cm = (CameraManager) ma.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ma.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ma.toast("No Camera permissions");
                close();
                return;
            }
        log("camera list: " + cm.getCameraIdList().length);
            if (cm.getCameraIdList().length == 0) {
                ma.toast("No Camera found");
                close();
                return;
            }
            // Requests 640x360 JPEG frames with at most two images held at once, so every acquired
            // image must be closed or the reader stops delivering.
            reader = ImageReader.newInstance(640, 360, ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(imageReader -> {
                // acquireLatestImage drops older queued images and returns only the newest one.
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }

                // Frames from the warm-up preview are discarded
                if (!capturing) {
                    image.close();
                    return;
                }
        log("setOnImageAvailableListener: ");

                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] jpegBytes = new byte[buffer.remaining()];
                buffer.get(jpegBytes);
                image.close();

                log("setOnImageAvailableListener: jpeg: " + jpegBytes);

                final String b64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP);
                log("setOnImageAvailableListener: b64 size: " + b64.length());

                callback.onJpeg("data:image/jpeg;base64," + b64);

                // Cleanup runs on the handler thread here, which is why close skips joining the
                // thread when it is the current one.
                close(); // Clean up after use
            }, handler);
            // Always uses the first camera ID, whichever way it faces; facing and capabilities are
            // only logged.
            final String camId = cm.getCameraIdList()[0];
            final CameraCharacteristics ch = cm.getCameraCharacteristics(camId);
            final Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
            final int[] caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            log("camera: " + camId + " " + facing + " " + Arrays.toString(caps));
            final CameraCharacteristics characteristics = cm.getCameraCharacteristics(camId);
            final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            final Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
            log("camera: " + Arrays.toString(sizes));
            // The camera, session and image callbacks all run on this handler, so the camera steps
            // happen in order on one thread.
            cm.openCamera(camId, new CameraDevice.StateCallback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onOpened(@NonNull CameraDevice cam) {
                    camera = cam;
                    try {
                        // The reader's surface is the only output, so preview frames and the still
                        // both land in the same listener.
                        camera.createCaptureSession(Collections.singletonList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession s) {
        log("onConfigured:");
                                session = s;
                                // Requests can only be sent after the session is configured, so
                                // the capture sequence starts from here.
                                warmupThenCapture(callback);
                            }

                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession s) {
                                log("onError: Session failed");
                                close();                            }
                        }, handler);
                    } catch (Exception e) {
                        e.printStackTrace();
                        close();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice cam) {
                    // May come before onOpened, while the camera field is still null.
                    cam.close();
                    close();
                    log( "onDisconnected");
                }

                @Override
                public void onError(@NonNull CameraDevice cam, int error) {
                    // May come before onOpened, while the camera field is still null.
                    cam.close();
                    close();
                    log( "onError: Camera error " + error);
                }
            }, handler);

        } catch (Exception e) {
            e.printStackTrace();
            ma.toast("Camera error");
            close();
        }
    }

    private static void warmupThenCapture(final Callback callback) {
        try {
            // Cleared before the preview starts, so the listener closes every preview frame
            // instead of passing it on.
            capturing = false;
            CaptureRequest.Builder previewBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(reader.getSurface());
            session.setRepeatingRequest(previewBuilder.build(), null, handler);
            // Run the preview briefly before taking the still capture
            handler.postDelayed(() -> {
                try {
                    session.stopRepeating();
                    capturing = true;
                    captureOnce(callback);
                } catch (Exception e) {
                    close();
                }
            }, 300);
        } catch (Exception e) {
            close();
        }
    }

    private static void captureOnce(final Callback callback) {
        try {
            log("captureOnce");
            // A still-capture template aimed at the same reader surface; the resulting JPEG
            // arrives in the image listener.
            CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(reader.getSurface());
            session.capture(builder.build(), null, handler);
        } catch (Exception e) {
            close();
        }
    }

    private static void startThread() {
        thread = new HandlerThread("CamThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Can be called at any stage and more than once: each resource is released only if set, errors
     * while closing are ignored, and all fields end up null for the next request.
     */
    private static void close() {
        capturing = false;
        try {
            if (session != null)
                session.close();
        } catch (Exception ignored) {
        }
        try {
            if (camera != null)
                camera.close();
        } catch (Exception ignored) {
        }
        try {
            if (reader != null)
                reader.close();
        } catch (Exception ignored) {
        }
        try {
            if (thread != null) {
                // quitSafely lets messages that are already due finish before the looper ends.
                thread.quitSafely();
                // close() may run on the camera thread itself, which cannot join itself
                if (Thread.currentThread() != thread) {
                    thread.join();
                }
            }
        } catch (Exception ignored) {
        }
        session = null;
        camera = null;
        reader = null;
        thread = null;
        handler = null;
        // Cleared last, so a new request cannot start until this one is fully released.
        inProgress.set(false);
    }

    private static void log(final String message) {
        Alog.w("MyCamera", message);
    }
}
