package ag.bot.aris;

import ag.bot.aris.tools.MyPref;
import ag.bot.aris.tools.MyServer;
import ag.bot.aris.tools.T;

import android.app.AlarmManager;
import android.content.pm.ActivityInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;

import stubs.ArisBackend;

import static ag.bot.aris.CoreKioskTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MyPref's rules that can break: param reading, counters kept until a parsed reply, tdif, isAwake around midnight. */
public class CorePrefRulesTest extends AppTestBase {
    private MainApplication app;
    private MyPref pref;

    @Before
    public void start() {
        app = startApp(null);
        pref = app.pref;
    }

    @Test
    public void paramsReadFromTheBackendText() {
        pref.setContent("1", "", "", "", "", "", "", "",
                " sync = 0 \r\nor=pf\nno-fdel=true\nscr-bright=forty\ninactivity=30\nwifi-config=Shop;p=w\nno param\n=7\n", 0, "", "");
        MyPref p = new MyPref(app); // as the next process reads it
        assertEquals(10, p.getParamSync()); // 0 minutes would stop the sync timer: the default
        assertEquals(100, p.getParamScrBright());
        assertEquals(30, p.getInactivityTimeout());
        assertEquals("Shop;p=w", p.getParamWifiConfig());
        assertTrue(p.isParamNoFileDel());
        assertFalse(p.isParamOrLS());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, startMain().get().getRequestedOrientation());
    }

    @Test
    public void countersClearedOnlyAfterAParsedReply() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // MyServer's background work runs in the call
        ArisBackend backend = ArisBackend.start(0, Path.of("stubs/backend/data.json"));
        HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        junk.createContext("/", ex -> {
            byte[] b = "<html>busy</html>".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        junk.start();
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            pref.setKeys("shop1", "app1", "", "", "", "");
            pref.addClick("c1");
            pref.addDatac("d1");
            pref.addDatac2("e1");
            pref.addDebug("g1");
            pref.addError("x1");
            boolean[] replied = {false};
            for (int port : new int[]{closed, junk.getAddress().getPort(), backend.port()}) {
                assertFalse(replied[0]); // the failed and the unparsable reply keep the counters
                assertEquals("c1", pref.getClicks());
                assertEquals("d1", pref.getDatac());
                assertEquals("e1", pref.getDatac2());
                assertEquals("g1", pref.getDebug());
                assertEquals("x1", pref.getError());
                prop("aris.server", "http://127.0.0.1:" + port + "/");
                MyServer.ping((error, shop, appName, deviceName, uver, content, url, data, dataJson, param, tsClient,
                               pa, ps, pr, pb, pst, psc) -> replied[0] = true);
                idle();
            }
            assertTrue(replied[0]);
            Map<String, String> sent = backend.lastPing(ANDROID_ID);
            assertEquals("c1 d1 e1 g1 x1", String.join(" ", sent.get("data"), sent.get("datac"), sent.get("datac2"), sent.get("debug"), sent.get("error")));
            assertEquals("", pref.getClicks() + pref.getDatac() + pref.getDatac2() + pref.getDebug() + pref.getError());
        } finally {
            junk.stop(0);
            backend.stop();
        }
    }

    @Test
    public void tdifIsServerMinusLocalTime() {
        pref.setContent("1", "", "", "", "c1", "http://127.0.0.1:1/app.html", "", "", "", System.currentTimeMillis() + T.HOUR, "", "");
        pref.setContent("1", "", "", "", "c1", "http://127.0.0.1:1/app.html", "", "", "", 0, "", ""); // no server time: kept
        openMain();
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("AndroidDevice\\.tdif=(-?\\d+)").matcher(js);
        assertTrue(js, m.find());
        assertEquals(T.HOUR, Long.parseLong(m.group(1)), T.SEC);
    }

    @Test
    public void isAwakeAroundMidnight() {
        pref.setContent("1", "", "", "", "", "", "", "", "sleep=2300\nwake=0600", 0, "", "");
        int[][] at = {{2259, 1}, {2330, 0}, {30, 0}, {559, 0}, {600, 1}};
        for (int[] t : at) {
            setLocalTime(t[0]);
            assertEquals("at " + t[0], t[1] == 1, pref.isAwake());
        }
        // 23:30:30 now: the wake alarm goes off at 6:00 tomorrow
        setLocalTime(2330);
        long now = System.currentTimeMillis();
        app.setAlarmWake();
        long wake = app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime();
        assertEquals(6 * T.HOUR + 29 * T.MIN + 30 * T.SEC, wake - now, T.SEC);
    }
}
