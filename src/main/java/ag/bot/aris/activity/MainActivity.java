package ag.bot.aris.activity;

import ag.bot.aris.G;
import ag.bot.aris.MainApplication;
import ag.bot.aris.R;
import ag.bot.aris.kiosk.KioskActivity;
import ag.bot.aris.kiosk.KioskTools;
import ag.bot.aris.tools.MyBLE;
import ag.bot.aris.tools.MyCust;
import ag.bot.aris.tools.MyScreenshots;
import ag.bot.aris.tools.MySensorHinge;
import ag.bot.aris.tools.MyServer;
import ag.bot.aris.tools.MyWebVideo;
import ag.bot.aris.tools.T;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * The launcher screen: the stored web app in a WebView with the video/image and audio players over
 * it (MyWebVideo). The page drives it through WebAppInterface. New content stored by a ping or by
 * Settings is only written to pref; a step every second sees the change and shows it.
 */
public class MainActivity extends KioskActivity {

    public TextView vStatusTxt;

    private MyWebVideo mwv;
    // The stored content the screen was last given
    private String shown;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Once a second: status colour, new stored content, screen-off while asleep, one screenshot.
     */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            vStatusTxt.setTextColor(G.getStatusConnectionColor(MyServer.connectionOk));
            if (!T.eq(shown, stored())) showApp();
            // While asleep the screen may go off, except on devices that must keep it on
            KioskTools.keepScreenOn(MainActivity.this, pref.isAwake() || !G.allowScreenOff());
            MyScreenshots.step(MainActivity.this);
            handler.postDelayed(this, T.SEC);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        vStatusTxt = findViewById(R.id.v_status_txt);
        pref.setMainActivityAlive(true);
        mwv = new MyWebVideo(this);
        if (MyCust.hasBle()) MyBLE.init(getApplicationContext());
        handler.postDelayed(step, T.SEC);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from another app or screen: remove what the user left on the device
        MainApplication.instance.deleteFilesOnReturn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pref.setMainActivityAlive(true);
        lockTaskKiosk();
        MySensorHinge.init(this);
        showApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MySensorHinge.stop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(step);
        mwv.destroy();
        pref.setMainActivityAlive(false);
        super.onDestroy();
    }

    /**
     * Shows the stored app through MyWebVideo (which reloads only what changed), or the empty page
     * when no app URL is stored. MyWeb starts on the empty page, so it is loaded again only when an
     * app was shown.
     */
    public void showApp() {
        shown = stored();
        if (!T.empty(pref.getUrl())) mwv.show();
        else if (!mwv.isEmpty()) mwv.showEmpty();
    }

    private String stored() {
        return pref.getContent() + "\n" + pref.getUrl() + "\n" + pref.getDataFormated() + "\n" + pref.getDataJson();
    }

    public void evaluateJavascript(String js) {
        mwv.mw.evaluateJavascript(js);
    }

    /**
     * The server log
     */
    public void slog(String msg) {
        MyServer.log(msg);
    }

    public void loadVideo(String path, boolean autoplay, boolean repeat) {
        mwv.mvi.loadVideo(path, autoplay, repeat);
    }

    public void playVideo(boolean repeat) {
        mwv.mvi.playVideo(repeat);
    }

    public void stopVideo() {
        mwv.mvi.stopVideo();
    }

    public void loadText(String json) {
        mwv.mvi.loadText(json);
    }

    public void setVideoBackground(int color) {
        runOnUiThread(() -> mwv.mvi.setVideoBackground(color));
    }

    public void loadAudio(String url) {
        mwv.mau.loadAudio(url);
    }

    public void playAudio(String url) {
        mwv.mau.playAudio(url);
    }

    public void playAudioRepeat(String url) {
        mwv.mau.playAudioRepeat(url);
    }

    public void stopAudio() {
        mwv.mau.stopAudio();
    }

    public void launchWebview(String url, String script) {
        w("launchWebview: " + url);
        startActivity(new Intent(this, WebviewActivity.class)
                .putExtra(WebviewActivity.EXTRA_URL, url).putExtra(WebviewActivity.EXTRA_SCRIPT, script));
    }

    /**
     * The device's home screen
     */
    public void launchHome() {
        w("launchHome");
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Request code 1: KioskActivity recreates the screen with the answer.
     */
    public void askPermissions(String[] permissions) {
        runOnUiThread(() -> requestPermissions(permissions, 1));
    }

    /**
     * Throws, so RestartManager's handler restarts the app.
     */
    public void testCrash() {
        throw new RuntimeException("testCrash");
    }
}
