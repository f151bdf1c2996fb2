package ag.bot.aris;

import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.activity.SettingsActivity;
import ag.bot.aris.kiosk.KioskApplication;
import ag.bot.aris.kiosk.MyApplication;
import ag.bot.aris.service.ArisService;
import ag.bot.aris.tools.T;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Kiosk enforcement, sleep and wake, crash restart with backoff; helpers shared by the Core* tests. */
public class CoreKioskTest extends AppTestBase {
    private MainApplication app;
    private AlarmManager am;

    @Before
    public void startApp() {
        app = startApp(null);
        am = app.getSystemService(AlarmManager.class);
    }

    @After
    public void end() {
        KioskApplication.enableKiosk = true;
    }

    /** A settings app, inactivity and screen off bring the main screen back, the app behind it and the power menu are closed, the user's files go after the browser, Wi-Fi is switched back on. */
    @Test
    public void kioskEnforcement() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions"));
        idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction()) && !i.hasExtra("reason")));

        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        long now = System.currentTimeMillis();
        shadowOf(usm).addEvent("com.android.settings", now, UsageEvents.Event.ACTIVITY_RESUMED);
        idleFor(600);
        assertStarted(app, MainActivity.class);
        shadowOf(usm).addEvent("com.android.chrome", now + 1, UsageEvents.Event.ACTIVITY_RESUMED);
        idleFor(600);
        ActivityManager actm = app.getSystemService(ActivityManager.class);
        assertTrue(waitFor(() -> "com.android.settings".equals(shadowOf(actm).getBackgroundPackage())));
        assertTrue(waitFor(() -> shadowOf(app.getContentResolver()).getDeletedUris().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
        // the camera after the browser stops the periodic deletion
        shadowOf(usm).addEvent("com.android.camera", now + 2, UsageEvents.Event.ACTIVITY_RESUMED);
        idleFor(600);

        app.pref.setContent("1", "", "", "", "", "", "", "", "inactivity=0\nwifi-config=Shop;secret", 0, "", "");
        shadowOf(app).clearNextStartedActivities();
        callPrivate(app, KioskApplication.class, "checkInactivity"); // what the 5-second TimerTask runs (saves the wait)
        assertStarted(app, MainActivity.class);

        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertStarted(app, MainActivity.class);

        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(false);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        callPrivate(app, KioskApplication.class, "enableWifi"); // what the one-minute TimerTask runs
        assertTrue(wm.isWifiEnabled());
        boolean joined = false;
        for (WifiConfiguration c : wm.getConfiguredNetworks()) joined |= "\"Shop\"".equals(c.SSID);
        assertTrue(joined);
    }

    /** The page's test window puts the device to sleep (screen may go off, screen-off is left alone); the wake alarm brings the main screen back. */
    @Test
    public void sleepAndWake() throws Exception {
        openMain();
        long now = System.currentTimeMillis();
        page.testSleep(true, 0, 2);
        assertFalse(app.pref.isAwake());
        long wake = am.getNextAlarmClock().getTriggerTime();
        assertTrue(wake > now && wake <= now + 2 * T.MIN);

        idleFor(T.SEC + 100);
        assertEquals(0, ma.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        main.pause().stop();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) if (a.triggerAtTime == wake) a.operation.send();
        idle();
        assertStarted(app, MainActivity.class);
    }

    /** The page's testCrash kills its thread; the restart is set 5 s ahead, then 10 s for the next crash, the error is kept for the ping, and the main screen waits for the backoff. */
    @Test
    public void crashRestartWithBackoff() throws Exception {
        openMain();
        ExitTrap trap = ExitTrap.install();
        long t0 = System.currentTimeMillis();
        Thread t = new Thread(page::testCrash); // the page's calls come on the JavaBridge thread
        t.start();
        t.join(T.SEC_5);
        assertEquals(Integer.valueOf(2), trap.status);
        assertRestartBetween(t0 + T.SEC_5, System.currentTimeMillis() + T.SEC_5);
        assertTrue(app.pref.getError().contains("testCrash"));
        assertEquals(ArisService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        main.pause().stop();
        shadowOf(app).clearNextStartedActivities();
        app.startMain();
        assertNull(shadowOf(app).getNextStartedActivity());

        t0 = System.currentTimeMillis();
        t = new Thread(page::testCrash);
        t.start();
        t.join(T.SEC_5);
        assertRestartBetween(t0 + T.SEC_10, System.currentTimeMillis() + T.SEC_10);

        app.clearCrashBackoff();
        app.startMain();
        assertStarted(app, MainActivity.class);
    }

    private void assertRestartBetween(long from, long to) {
        boolean found = false;
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            found |= a.type == AlarmManager.RTC && a.triggerAtTime >= from && a.triggerAtTime <= to;
        }
        assertTrue(found);
    }

    // ------------------------------ helpers of the Core* tests ------------------------------

    /** The app from the manifest, with the kiosk state that other tests may have left in statics cleared; param stored first when given. */
    static MainApplication startApp(String param) {
        KioskApplication.enableKiosk = true;
        MyApplication.setInMultiWindow(false);
        for (Class<?> a : new Class<?>[]{MainActivity.class, SettingsActivity.class}) {
            MyApplication.setActivityActive(a, false);
            MyApplication.setActivityStopped(a, false);
        }
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        if (param != null) app.pref.setContent("1", "", "", "", "", "", "", "", param, 0, "", "");
        return app;
    }

    static void assertStarted(Application app, Class<?> cls) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
    }

    /** Runs a private method that one of the app's java.util.Timer tasks calls, where waiting for the timer would take minutes. */
    static void callPrivate(Object o, Class<?> c, String name) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(o);
    }
}
