/*
 * Counts the faces in front of the device for the page. start reads the options (cameraId,
 * models, includeFrame, intervalMs), asks for the camera permission with request code 9201 when it
 * is missing (KioskActivity passes the answer to onCameraPermissionResult) and then, every
 * intervalMs, takes a JPEG frame through MyCamera and runs it through the platform's
 * android.media.FaceDetector. Each result is JSON text, {"time":..,"models":[..],"faces":n}, plus
 * "frame" (the data URI) when includeFrame is set and "error" when detection failed; it is kept
 * for getLast and passed to the listener on the UI thread. MyCamera always uses the first camera,
 * so cameraId is only read. All state is static: one detector for the app.
 */
package ag.bot.aris.tools;

import ag.bot.aris.activity.MainActivity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAudienceDetector {
    public interface Listener {
        void onResult(String resultJson);
    }

    private static final String TAG = "MyAudienceDetector";
    private static final String[] MODELS = {"faces"};
    private static final int MAX_FACES = 16;

    private static MainActivity ma;
    private static Listener listener;
    private static Handler handler;
    /** Set by start, cleared by stop or a refused permission; ticks and late frames check it. */
    private static volatile boolean running;
    private static volatile String last;

    private static int cameraId;
    private static JSONArray models = new JSONArray().put("faces");
    private static boolean includeFrame;
    private static int intervalMs = T.SEC;

    public static void start(MainActivity activity, String optionsJson, Listener l) {
        w("start: " + optionsJson);
        MyHandler.cancel(handler);
        ma = activity;
        listener = l;
        running = true;
        configure(optionsJson);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ma.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            w("start: asking for the camera permission");
            ma.requestPermissions(new String[]{Manifest.permission.CAMERA}, 9201);
            return;
        }
        tick();
    }

    /** Goes on with a pending start once the permission is granted; a refusal ends it with an error result. */
    public static void onCameraPermissionResult(boolean granted) {
        w("onCameraPermissionResult: " + granted + " running=" + running);
        if (!running) {
            return;
        }
        if (granted) {
            tick();
        } else {
            running = false;
            publish(result(null, "No camera permission", null));
        }
    }

    /**
     * Reads the options given; those left out keep their values. models is a JSON array or a
     * comma separated text, and only the available ones are kept.
     */
    public static void configure(String optionsJson) {
        try {
            JSONObject o = new JSONObject(optionsJson == null || optionsJson.trim().isEmpty() ? "{}" : optionsJson);
            cameraId = o.optInt("cameraId", cameraId);
            includeFrame = o.optBoolean("includeFrame", includeFrame);
            int ms = o.optInt("intervalMs", intervalMs);
            intervalMs = ms > 0 ? ms : T.SEC;
            if (o.has("models")) {
                String list = ("," + o.get("models") + ",").replaceAll("[\\[\\]\" ]", "");
                models = new JSONArray();
                for (String model : MODELS) {
                    if (list.contains("," + model + ",")) {
                        models.put(model);
                    }
                }
            }
        } catch (Exception e) {
            w("configure: bad options: " + e.getMessage());
        }
    }

    public static String getLast() {
        return last;
    }

    public static String availableModels() {
        return new JSONArray(java.util.Arrays.asList(MODELS)).toString();
    }

    public static void stop() {
        w("stop");
        running = false;
        MyHandler.cancel(handler);
        handler = null;
    }

    private static void tick() {
        if (!running) {
            return;
        }
        MyCamera.takeOnePicture(ma, MyAudienceDetector::detect);
        handler = MyHandler.delay(intervalMs, MyAudienceDetector::tick);
    }

    /** Runs on MyCamera's thread with the frame as a JPEG data URI. */
    private static void detect(String frame) {
        if (!running) {
            return;
        }
        Integer faces = null;
        String error = null;
        try {
            if (models.toString().contains("\"faces\"")) {
                faces = countFaces(frame);
            }
        } catch (Throwable t) {
            // The platform's native face library may be missing (as under Robolectric) or the frame unreadable.
            w("detect: " + t);
            error = String.valueOf(t);
        }
        publish(result(faces, error, frame));
    }

    private static int countFaces(String frame) {
        byte[] jpeg = Base64.decode(frame.substring(frame.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // FaceDetector needs an RGB_565 bitmap of even width.
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth() & ~1, src.getHeight()).copy(Bitmap.Config.RGB_565, false);
        return new FaceDetector(bmp.getWidth(), bmp.getHeight(), MAX_FACES).findFaces(bmp, new FaceDetector.Face[MAX_FACES]);
    }

    /** Null values are left out; the frame only goes in when includeFrame is set. */
    private static JSONObject result(Integer faces, String error, String frame) {
        JSONObject r = new JSONObject();
        try {
            r.put("time", System.currentTimeMillis()).put("models", models).put("faces", faces)
                    .put("error", error).put("frame", includeFrame ? frame : null);
        } catch (Exception ignored) {
        }
        return r;
    }

    private static void publish(JSONObject r) {
        final String json = r.toString();
        last = json;
        final Listener l = listener;
        if (l != null && ma != null) {
            ma.runOnUiThread(() -> l.onResult(json));
        }
    }

    private static void w(String msg) {
        Alog.w(TAG, msg);
    }
}
