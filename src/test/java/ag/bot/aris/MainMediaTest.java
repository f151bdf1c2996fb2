package ag.bot.aris;

import ag.bot.aris.activity.AlarmActivity;
import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.tools.MyDownload;
import ag.bot.aris.tools.MyVideo2;
import ag.bot.aris.tools.MyWebVideo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static ag.bot.aris.MainStartTest.JsLog.js;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video/image playlist with text, audio, alarm and sensors. Media files
 * come from a server on 127.0.0.1. Native graphics: the legacy mode cannot decode an image file on
 * this SDK (ImageView.setImageURI), which the playlist does.
 */
@Config(shadows = MainStartTest.JsLog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMediaTest extends AppTestBase {

    private HttpServer server;
    private String base;
    private final List<String> served = new CopyOnWriteArrayList<>();
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private Application app;
    private SensorManager sm;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            served.add(ex.getRequestURI().getPath());
            byte[] b = ex.getRequestURI().getPath().endsWith(".jpg") ? jpeg() : new byte[2000];
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        js.clear();
        app = RuntimeEnvironment.getApplication();
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_HINGE_ANGLE));
        openMain();
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (!ma.isDestroyed()) main.pause().stop().destroy();
    }

    private static byte[] jpeg() throws java.io.IOException {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", o);
        return o.toByteArray();
    }

    private boolean sent(String s) {
        return String.join("\n", js).contains(s);
    }

    @Test
    public void playlistPlaysStoredVideoThenDownloadedImageWithTextOverThem() throws Exception {
        String video = base + "v.mp4", image = base + "i.jpg#T:I_L:1";
        Files.write(MyDownload.getLocalFile(ma, video).toPath(), new byte[2000]);
        page.videoLoadAnimation("{\"list\":[{\"text\":\"Sale\",\"slideDir\":10,\"slideIn\":0,\"slideOut\":60000,\"slideDuration\":100}]}");
        idleFor(0);
        ViewGroup vt = ma.findViewById(R.id.video_txt);
        TextView tv = (TextView) vt.getChildAt(0);
        assertEquals("Sale", tv.getText().toString());

        page.videoLoadPlayOnce(video + "," + image);
        await(3000, () -> sent("AndroidWeb.videosLoaded()"));
        assertEquals(List.of("/i.jpg"), served);
        VideoView vv = ma.findViewById(R.id.video_vid);
        View vi = ma.findViewById(R.id.video_img);
        ViewGroup vp = ma.findViewById(R.id.video_parent);
        assertEquals(View.VISIBLE, vp.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());
        assertTrue(shadowOf(vv).getVideoURIString().endsWith("v.mp4"));
        // the text fades in over the playlist
        await(2000, () -> tv.getAlpha() == 1f);
        assertTrue("text drawn over the image", vt.getZ() > vi.getZ());

        shadowOf(vv).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, vi.getVisibility());
        assertFalse(sent("AndroidWeb.videoComplete()"));
        // the image stays its 1 s, then the list is done (played once)
        idleFor(1100);
        assertTrue(sent("AndroidWeb.videoComplete()"));

        // played again, looping: after the image the video comes back
        page.videoPlay();
        idleFor(0);
        shadowOf(vv).getOnCompletionListener().onCompletion(null);
        idleFor(1100);
        assertEquals(View.GONE, vi.getVisibility());
        page.videoStop();
        idleFor(0);
        assertEquals(View.GONE, vp.getVisibility());
        assertEquals(ShadowVideoView.STOP, shadowOf(vv).getCurrentVideoState());

        // the screen goes while an image shows: its timer must not play into the gone screen
        page.videoPlay();
        idleFor(0);
        shadowOf(vv).getOnCompletionListener().onCompletion(null);
        main.pause().stop().destroy();
        idleFor(1100);
    }

    @Test
    public void playlistKeepsListOrderAndLeavesOutDownloadsOfAReplacedList() throws Exception {
        VideoView vv = ma.findViewById(R.id.video_vid);
        Files.write(MyDownload.getLocalFile(ma, base + "c.mp4").toPath(), new byte[2000]);
        // a downloaded file listed before a stored one still plays first
        page.videoLoadPlayOnce(base + "d.mp4," + base + "c.mp4");
        await(3000, () -> sent("AndroidWeb.videosLoaded()"));
        assertTrue(shadowOf(vv).getVideoURIString().endsWith("d.mp4"));

        // a list loaded while the one before still downloads: the old file stays out of it
        js.clear();
        page.videoLoad(base + "old.mp4");
        page.videoLoadPlayOnce(base + "c.mp4," + base + "e.mp4");
        await(3000, () -> served.contains("/e.mp4") && sent("AndroidWeb.videosLoaded()"));
        assertTrue(shadowOf(vv).getVideoURIString().endsWith("c.mp4"));
        shadowOf(vv).getOnCompletionListener().onCompletion(null);
        assertTrue(shadowOf(vv).getVideoURIString().endsWith("e.mp4"));

        // the older player (MyVideo2) keeps list order too
        js.clear();
        MyWebVideo mwv = ReflectionHelpers.getField(ma, "mwv");
        new MyVideo2(ma, mwv.mw).loadVideo(base + "f.mp4," + base + "c.mp4", true, false);
        await(3000, () -> sent("AndroidWeb.videosLoaded()"));
        assertTrue(shadowOf(vv).getVideoURIString().endsWith("f.mp4"));
    }

    @Test
    public void audioDownloadsFirstThenPlaysOnceOrRepeats() throws Exception {
        String url = base + "a.mp3";
        File f = MyDownload.getLocalFile(ma, url);
        page.audioPlay(url);
        await(3000, () -> f.length() == 2000 && served.size() == 1);
        MediaPlayer p = players.get(0);
        assertFalse(p.isPlaying());

        page.audioPlay(url);
        assertTrue(p.isPlaying());
        assertEquals(DataSource.toDataSource(f.getPath()), shadowOf(p).getDataSource());
        idleFor(600);
        assertTrue(sent("AndroidWeb.audioComplete()"));

        js.clear();
        page.audioPlayRepeat(url);
        idleFor(600);
        assertTrue("repeats", p.isPlaying());
        assertFalse(sent("AndroidWeb.audioComplete()"));
        page.audioStop();
        assertFalse(p.isPlaying());
        assertEquals(1, served.size());
    }

    @Test
    public void alarmZoneOpensAlarmScreenWithSirenAndZoneZeroBringsMainBack() throws Exception {
        // zone 1 stored by an alarm before a restart: alertInit plays it again after 3 s
        MainApplication.pref.setAlarmZone("1");
        page.alertInit();
        await(5000, () -> shadowOf(ma).peekNextStartedActivity() != null);
        Intent i = shadowOf(ma).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<AlarmActivity> a = Robolectric.buildActivity(AlarmActivity.class, i).setup();
        assertEquals("ALARM 1", ((TextView) a.get().findViewById(R.id.t_alarm_zone)).getText().toString());
        a.pause().stop().destroy();
        // the siren starts on the alarm's thread just after the screen
        await(1000, () -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        MediaPlayer siren = players.get(players.size() - 1);
        assertEquals(R.raw.siren_a1, shadowOf(siren).getSourceResId());
        assertTrue(siren.isLooping());

        page.alertTest("0");
        await(5000, () -> shadowOf(ma).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
        await(1000, () -> !siren.isPlaying());
    }

    @Test
    public void movementAndHingeAngleReachThePageWhileMainScreenRuns() {
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor hinge = sm.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
        page.sensorAccelInit(1.0, 0);
        page.sensorHingeOnChange();
        // at rest: nothing; a push: movement to the page
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, SensorManager.GRAVITY_EARTH}).build(), accel);
        idleFor(0);
        assertFalse(sent("sensorAccelMovementDetected"));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, SensorManager.GRAVITY_EARTH + 5}).build(), accel);
        idleFor(0);
        assertTrue(sent("AndroidWeb.sensorAccelMovementDetected(1.0)"));

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(hinge, new float[]{90}).build(), hinge);
        idleFor(0);
        assertTrue(sent("AndroidWeb.sensorHingeAngleChanged(90.0)"));
        assertEquals(90f, page.sensorHingeGetAngle(), 0);
        // the main screen paused: the hinge sensor is off
        main.pause();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(hinge, new float[]{45}).build(), hinge);
        assertEquals(90f, page.sensorHingeGetAngle(), 0);
    }

    @Test
    public void stillDeviceBringsMainScreenBackOncePerTimeout() throws Exception {
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SensorEvent still = SensorEventBuilder.newBuilder(accel, new float[]{0, 0, SensorManager.GRAVITY_EARTH}).build();
        page.sensorAccelInit(1.0, 1);
        main.pause().stop();
        shadowOf(sm).sendSensorEventToListeners(still, accel);
        assertNull("within the timeout", shadowOf(app).getNextStartedActivity());
        Thread.sleep(2100); // whole seconds above the timeout of 1 s
        shadowOf(sm).sendSensorEventToListeners(still, accel);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(sm).sendSensorEventToListeners(still, accel);
        assertNull("the next one after another timeout", shadowOf(app).getNextStartedActivity());
    }
}
