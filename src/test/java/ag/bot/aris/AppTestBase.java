package ag.bot.aris;

import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.tools.T;
import ag.bot.aris.tools.WebAppInterface;
import stubs.ArisBackend;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

/**
 * The host's part: a device always has an android_id, which MainApplication needs before it starts.
 * Also the host's other parts the tests share: the main screen as the launcher starts it and the
 * page's side of it, waits on the main looper, the process's end, the local time, system properties.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public abstract class AppTestBase {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /** The main screen after {@link #openMain}; page is the app's WebAppInterface, as the page's script has it. */
    protected ActivityController<MainActivity> main;
    protected MainActivity ma;
    protected WebView wv;
    protected WebAppInterface page;
    protected ArisBackend backend;
    private final Map<String, String> props = new HashMap<>();
    private TimeZone zone;

    @Before
    public void hostAndroidId() {
        Settings.Secure.putString(null, "android_id", ANDROID_ID);
    }

    /** Each app installs RestartManager's handler JVM-wide; an old test's timer must not exit the run. */
    @After
    public void dropCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    @SuppressWarnings("removal")
    public void restoreHost() {
        if (System.getSecurityManager() instanceof ExitTrap) System.setSecurityManager(null);
        props.forEach((k, v) -> {
            if (v == null) System.clearProperty(k);
            else System.setProperty(k, v);
        });
        if (zone != null) TimeZone.setDefault(zone);
        if (backend != null) backend.stop();
    }

    /** The backend stand-in with its data file, as aris.server until the test ends. */
    protected ArisBackend startBackend() throws Exception {
        backend = ArisBackend.start(0, Path.of("stubs/backend/data.json"));
        prop("aris.server", "http://127.0.0.1:" + backend.port() + "/");
        return backend;
    }

    /** Sets a system property until the test ends. */
    protected void prop(String key, String value) {
        if (!props.containsKey(key)) props.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    /** Sets the device's time zone so that local time is now hhmm and 30 s, until the test ends. */
    protected void setLocalTime(int hhmm) {
        if (zone == null) zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        long local = (hhmm / 100 * 60L + hhmm % 100) * T.MIN + 30 * T.SEC;
        TimeZone.setDefault(new SimpleTimeZone((int) (local - now % T.DAY), "test"));
    }

    /** MainActivity from the launcher intent, as the device starts it. */
    static ActivityController<MainActivity> startMain() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Starts the main screen: fills main, ma, wv and page. */
    protected void openMain() {
        main = startMain();
        ma = main.get();
        wv = ma.findViewById(R.id.webview);
        page = (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits up to ms for c, the main looper's clock going along with real time (AsyncTask results, the main screen's step); fails on timeout. */
    static void await(long ms, BooleanSupplier c) throws InterruptedException {
        assertTrue("timed out", poll(ms, 50, c));
    }

    /** Waits up to 5 s for c, running the main looper's due tasks only (its clock stays); true when c holds. */
    static boolean awaitDue(BooleanSupplier c) throws InterruptedException {
        return poll(5000, 0, c);
    }

    /** Waits up to 5 s for c without running the main looper (work on other threads); true when c holds. */
    static boolean waitFor(BooleanSupplier c) throws InterruptedException {
        return poll(5000, -1, c);
    }

    /** Polls c for up to ms; between polls the main looper runs tick ms of its clock (0: due tasks only; below 0: not at all). */
    private static boolean poll(long ms, long tick, BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); ) {
            if (System.currentTimeMillis() >= end) return false;
            Thread.sleep(tick > 0 ? tick : 20);
            if (tick >= 0) idleFor(tick);
        }
        return true;
    }

    /**
     * Runs the main looper's due tasks one at a time, for up to 5 s, until one sends the page a
     * script containing js; tick (may be null) runs while waiting.
     */
    protected void awaitPage(String js, Runnable tick) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                if (tick != null) tick.run();
                Thread.sleep(20);
                continue;
            }
            looper.runOneTask();
            String last = shadowOf(wv).getLastEvaluatedJavascript();
            if (last != null && last.contains(js)) return;
        }
        fail("page not sent " + js + "; last: " + shadowOf(wv).getLastEvaluatedJavascript());
    }

    /** Waits up to 5 s ({@link #awaitDue}) until the app's last script to the page is exactly the call js, as the app wraps it. */
    protected void awaitPageCall(String js) throws InterruptedException {
        String call = "try { " + js + " } catch(err) {}";
        awaitDue(() -> call.equals(shadowOf(wv).getLastEvaluatedJavascript()));
        assertEquals(call, shadowOf(wv).getLastEvaluatedJavascript());
    }

    interface Step {
        void run() throws Exception;
    }

    /** The host's process end: System.exit is refused instead of ending the test JVM; true when it was called. */
    @SuppressWarnings("removal")
    static boolean exits(Step r) throws Exception {
        SecurityManager old = System.getSecurityManager();
        ExitTrap.install();
        try {
            r.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }

    /** Stands for the process's end until the test ends: System.exit throws instead and keeps its status. */
    static final class ExitTrap extends SecurityManager {
        volatile Integer status;

        static ExitTrap install() {
            ExitTrap t = new ExitTrap();
            System.setSecurityManager(t);
            return t;
        }

        @Override
        public void checkPermission(Permission p) {
        }

        @Override
        public void checkExit(int s) {
            status = s;
            throw new SecurityException("exit " + s);
        }
    }
}
