package ag.bot.aris;

import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.activity.SettingsActivity;
import ag.bot.aris.kiosk.KioskApplication;
import ag.bot.aris.service.ArisService;
import ag.bot.aris.tools.MyLocation;
import ag.bot.aris.tools.VolumeManager;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Map;


import static ag.bot.aris.CoreKioskTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Page utilities (WebAppInterface as the page calls it) and device info. */
public class CorePageTest extends AppTestBase {
    private MainApplication app;

    @Before
    public void start() throws Exception {
        startBackend();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // MyServer's background work runs in the call
        app = startApp(null);
        openMain();
    }

    @After
    public void end() {
        KioskApplication.enableKiosk = true;
    }

    /** Prefs, network type, IP and broadcast, Wi-Fi lock, volume and brightness as the page reads and sets them. */
    @Test
    public void pageReadsAndSetsTheDevice() throws Exception {
        page.setPref("lang", "de");
        page.setPrefInt("visits", 7);
        assertEquals("de", page.getPref("lang"));
        assertEquals("7", page.getPref("visits"));
        assertEquals("", page.getPref("none"));

        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        tm.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        assertEquals(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, page.getNetworkType());

        String ip = page.getIp();
        JSONObject ipb = new JSONObject(page.getIpAndBroadcast());
        assertEquals(ip, ipb.getString("ip"));
        if (!ip.isEmpty()) assertFalse(NetworkInterface.getByInetAddress(InetAddress.getByName(ip)).isLoopback());

        WifiManager wm = app.getSystemService(WifiManager.class);
        page.wifiLock(true);
        assertEquals(1, shadowOf(wm).getActiveLockCount());
        page.wifiLock(false);
        assertEquals(0, shadowOf(wm).getActiveLockCount());

        setStatic(VolumeManager.class, "audioManager", null); // kept from an earlier test's app in this JVM
        AudioManager au = app.getSystemService(AudioManager.class);
        page.setVolumeStreamMusic(50);
        assertEquals(au.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, au.getStreamVolume(AudioManager.STREAM_MUSIC));

        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255); // a device always has one
        page.setScreenBrightness(40);
        assertEquals(0.4f, main.get().getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(102, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /** Toast and status text reach the screen, slog reaches the backend's log. */
    @Test
    public void pageMessages() throws Exception {
        page.toast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        page.statusText("Online");
        assertEquals("Online", main.get().vStatusTxt.getText().toString());
        page.slog("page started");
        idle();
        assertTrue(backend.logs().contains("page started"));
    }

    /** Refresh recreates the main screen, askPermissions asks Android, restart and exit end the process (exit for good). */
    @Test
    public void pageControlsTheApp() throws Exception {
        page.askPermissions(new String[]{Manifest.permission.CAMERA});
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);

        MainActivity before = main.get();
        page.refresh();
        idle();
        assertNotSame(before, main.get());

        ExitTrap trap = ExitTrap.install();
        assertThrows(SecurityException.class, page::restart);
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(ArisService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(KioskApplication.enableKiosk);

        ShadowProcess.clearKilledProcesses();
        trap.status = null;
        assertThrows(SecurityException.class, page::exitApp);
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        main.pause().stop();
        shadowOf(app).clearNextStartedActivities();
        app.startMain();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Location, battery, storage, RAM and Wi-Fi go to the backend with the sync ping and show in Settings' info panel. */
    @Test
    public void deviceInfoSentAndShown() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 85)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 15_625_000, 0, 0); // 64 GB in 4096-byte blocks
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 3_800_000_000L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        shadowOf(wm).setConnectionInfo(new WifiInfo.Builder().setSsid("Shop-WiFi".getBytes(StandardCharsets.UTF_8)).setRssi(-50).build());
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setStatic(MyLocation.class, "listener", null); // an earlier test's app in this JVM may hold it

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.52);
        l.setLongitude(13.405);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        idle();

        app.pref.setKeys("shop1", "app1", "", "", "", "");
        app.pref.setContent("1", "", "", "", "", "", "", "", "", 0, "", "");
        setLocalTime(1200); // the sync ping runs from 6:00 to 23:00
        callPrivate(app, MainApplication.class, "ping"); // what the sync TimerTask runs every few minutes
        idle();
        Map<String, String> p = backend.lastPing(ANDROID_ID);
        String[][] info = {{"info_battery", "85%", "tBattery"}, {"info_battery_temp", "31.5°C", "tBatteryTemp"},
                {"info_storage", "64", "tStorage"}, {"info_ram", "3.8", "tRam"}, {"info_wifi", "4", "tWifiLevel"},
                {"info_wifi_ssid", "Shop-WiFi", "tWifiSSID"}, {"info_location", "52.52000,13.40500", "tLocation"}};
        assertTrue(shadowOf(settings).clickMenuItem(R.id.settings_menu_info));
        for (String[] i : info) {
            assertEquals(i[0], i[1], p.get(i[0]));
            int id = app.getResources().getIdentifier(i[2], "id", app.getPackageName());
            assertEquals(i[2], i[1], ((TextView) settings.findViewById(id)).getText().toString());
        }
    }

    private static void setStatic(Class<?> c, String field, Object v) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, v);
    }
}
