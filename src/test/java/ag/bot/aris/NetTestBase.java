package ag.bot.aris;

import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.tools.WebAppInterface;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen started as on a device, and the page's side of it: {@link #page} is the app's
 * WebAppInterface, {@link #awaitPage} waits for a script the app sends to the page.
 */
public abstract class NetTestBase extends AppTestBase {
    protected WebView wv;
    protected WebAppInterface page;
    private final Map<String, String> props = new HashMap<>();

    @Before
    public void startMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity ma = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        wv = ma.findViewById(R.id.webview);
        page = (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
    }

    @After
    public void restoreProps() {
        props.forEach((k, v) -> {
            if (v == null) System.clearProperty(k);
            else System.setProperty(k, v);
        });
    }

    /** Sets a system property until the test ends. */
    protected void prop(String key, String value) {
        if (!props.containsKey(key)) props.put(key, System.getProperty(key));
        System.setProperty(key, value);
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
}
