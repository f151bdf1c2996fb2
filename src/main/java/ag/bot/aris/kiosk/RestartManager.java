package ag.bot.aris.kiosk;

import ag.bot.aris.br.AlarmBR;
import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.T;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the process after a crash using an exact alarm to AlarmBR and throttles crash loops
 * through a backoff stored in prefs.
 */
public class RestartManager {

    private static final int RC_RESTART = 101;

    private static final String PREF_CRASH_COUNT = "crash_count";
    private static final String PREF_CRASH_TIME = "crash_time";
    private static final String PREF_CRASH_RESTART_TIME = "crash_restart_time";

    /**
     * A crash later than this after the previous one restarts the count at 1.
     */
    private static final long CRASH_RESET_WINDOW = T.MIN_10;

    private final KioskApplication app;
    private final AlarmManager am;
    private final PendingIntent piRestart;

    // Set true from inside the uncaughtException handler.
    // Read by the watchdog so it never schedules an alarm concurrently with a crash.
    private volatile boolean crashing = false;

    // Set true by shutdown(). Distinguishes the exit() path from a real crash so the
    // handler doesn't log the expected process death or schedule a restart.
    private volatile boolean stopped = false;

    private final Thread.UncaughtExceptionHandler uncaughtHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    // Set before anything else so a watchdog tick waiting on the lock returns
                    // without re-arming.
                    crashing = true;
                    // Cancel any already-scheduled alarm so it cannot fire mid-death.
                    am.cancel(piRestart);

                    // If exit() was called deliberately, just die. No error log, no restart
                    // scheduling (shutdown() already cancelled the pending alarm).
                    if (stopped) {
                        System.exit(2);
                        return;
                    }

                    logE("App crashed");
                    throwable.printStackTrace();

                    try {
                        MyApplication.pref.addError(T.throwableToString(throwable, 200));

                        long now = System.currentTimeMillis();
                        long lastCrash = MyApplication.pref.getPrefLong(PREF_CRASH_TIME);
                        int count = MyApplication.pref.getPrefInt(PREF_CRASH_COUNT);

                        // E.g. crashes at 0 and 3 minutes with T.MIN_10 as the window give count
                        // 2; a third one 12 minutes after the second resets to 1.
                        if (now - lastCrash > CRASH_RESET_WINDOW) count = 0;
                        count++;

                        MyApplication.pref.setPref(PREF_CRASH_COUNT, count);

                        long delay = restartDelay(count);
                        long restartAt = now + delay;

                        MyApplication.pref.setPref(PREF_CRASH_TIME, now);
                        // Persisted so isInBackoff() and the watchdog in the next process see the
                        // same restart time.
                        MyApplication.pref.setPref(PREF_CRASH_RESTART_TIME, restartAt);

                        logE("Restarting in " + delay + "ms (crash #" + count + ")");

                        // Same lock as scheduleWatchdog(), so the two never set the alarm at once.
                        synchronized (RestartManager.this) {
                            AlarmUtil.setExact(
                                    am,
                                    AlarmManager.RTC,
                                    restartAt,
                                    piRestart
                            );

                        }
                    } catch (Exception e) {
                        logE("Restart scheduling failed: " + e.getMessage());
                    }

                    // Stop the restart service before the process dies.
                    app.stopRestartService();

                    // Exits after scheduling; the alarm starts the new process.
                    System.exit(2);
                }
            };

    public RestartManager(KioskApplication app) {
        this.app = app;
        this.am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        this.piRestart = buildRestartIntent();
    }

    public void install() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    // Watchdog: called every 2 s from the app's timer.
    // Keeps the restart alarm pushed 5 s ahead, or set to the pending crash restart time.
    // The synchronized keyword prevents the handler from writing a duplicate schedule
    // if the crash and watchdog tick happen to overlap.
    public synchronized void scheduleWatchdog() {
        // Once the restart alarm is under crash or shutdown control, the watchdog no longer
        // touches it.
        if (crashing || stopped) return;

        long restartAt = MyApplication.pref.getPrefLong(PREF_CRASH_RESTART_TIME);
        // A past or zero restart time (no backoff) moves the alarm T.SEC_5 ahead; a future one
        // keeps the crash restart time.
        if (restartAt <= System.currentTimeMillis()) {
            restartAt = System.currentTimeMillis() + T.SEC_5;
        }

        AlarmUtil.setExact(
                am,
                AlarmManager.RTC,
                restartAt,
                piRestart
        );
    }

    // Called from KioskApplication.stopAlarms() on a clean exit.
    public void cancelPendingRestart() {
        am.cancel(piRestart);
    }

    // Graceful-shutdown path used by exit(). Disables the handler's crash path
    // so that the process death caused by exit() is never mistaken for a crash and
    // does not schedule a restart alarm that would bring the app back.
    public synchronized void shutdown() {
        // Under the same lock as the watchdog, so no tick can re-arm the alarm after this cancel.
        stopped = true;
        am.cancel(piRestart);
    }

    public boolean isInBackoff() {
        return MyApplication.pref.getPrefLong(PREF_CRASH_RESTART_TIME) > System.currentTimeMillis();
    }

    public long backoffRemainingMs() {
        // Never negative; 0 once the restart time has passed or been cleared.
        return Math.max(0, MyApplication.pref.getPrefLong(PREF_CRASH_RESTART_TIME) - System.currentTimeMillis());
    }

    public void clearBackoff() {
        // Both values are zeroed, so the next crash starts again at the first tier.
        MyApplication.pref.setPref(PREF_CRASH_RESTART_TIME, 0L);
        MyApplication.pref.setPref(PREF_CRASH_COUNT, 0);
    }

    // Tiered escalation: each consecutive crash within CRASH_RESET_WINDOW raises the delay
    // (5 s, 10 s, 20 s, 30 s, then 60 s), so a crash-looping app is throttled instead of hot-looping.
    private static long restartDelay(int count) {
        switch (count) {
            case 1:
                return T.SEC * 5;
            case 2:
                return T.SEC * 10;
            case 3:
                return T.SEC * 20;
            case 4:
                return T.SEC * 30;
            default:
                return T.SEC * 60;
        }
    }

    private PendingIntent buildRestartIntent() {
        Intent i = new Intent(app, AlarmBR.class);
        // Request code RC_RESTART keeps this PendingIntent apart from the wake alarms that also
        // target AlarmBR.
        return PendingIntent.getBroadcast(
                app,
                RC_RESTART,
                i,
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void logE(String s) {
        Alog.e("RestartManager", s);
    }
}
