package ag.bot.aris;

import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.kiosk.KioskApplication;
import ag.bot.aris.kiosk.MyApplication;
import ag.bot.aris.tools.MyPref;
import ag.bot.aris.tools.MyScreenshots;
import ag.bot.aris.tools.WebAppInterface;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimeZone;
import java.util.stream.Collectors;

import stubs.ArisBackend;

import static ag.bot.aris.BackendSettingsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6, 7, 15: MainApplication's sync ping against the backend stand-in. The host picks an
 * android_id whose jitter is 220 ms and a time zone where it is noon, so the first ping comes
 * 5.2 s after the start, inside the day window.
 */
public class BackendPingTest extends AppTestBase {
    private static final String ID = "cd0e98d783998669";
    private ArisBackend backend;
    private String server;
    private TimeZone zone;
    private Application app;
    private MyPref pref;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        long now = System.currentTimeMillis() % 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) ((12 * 3600000L - now) / 60000 * 60000), "Noon"));
        Settings.Secure.putString(null, "android_id", ID);
        backend = ArisBackend.start(0, Path.of("stubs/backend/data.json"));
        server = System.getProperty("aris.server");
        System.setProperty("aris.server", "http://127.0.0.1:" + backend.port() + "/");
        app = RuntimeEnvironment.getApplication();
        pref = MyApplication.pref;
    }

    @After
    public void tearDown() {
        endProcess();
        MyScreenshots.counter = 0;
        System.setProperty("aris.server", server);
        backend.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void syncPingStoresReplyAndRetimes() throws Exception {
        connected("app2");
        await(() -> backend.lastPing(ID) != null, 8000);
        assertEquals("shop1", backend.lastPing(ID).get("skey"));
        assertEquals("app2", backend.lastPing(ID).get("akey"));
        // app2 has sync=5: the timer is rebuilt and pings again 5 s + jitter later (not after 10 min), to a restart request
        backend.push(ID, "push-restart", "1");
        assertTrue(exits(() -> await(() -> false, 8000)));
        assertEquals(2, backend.pings(ID).size());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The watchdog alarm, left set, brings the app back; it shows the stored reply
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals("http://127.0.0.1:8091/app2/index.html", shadowOf(mainScreen()).getLastLoadedUrl());
    }

    @Test
    public void stopRequestEndsTheAppForGood() throws Exception {
        connected("app1");
        backend.push(ID, "push-stop", "1");
        assertTrue(exits(() -> await(() -> false, 8000)));
        assertNotNull(backend.lastPing(ID));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void screenshotsAskedByPingAreUploaded() throws Exception {
        connected("app1");
        backend.push(ID, "push-screenshots", "2");
        mainScreen();
        await(() -> shots().size() == 2, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300);
        assertEquals(2, shots().size());
        byte[] jpeg = Base64.decode(shots().get(0).data(), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void pageStatisticsSentWithPingAndCleared() throws Exception {
        // app2 has sync=5: should the first ping come while the screen is still being built, the next one is 5 s later
        connected("app2");
        WebView wv = mainScreen();
        WebAppInterface page = (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
        page.clickStat("b1");
        page.dataCust("dc1");
        page.dataCust2("dc2");
        page.debug("dbg1");
        shadowOf(wv).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR));
        await(() -> backend.lastPing(ID) != null && "b1".equals(backend.lastPing(ID).get("data")), 12000);
        Map<String, String> p = backend.lastPing(ID);
        assertEquals("dc1", p.get("datac"));
        assertEquals("dc2", p.get("datac2"));
        assertTrue(p.get("debug").contains("dbg1"));
        assertEquals("ERROR boom app.js 7", p.get("error"));
        await(() -> pref.getClicks().isEmpty() && pref.getDatac().isEmpty() && pref.getDatac2().isEmpty()
                && pref.getDebug().isEmpty() && pref.getError().isEmpty());
    }

    /** The device as an earlier connect left it: keys and a stored reply. */
    private void connected(String akey) {
        pref.setKeys("shop1", akey, "", "", "", "");
        pref.setContent("", "", "", "", "", "", "", "", "", 0, "", "");
    }

    private WebView mainScreen() {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        return ma.findViewById(R.id.webview);
    }

    private List<ArisBackend.Screenshot> shots() {
        return backend.screenshots().stream().filter(s -> ID.equals(s.dkey())).collect(Collectors.toList());
    }

    interface Step {
        void run() throws Exception;
    }

    /** The host's process end: System.exit is refused instead of ending the test JVM; true when it was called. */
    @SuppressWarnings("removal")
    static boolean exits(Step r) throws Exception {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            r.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }

    /** The host's part after each test: the app's process ends, and its sync ping timer with it. */
    static void endProcess() {
        KioskApplication.enableKiosk = true;
        try {
            Field f = MainApplication.class.getDeclaredField("timerSyncPing");
            f.setAccessible(true);
            Timer t = (Timer) f.get(MainApplication.instance);
            if (t != null) t.cancel();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
