/*
 * Base Application that builds the shared static context, pref and device objects in onCreate()
 * for the rest of the app. It also keeps static flags per activity class, for active, stopped and
 * alive, plus a multi-window flag; activities set these, and the kiosk layer reads them to decide
 * when to relaunch. Timer, toast and logging helpers for subclasses complete it.
 */
package ag.bot.aris.kiosk;

import ag.bot.aris.G;
import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.MyDevice2;
import ag.bot.aris.tools.MyPref;
import ag.bot.aris.tools.MyTimer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends Application {



    public static Context context;
    public static MyPref pref;

    public static MyDevice2 device;


    /**
     * Keyed by activity class; a class never reported is treated as not active.
     */
    private static Map<Class, Boolean> mapActiveActivities = new HashMap<Class, Boolean>();
    /**
     * Updated on every report, true or false, so it records the last state change rather than the
     * last time an activity was active.
     */
    public static long lastActivityActive = 0;

    private static boolean inMultiWindow = false;
    private static Map<Class, Boolean> mapStoppedActivities = new HashMap<Class, Boolean>();
    private static Map<Class, Boolean> mapAliveActivities = new HashMap<Class, Boolean>();

    @Override
    public void onCreate() {
        super.onCreate();
        w("onCreate ====================================================================================================================================================");
        w("=============================================================================================================================================================");

        G.infoAndroidId = Settings.Secure.getString(getContentResolver(), "android_id");


        context = getApplicationContext();
        pref = new MyPref(context);

        device = new MyDevice2(context);

    }

    public static void setActivityActive(Class cls, boolean yes) {
        ws("setActivityActive: " + cls + ": " + yes);
        mapActiveActivities.put(cls, yes);
        lastActivityActive = System.currentTimeMillis();
    }

    public static boolean isActivityActive(Class cls) {
        boolean ret;

        if (!mapActiveActivities.containsKey(cls)) {
            ret = false;
        }else{
            // Values are stored from primitive booleans, so once the key is present get() never
            // returns null and unboxing cannot throw.
            ret = mapActiveActivities.get(cls);
        }
        ws("isActivityActive: " + cls + ": " + ret);
        return ret;
    }

    public static boolean isActivityActive() {
        // True if any reported class is currently active.
        return mapActiveActivities.containsValue(true);
    }

    public static void setInMultiWindow(boolean val) {
        inMultiWindow = val;
    }

    public static boolean isInMultiWindow() {
        return inMultiWindow;
    }

    public static void setActivityStopped(Class cls, boolean yes) {
        ws("setActivityStopped: " + cls + ": " + yes);
        mapStoppedActivities.put(cls, yes);
    }

    public static boolean isActivityStopped(Class cls) {
        return mapStoppedActivities.containsKey(cls) && (mapStoppedActivities.get(cls) == true);
    }

    public static void setActivityAlive(Class cls, boolean yes) {
        ws("setActivityAlive: " + cls + ": " + yes);
        mapAliveActivities.put(cls, yes);
    }

    public static boolean isAnyActivityAlive() {
        return mapAliveActivities.containsValue(true);
    }

    protected void startActivity(Class cls) {
        startActivity(cls, null, null);
    }

    protected void startActivity(Class cls, String param, String value) {
        w("startActivity: " + cls.getSimpleName());
        Intent i = new Intent(this, cls);
        // NEW_TASK is needed because the start comes from the Application context, not from an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (param != null) {
            i.putExtra(param, value);
        }
        startActivity(i);

    }

    /**
     * Each call creates a new Timer thread, cancelled once the task has run.
     */
    protected void timerTimeout(long duration, TimerTask task) {
        MyTimer.timeoutOnce(duration, task);
    }

    /**
     * The first run comes after one full interval and later runs keep a fixed rate. Each call
     * creates its own Timer thread, and the returned Timer is the only handle for cancelling it.
     */
    protected Timer timerInterval(long interval, TimerTask task) {
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(task, interval, interval);
        return timer;
    }

    protected Timer timerInterval(long delay, long interval, TimerTask task) {
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(task, delay, interval);
        return timer;
    }

    protected void timerCancel(Timer timer) {
        if (timer != null) {
            // cancel() stops future runs; purge() then drops the cancelled tasks from the timer's
            // queue.
            timer.cancel();
            timer.purge();
        }
    }

    protected void toast(String msg) {
        w("toast: " + msg);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    protected void toastd(String msg) {
        if( G.isAppDebug)
            toast(msg);
    }

    /**
     * Static callers have no instance, so a fixed tag is used; w() and e() tag with the runtime
     * subclass name instead.
     */
    protected static void ws(String s) {
        Alog.w("MyApplication", s);
    }

    protected void w(String s) {
        Alog.w(getClass().getSimpleName(), s);
    }

    protected void e(String s) {
        Alog.e(getClass().getSimpleName(), s);
    }

}
