package ag.bot.aris;

import ag.bot.aris.br.AlarmBR;
import ag.bot.aris.br.ScreenOffBR;
import ag.bot.aris.br.SystemDialogBR;
import ag.bot.aris.devo.DeviceAdminBR;
import ag.bot.aris.devo.FinalizeActivity;
import ag.bot.aris.devo.GetProvisioningModeActivity;
import ag.bot.aris.devo.ProvisioningSuccessActivity;
import ag.bot.aris.devo.WorkPolicyInfoActivity;
import ag.bot.aris.kiosk.MyApplication;
import ag.bot.aris.service.ArisService;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, unlock, foreground service, and provisioning with lock task.
 */
@Config(shadows = MainStartTest.JsLog.class)
public class MainStartTest extends AppTestBase {

    /** The page's side of the WebView: every script the app evaluates, in order. */
    @Implements(WebView.class)
    public static class JsLog extends ShadowWebView {
        public static final List<String> js = new ArrayList<>();
        public static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            debugging = on;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            js.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void setUp() {
        JsLog.js.clear();
        JsLog.debugging = null;
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void startShowsStoredAppWithDataThenEmptyPageWhenCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.instance);
        // the foreground service and the receivers
        assertEquals(ArisService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<String> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) receivers.add(w.broadcastReceiver.getClass().getName());
        assertTrue(receivers.contains(ScreenOffBR.class.getName()));
        assertTrue(receivers.contains(SystemDialogBR.class.getName()));

        MainApplication.pref.setContent("1", "Shop", "App", "Dev 1", "c", "https://app.example/index.html",
                "a=1\nb=x y", "{\"k\":\"it's\"}", "", 0, "", "");
        openMain();
        assertNotNull(ma.vStatusTxt);
        assertEquals("https://app.example/index.html", shadowOf(wv).getLastLoadedUrl());
        assertNotNull(ma.findViewById(R.id.video_vid));
        assertEquals("a release build leaves the page closed to remote debugging", Boolean.FALSE, JsLog.debugging);

        // the page finishes loading: the app fills AndroidDevice, Data and DataJson
        JsLog.js.clear();
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://app.example/index.html");
        String all = String.join("\n", JsLog.js);
        assertTrue(all, all.contains("var AndroidDevice = {") && all.contains("name:'Dev 1'"));
        assertTrue(all, all.contains("var Data = {\"a\":\"1\",\"b\":\"x y\"}"));
        assertTrue(all, all.contains("DataJson = JSON.parse('{\"k\":\"it\\'s\"}')"));
        // a custom field with an apostrophe stays one JS string
        MainApplication.pref.setCField1("Anna's");
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://app.example/index.html");
        assertTrue(String.join("\n", JsLog.js), String.join("\n", JsLog.js).contains("cfield1:'Anna\\'s'"));

        // the stored content is cleared (a ping or Settings): within a second, the empty page
        MainApplication.pref.setContent("", "", "", "", "", "", "", "", "", 0, "", "");
        idleFor(1100);
        assertEquals("file:///android_asset/empty.html", shadowOf(wv).getLastLoadedUrl());

        // the app's timers run: the 2 s watchdog keeps the restart alarm to AlarmBR set
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        await(3000, () -> shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                && AlarmBR.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
    }

    /** The page's files from the SD card marker: one in the storage folder is served, one reached by "../" out of it is not. */
    @Test
    public void sdCardFilesOnlyFromTheStorageFolder() throws Exception {
        openMain();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        sd.mkdirs();
        Files.writeString(new File(sd, "in.txt").toPath(), "in");
        Files.writeString(new File(sd.getParentFile(), "out.txt").toPath(), "out");
        WebViewClient c = shadowOf(wv).getWebViewClient();
        assertNotNull(c.shouldInterceptRequest(wv, request("https://app.example/i.html?__SD_CARD__/in.txt")));
        assertNull(c.shouldInterceptRequest(wv, request("https://app.example/i.html?__SD_CARD__/../out.txt")));
    }

    /** The page's request for url (only its address is read). */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    private static void tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static AlertDialog passDialog() throws InterruptedException {
        await(2000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tapsOrVolumeKeysOpenPasswordDialogAndWrongPasswordToasts() throws Exception {
        openMain();
        float d = ma.getResources().getDisplayMetrics().density;
        // three taps in the corner and one outside it do not unlock; the fourth corner tap does
        for (int i = 0; i < 3; i++) tap(wv, 10 * d, 10 * d);
        tap(wv, 300 * d, 10 * d);
        Thread.sleep(400);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(wv, 10 * d, 10 * d);
        AlertDialog dlg = passDialog();
        assertEquals("Enter password", shadowOf(dlg).getTitle().toString());
        dlg.dismiss();
        ShadowAlertDialog.reset();

        for (int k : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN})
            ma.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        dlg = passDialog();
        ((EditText) dlg.findViewById(R.id.et_pass)).setText("not-the-password");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ma).getNextStartedActivity());
    }

    @Test
    public void serviceRunsInForegroundAndPostsCustTitleWhileNoScreenIsActive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServiceController<ArisService> sc = Robolectric.buildService(ArisService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        timers.removeIf(t -> !t.getName().startsWith("Timer"));
        ArisService s = sc.get();
        assertEquals(101, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Service is running", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(s).isForegroundStopped());
        // a device refuses startForeground's type unless the manifest declares it
        int type = app.getPackageManager().getServiceInfo(new ComponentName(app, ArisService.class), 0).getForegroundServiceType();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, type & ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);

        // the 15 s tick (a java.util.Timer, too slow for a test): run what it runs
        Method tick = ArisService.class.getDeclaredMethod("showNotification");
        tick.setAccessible(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // no screen active (the map is static: earlier tests may have left screens marked active)
        Field f = MyApplication.class.getDeclaredField("mapActiveActivities");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        tick.invoke(s);
        assertNull("no title for this app", shadowOf(nm).getNotification(102));

        MainApplication.pref.setKeys("shop", "o2.dp.x", "", "", "", "");
        tick.invoke(s);
        assertEquals("Zur\u00fcck zur Acme Ger\u00e4te-Info",
                shadowOf(nm).getNotification(102).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // a screen is active again: the second notification goes
        main = startMain();
        tick.invoke(s);
        assertNull(shadowOf(nm).getNotification(102));
        // the service ends: its 15 s tick's timer ends with it
        assertEquals(1, timers.size());
        sc.destroy();
        for (Thread t : timers) t.join(2000);
        assertFalse(timers.iterator().next().isAlive());
    }

    private static Activity start(String action, Class<? extends Activity> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(action);
        ComponentName c = i.resolveActivity(app.getPackageManager());
        assertEquals(expected.getName(), c.getClassName());
        return Robolectric.buildActivity(expected, i.setComponent(c)).setup().get();
    }

    @Test
    public void provisioningActivitiesAnswerAndDeviceOwnerLocksTask() {
        Activity a = start(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, GetProvisioningModeActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                shadowOf(a).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        assertTrue(a.isFinishing());
        a = start(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, FinalizeActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertFalse(start("android.app.action.PROVISIONING_SUCCESSFUL", ProvisioningSuccessActivity.class).isFinishing());
        assertFalse(start("android.settings.SHOW_WORK_POLICY_INFO", WorkPolicyInfoActivity.class).isFinishing());

        Application app = RuntimeEnvironment.getApplication();
        Intent enabled = new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        assertEquals(DeviceAdminBR.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(enabled, 0).get(0).activityInfo.name);

        // not device owner: no lock task
        main = startMain();
        assertFalse(shadowOf(main.get()).isLockTask());
        main.pause().stop().destroy();
        // device owner: the app allow-lists itself and locks the task
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminBR.class);
        shadowOf(dpm).setDeviceOwner(admin);
        main = startMain();
        assertArrayEquals(new String[]{app.getPackageName()}, dpm.getLockTaskPackages(admin));
        assertTrue(shadowOf(main.get()).isLockTask());
    }
}
