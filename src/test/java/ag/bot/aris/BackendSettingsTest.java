package ag.bot.aris;

import ag.bot.aris.activity.SettingsActivity;
import ag.bot.aris.devo.DeviceAdminBR;
import ag.bot.aris.kiosk.MyApplication;
import ag.bot.aris.tools.MyServer;
import stubs.ArisBackend;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings connects to a shop and app on the backend stand-in, lists its apps and
 * runs its menu. SettingsActivity is started directly: the settings password stays unknown.
 */
public class BackendSettingsTest extends AppTestBase {
    private Application app;

    @Before
    public void setUp() throws Exception {
        startBackend();
        app = RuntimeEnvironment.getApplication();
        grantAll(app);
    }

    @After
    public void tearDown() {
        BackendPingTest.endProcess();
        Cust.init("Aris", MyApplication.pref);
    }

    @Test
    public void connectStoresContentAndMainScreenLoadsUrl() throws Exception {
        main = startMain();
        main.pause().stop();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        connect(s, "shop1", "app1");
        await(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the reply's second value, the shop
        assertEquals("Connected: Demo Shop", shadowOf(d).getTitle().toString());
        assertEquals("app1", backend.lastPing(ANDROID_ID).get("akey"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(s.isFinishing());
        main.restart().resume();
        WebView wv = main.get().findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:8091/app1/index.html", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void connectMistakesAreToasted() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        connect(s, "", "app1");
        assertEquals("Enter a Shop ID", ShadowToast.getTextOfLatestToast());
        connect(s, "shop1", " ");
        assertEquals("Enter an App ID", ShadowToast.getTextOfLatestToast());
        connect(s, "shop9", "app1");
        await(5000, () -> "Unknown Shop ID: shop9".equals(ShadowToast.getTextOfLatestToast()));
        connect(s, "shop1", "app4");
        await(5000, () -> "Could not find app url".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(MyApplication.pref.hasData());
    }

    @Test
    public void appListInThreeFoldersFillsAppIdAndRestrictedAsksPassword() throws Exception {
        // A Telekom build: its apps are picked from the backend's list, not typed in
        Cust.init("Telekom", MyApplication.pref);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView f1 = s.findViewById(R.id.t_f1), f2 = s.findViewById(R.id.t_f2), f3 = s.findViewById(R.id.t_f3);
        await(5000, () -> f3.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, f1.getVisibility());
        f2.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Special Offers", list.getListView().getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0);
        assertEquals("dt2", ((EditText) s.findViewById(R.id.etAKey)).getText().toString());
        EditText cf2 = s.findViewById(R.id.etCF2);
        assertEquals(View.VISIBLE, cf2.getVisibility());
        assertEquals("Floor", cf2.getHint().toString());
        f3.performClick();
        assertEquals("Enter password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Picking an app with one custom field after one with three: fields 2 and 3 go, and their values are not kept. */
    @Test
    public void appWithFewerCustomFieldsHidesAndClearsTheRest() throws Exception {
        Path dir = Files.createTempDirectory("apps");
        Files.writeString(dir.resolve("data.json"), "{\"apps\": {\"x3\": {\"name\": \"Three\", \"cfields\": \"Store Floor Desk\"},"
                + " \"x1\": {\"name\": \"One\", \"folder\": \"special\", \"cfields\": \"Ticket\"}}}");
        backend.stop();
        backend = ArisBackend.start(0, dir.resolve("data.json"));
        prop("aris.server", "http://127.0.0.1:" + backend.port() + "/");
        Field cache = MyServer.class.getDeclaredField("cacheApps"); // an earlier test's list, kept for an hour
        cache.setAccessible(true);
        cache.set(null, null);
        Cust.init("Telekom", MyApplication.pref);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView f2 = s.findViewById(R.id.t_f2);
        await(5000, () -> f2.getVisibility() == View.VISIBLE);
        s.findViewById(R.id.t_f1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        EditText cf2 = s.findViewById(R.id.etCF2), cf3 = s.findViewById(R.id.etCF3);
        cf2.setText("2");
        cf3.setText("7");
        f2.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("x1", ((EditText) s.findViewById(R.id.etAKey)).getText().toString());
        assertEquals(View.GONE, cf2.getVisibility());
        assertEquals(View.GONE, cf3.getVisibility());
        s.onBackPressed();
        assertEquals("", MyApplication.pref.getCField2());
        assertEquals("", MyApplication.pref.getCField3());
        cache.set(null, null);
    }

    @Test
    public void infoPanelAndMenu() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(s).clickMenuItem(R.id.settings_menu_info);
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_info).getVisibility());
        assertEquals(ANDROID_ID, ((TextView) s.findViewById(R.id.tId)).getText().toString());
        shadowOf(s).clickMenuItem(R.id.settings_menu_settings);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(s).clickMenuItem(R.id.settings_menu_home);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(s).clickMenuItem(R.id.settings_menu_uninstall);
        assertEquals("Uninstalling ..", ShadowToast.getTextOfLatestToast());
        await(5000, () -> backend.isUninstalled(ANDROID_ID));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app.getPackageName(), "ag.bot.aris.activity.MainActivityHome")));
        await(8000, () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            return i != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction());
        });

        // Update APK: the shipped data file names no APK, so the stand-in answers 404 and nothing is installed
        assertEquals(404, ((HttpURLConnection) new URL(MyServer.urlBot() + "aris/aris.apk").openConnection()).getResponseCode());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the download runs within the click
        shadowOf(s).clickMenuItem(R.id.settings_menu_update);
        idle();
        PackageManager pm = app.getPackageManager();
        assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
        // a data file that names one: the app downloads it into an installer session
        Path dir = Files.createTempDirectory("apk");
        Files.write(dir.resolve("aris.apk"), new byte[] {'P', 'K', 3, 4});
        Files.writeString(dir.resolve("data.json"), "{\"apk\": \"aris.apk\"}");
        backend.stop();
        backend = ArisBackend.start(0, dir.resolve("data.json"));
        prop("aris.server", "http://127.0.0.1:" + backend.port() + "/");
        shadowOf(s).clickMenuItem(R.id.settings_menu_update);
        idle();
        assertEquals(1, pm.getPackageInstaller().getAllSessions().size());

        assertTrue(exits(() -> shadowOf(s).clickMenuItem(R.id.settings_menu_exit)));
        assertTrue(s.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void connect(SettingsActivity s, String shop, String appKey) {
        ((EditText) s.findViewById(R.id.etSKey)).setText(shop);
        ((EditText) s.findViewById(R.id.etAKey)).setText(appKey);
        s.findViewById(R.id.b_set).performClick();
    }

    /** The person's part: grants what the app asks for (permissions, usage access, device admin). */
    static void grantAll(Application app) throws Exception {
        String[] p = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(p);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(app.getPackageName(),
                System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DeviceAdminBR.class));
    }
}
