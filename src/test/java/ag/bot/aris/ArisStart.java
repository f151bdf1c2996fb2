package ag.bot.aris;

import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.activity.SettingsActivity;
import ag.bot.aris.kiosk.MyApplication;

import android.app.AlertDialog;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (start.sh; not a test: its name is outside surefire's patterns). Runs the app as a
 * device does against the backend at aris.server: MainApplication from the manifest, MainActivity
 * from the launcher intent, then connects shop1/app2 through Settings as a person would, and for
 * aris.start.minutes prints what the screen shows each time it changes while the sync ping runs.
 */
public class ArisStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The host's android_id: its ping jitter is 196 ms, so the sync ping runs within seconds
        Settings.Secure.putString(null, "android_id", "7822079b83159bcf");
        main = startMain();
        p("server " + System.getProperty("aris.server") + ", android_id " + G.infoAndroidId);
        show(main.get());
        if (!MyApplication.pref.hasData()) {
            main.pause().stop();
            SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((EditText) s.findViewById(R.id.etSKey)).setText("shop1");
            ((EditText) s.findViewById(R.id.etAKey)).setText("app2");
            s.findViewById(R.id.b_set).performClick();
            p("Settings: connect shop1 / app2");
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) step(100);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d == null) throw new AssertionError("no reply from " + System.getProperty("aris.server"));
            p("Settings: " + shadowOf(d).getTitle() + " - OK");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            step(100);
            main.restart().resume();
        }
        long end = System.currentTimeMillis() + Long.getLong("aris.start.minutes", 3) * 60000;
        while (System.currentTimeMillis() < end) {
            show(main.get());
            step(200);
        }
        p("end");
    }

    private String last;

    private void show(MainActivity ma) {
        WebView wv = ma.findViewById(R.id.webview);
        int c = ma.vStatusTxt.getCurrentTextColor();
        String s = "screen: " + shadowOf(wv).getLastLoadedUrl() + " | status '" + ma.vStatusTxt.getText() + "'"
                + (c == G.getStatusConnectionColor(true) ? " green: connected" : c == G.getStatusConnectionColor(false) ? " red: no connection" : "");
        if (!s.equals(last)) p(last = s);
    }

    /** Lets real time pass on the main looper: AsyncTask replies, the main screen's step. */
    private static void step(long ms) throws InterruptedException {
        Thread.sleep(ms);
        idleFor(ms);
    }

    private static void p(String s) {
        System.out.println("ArisStart " + new Date() + ": " + s);
    }
}
