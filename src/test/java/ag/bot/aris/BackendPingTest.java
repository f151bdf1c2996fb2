package ag.bot.aris;

import ag.bot.aris.kiosk.KioskApplication;
import ag.bot.aris.kiosk.MyApplication;
import ag.bot.aris.tools.MyPref;
import ag.bot.aris.tools.MyServer;
import ag.bot.aris.tools.MyScreenshots;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ConsoleMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.stream.Collectors;

import stubs.ArisBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainApplication's sync ping against the backend stand-in. The host picks an
 * android_id whose jitter is 220 ms and a time zone where it is noon, so the first ping comes
 * 5.2 s after the start, inside the day window.
 */
public class BackendPingTest extends AppTestBase {
    private static final String ID = "cd0e98d783998669";
    private Application app;
    private MyPref pref;

    @Before
    public void setUp() throws Exception {
        setLocalTime(1200);
        Settings.Secure.putString(null, "android_id", ID);
        startBackend();
        app = RuntimeEnvironment.getApplication();
        pref = MyApplication.pref;
    }

    @After
    public void tearDown() {
        endProcess();
        MyScreenshots.counter = 0;
    }

    @Test
    public void syncPingStoresReplyAndRetimes() throws Exception {
        connected("app2");
        await(8000, () -> backend.lastPing(ID) != null);
        assertEquals("shop1", backend.lastPing(ID).get("skey"));
        assertEquals("app2", backend.lastPing(ID).get("akey"));
        // app2 has sync=5: the timer is rebuilt and pings again 5 s + jitter later (not after 10 min), to a restart request
        backend.push(ID, "push-restart", "1");
        assertTrue(exits(() -> await(8000, () -> false)));
        assertEquals(2, backend.pings(ID).size());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The watchdog alarm, left set, brings the app back; it shows the stored reply
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        openMain();
        assertEquals("http://127.0.0.1:8091/app2/index.html", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void stopRequestEndsTheAppForGood() throws Exception {
        connected("app1");
        backend.push(ID, "push-stop", "1");
        assertTrue(exits(() -> await(8000, () -> false)));
        assertNotNull(backend.lastPing(ID));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void screenshotsAskedByPingAreUploaded() throws Exception {
        connected("app1");
        backend.push(ID, "push-screenshots", "2");
        openMain();
        await(10000, () -> shots().size() == 2);
        idleFor(3000);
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
        openMain();
        page.clickStat("b1");
        page.dataCust("dc1");
        page.dataCust2("dc2");
        page.debug("dbg1");
        shadowOf(wv).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR));
        await(12000, () -> backend.lastPing(ID) != null && "b1".equals(backend.lastPing(ID).get("data")));
        Map<String, String> p = backend.lastPing(ID);
        assertEquals("dc1", p.get("datac"));
        assertEquals("dc2", p.get("datac2"));
        assertTrue(p.get("debug").contains("dbg1"));
        assertEquals("ERROR boom app.js 7", p.get("error"));
        await(5000, () -> pref.getClicks().isEmpty() && pref.getDatac().isEmpty() && pref.getDatac2().isEmpty()
                && pref.getDebug().isEmpty() && pref.getError().isEmpty());
    }

    @Test
    public void pingFieldWithAmpersandPlusAndSpacesArrivesWhole() throws Exception {
        connected("app1");
        pref.addDebug("a & b+c");
        MyServer.ping((error, shop, appName, deviceName, uver, content, url, data, dataJson, param, tsClient,
                       pa, ps, pr, pb, pst, psc) -> { });
        await(5000, () -> backend.lastPing(ID) != null);
        assertEquals("a & b+c", backend.lastPing(ID).get("debug"));
    }

    /** The device as an earlier connect left it: keys and a stored reply. */
    private void connected(String akey) {
        pref.setKeys("shop1", akey, "", "", "", "");
        pref.setContent("", "", "", "", "", "", "", "", "", 0, "", "");
    }

    private List<ArisBackend.Screenshot> shots() {
        return backend.screenshots().stream().filter(s -> ID.equals(s.dkey())).collect(Collectors.toList());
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
