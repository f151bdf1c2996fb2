/*
 * Base service that gives subclasses a shared preference object, logging tagged by class, timer
 * helpers and toasts. Binding is refused by returning null from onBind. pref is assigned from
 * MainApplication in onCreate, so subclasses must call super.onCreate before using it.
 */
package ag.bot.aris.service;

import ag.bot.aris.G;
import ag.bot.aris.MainApplication;
import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.MyPref;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {

    public MyPref pref;

    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        w("onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        w("onCreate");
        pref = MainApplication.pref;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        w("onDestroy");
    }

    /**
     * Each call creates its own Timer and returns no handle, so the one-shot task cannot be
     * cancelled by the caller.
     */
    protected void timerTimeout(long delay, TimerTask timerTask) {
        Timer timer = new Timer();
        timer.schedule(timerTask, delay);
    }

    protected Timer timerInterval(long delay, TimerTask timerTask) {
        Timer timer = new Timer();
        // With fixed-rate scheduling, runs missed during a stall are executed in quick succession
        // to catch up. The returned Timer is the only way to stop it.
        timer.scheduleAtFixedRate(timerTask, delay, delay);
        return timer;
    }

    protected void w(String line) {
        // The tag is the runtime class name, so a subclass such as ArisService logs under its own
        // name.
        Alog.w(getClass().getSimpleName(), line);
    }

    protected void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void toastd(String text) {
        // Toasts are shown only when G.isAppDebug is true and are otherwise dropped silently.
        if (G.isAppDebug) {
            toast(text);
        }
    }
}
