package ag.bot.aris;

import ag.bot.aris.activity.WebviewActivity;
import ag.bot.aris.devo.DeviceAdminBR;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * WebviewActivity, and launch app / link / browser / webview / home from the page.
 */
public class MainPageTest extends AppTestBase {

    private Application app;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // device owner, so the main screen runs in lock task until the page leaves it
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, DeviceAdminBR.class));
        openMain();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    private WebviewActivity openWebview(String url, String script) {
        page.launchWebviewClick(url, "wv-click", script);
        Intent i = shadowOf(ma).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<WebviewActivity> c = Robolectric.buildActivity(WebviewActivity.class, i).setup();
        opened.add(c);
        return c.get();
    }

    @Test
    public void webviewOpensPageInjectsScriptAndLeavesByHomeOrBack() throws Exception {
        WebviewActivity a = openWebview("https://other.example/p", "document.body.style.background='red'");
        assertEquals("wv-click", MainApplication.pref.getClicks());
        WebView wv = a.findViewById(R.id.webview);
        assertEquals("https://other.example/p", shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://other.example/p");
        assertEquals("document.body.style.background='red'", shadowOf(wv).getLastEvaluatedJavascript());
        // the back button is only for the app that has one
        assertEquals(View.GONE, a.findViewById(R.id.ib_back).getVisibility());
        // the page's home() closes it
        Object js = shadowOf(wv).getJavascriptInterface("Android");
        Method home = js.getClass().getDeclaredMethod("home");
        home.setAccessible(true);
        home.invoke(js);
        assertTrue(a.isFinishing());

        MainApplication.pref.setKeys("shop", "sw.ssk", "", "", "", "");
        a = openWebview("https://other.example/q", "");
        View back = a.findViewById(R.id.ib_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageLaunchesAppLinkBrowserAndHomeCountingEachClick() throws Exception {
        assertTrue(shadowOf(ma).isLockTask());
        ComponentName shop = new ComponentName("com.example.shop", "com.example.shop.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(shop);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(shop, f);

        page.launchAppClick("com.example.shop", "c-app");
        assertFalse("lock task ends before leaving", shadowOf(ma).isLockTask());
        assertEquals(shop, shadowOf(ma).getNextStartedActivity().getComponent());
        page.launchAppClick("com.example.none", "c-none");
        assertEquals("market://details?id=com.example.none&hl=de", shadowOf(ma).getNextStartedActivity().getDataString());
        page.launchAppLinkClick("shop://item/7", "c-link");
        Intent i = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("shop://item/7", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        page.launchBrowserClick("https://www.example.org/", "c-browser");
        i = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.example.org/", i.getDataString());
        page.launchHomeClick("c-home");
        i = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, i.getAction());
        assertTrue(i.hasCategory(Intent.CATEGORY_HOME));

        assertEquals("c-app\nc-none\nc-link\nc-browser\nc-home", MainApplication.pref.getClicks());
    }

    /** A kiosk device with no app store: launching an app that is not installed toasts instead of crashing. */
    @Test
    public void missingAppWithNoStoreToasts() {
        shadowOf(app).checkActivities(true);
        page.launchAppClick("com.example.none", "c-none");
        assertEquals("App not found!", ShadowToast.getTextOfLatestToast());
    }

    /** Camera and microphone go only to the origin of the page the app opened: the main screen's app and WebviewActivity's page. */
    @Test
    public void cameraAndMicOnlyForTheOpenedPagesOrigin() throws Exception {
        MainApplication.pref.setContent("1", "Shop", "App", "Dev 1", "c", "https://app.example/index.html", "", "", "", 0, "", "");
        idleFor(1100);
        assertEquals("https://app.example/index.html", shadowOf(wv).getLastLoadedUrl());
        assertEquals("grant", ask(shadowOf(wv).getWebChromeClient(), "https://app.example/"));
        assertEquals("deny", ask(shadowOf(wv).getWebChromeClient(), "https://other.example/"));
        WebView w = openWebview("https://other.example/p", "").findViewById(R.id.webview);
        assertEquals("grant", ask(shadowOf(w).getWebChromeClient(), "https://other.example/"));
        assertEquals("deny", ask(shadowOf(w).getWebChromeClient(), "https://app.example/"));
    }

    /** The page's camera and microphone request from origin; what the app answers. */
    private static String ask(WebChromeClient c, String origin) {
        String[] answer = {null};
        c.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "grant"; }
            public void deny() { answer[0] = "deny"; }
        });
        return answer[0];
    }
}
