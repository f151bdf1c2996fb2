package ag.bot.aris;

import ag.bot.aris.tools.MyCamera;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One camera picture, and audience detection on camera frames. */
@Config(shadows = DeviceCameraTest.ShadowJpegImage.class)
public class DeviceCameraTest extends AppTestBase {
    private static final byte[] JPEG = jpeg();
    private static final String DATA_URI = "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(JPEG);

    /** Robolectric's ImageReader images have no planes (native on a device): here each carries the camera's JPEG. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowJpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(JPEG); }
            }};
        }
    }

    private Application app;

    @Before
    public void frontCamera() {
        app = RuntimeEnvironment.getApplication();
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDur = new StreamConfigurationDuration[0];
        // Internal formats: 0x21 JPEG (BLOB), 0x22 preview (IMPLEMENTATION_DEFINED)
        shadowOf(ch).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(0x21, 640, 360, false), new StreamConfiguration(0x22, 640, 360, false)},
                noDur, noDur, none, noDur, noDur, none, noDur, noDur, none, noDur, noDur, none, noDur, noDur, null, null, false));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", ch);
    }

    @Test
    public void pictureReachesThePageAsDataUri() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openMain();
        page.cameraTakeOnePicture();
        snap();
        awaitPageCall("AndroidWeb.cameraTookOnePicture('" + DATA_URI + "')");
        assertTrue("camera released", awaitDue(() -> reader() == null));
    }

    @Test
    public void audienceDetectionAsksForCameraThenReportsToThePage() throws Exception {
        openMain();
        page.audienceStart(0, "faces", false, 2000);
        ShadowActivity.PermissionsRequest asked = shadowOf(ma).getLastRequestedPermission();
        assertEquals(9201, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ma.onRequestPermissionsResult(9201, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        page.audienceConfigure("{\"includeFrame\":true}");
        snap();

        JSONObject r = awaitAudienceUpdate();
        assertEquals("[\"faces\"]", r.getJSONArray("models").toString());
        assertEquals(page.audienceGetModels(), r.getJSONArray("models").toString());
        // Robolectric has no native face library: the count is what the platform returns
        assertEquals(0, r.getInt("faces"));
        assertEquals(DATA_URI, r.getString("frame"));

        assertTrue(awaitDue(() -> reader() == null));
        page.audienceStop();
        idleFor(5000);
        assertNull("no frame taken after stop", reader());
    }

    @Test
    public void refusedCameraPermissionReachesThePage() throws Exception {
        openMain();
        page.audienceStart("{\"intervalMs\":2000}");
        ma.onRequestPermissionsResult(9201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No camera permission", awaitAudienceUpdate().getString("error"));
    }

    /** Plays the camera on the app's camera thread: open and warm-up preview, then the still arrives. */
    private static void snap() {
        Looper cam = ((Handler) ReflectionHelpers.getStaticField(MyCamera.class, "handler")).getLooper();
        shadowOf(cam).idle();
        shadowOf(cam).idleFor(Duration.ofMillis(300));
        Surface s = reader().getSurface();
        s.unlockCanvasAndPost(s.lockCanvas(null));
    }

    private static ImageReader reader() {
        return ReflectionHelpers.getStaticField(MyCamera.class, "reader");
    }

    /** Waits for the page to get the detector's last result (an earlier test's may still be there) and returns it. */
    private JSONObject awaitAudienceUpdate() throws Exception {
        awaitDue(() -> ("try { AndroidWeb.audienceUpdate(" + page.audienceGetLast() + ") } catch(err) {}").equals(shadowOf(wv).getLastEvaluatedJavascript()));
        awaitPageCall("AndroidWeb.audienceUpdate(" + page.audienceGetLast() + ")");
        return new JSONObject(page.audienceGetLast());
    }

    private static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
