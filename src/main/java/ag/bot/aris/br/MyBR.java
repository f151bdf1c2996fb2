package ag.bot.aris.br;

import ag.bot.aris.MainApplication;
import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.MyPref;
import ag.bot.aris.tools.MyTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

/**
 * Base for the app's broadcast receivers. Subclasses must call super.onReceive first, because that
 * is where pref is set.
 */
abstract public class MyBR extends BroadcastReceiver {

    protected MyPref pref;

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive");

        // Re-read on every broadcast, so pref holds the current shared instance rather than one
        // captured earlier.
        pref = MainApplication.pref;
    }

    /**
     * Each call creates its own Timer. The task runs on that timer's thread, after onReceive has
     * returned; the timer is cancelled once the task has run.
     */
    protected void timerTimeout(long delay, TimerTask task) {
        MyTimer.timeoutOnce(delay, task);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver context, which is
     * not an activity.
     */
    protected void startActivity(Context context, Class cls) {
        log("startActivity");
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected void log(String msg) {
        Alog.w(this.getClass().getSimpleName(), msg);
    }
}
