/*
 * Keeps a kiosk device locked onto MainActivity for the whole process. onCreate() installs
 * RestartManager's crash handler and registers receivers for system-dialog and screen-off
 * broadcasts. It then starts repeating timers that kill recently used background apps, keep
 * airplane mode off and Wi-Fi on, refresh the restart watchdog alarm and relaunch MainActivity
 * after inactivity. MyStats2 usage events feed back into startMain(), closeBackgroundAppTimer()
 * and a repeating deleteFiles() timer. The static enableKiosk flag gates most enforcement paths,
 * and exit() clears it before shutting down so nothing restarts.
 */
package ag.bot.aris.kiosk;

import ag.bot.aris.Cust;
import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.activity.SettingsActivity;
import ag.bot.aris.br.AlarmBR;
import ag.bot.aris.br.ScreenOffBR;
import ag.bot.aris.br.SystemDialogBR;
import ag.bot.aris.service.ArisService;
import ag.bot.aris.tools.MyStats2;
import ag.bot.aris.tools.T;
import ag.bot.aris.tools.TT;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class KioskApplication extends MyApplication {


    /**
     * Distinct request codes keep the two wake PendingIntents separate; both target AlarmBR, so
     * with one code the second getBroadcast() would return the first intent.
     */
    private static int RC_WAKE1 = 201;
    private static int RC_WAKE2 = 202;

    // Master switch: enableKiosk = true → Kiosk Mode (enforcement).
    public static boolean enableKiosk = true;

    private AlarmManager alarmManager;
    private ActivityManager activityManager;

    private PendingIntent piWake1;

    private PendingIntent piWake2;


    /**
     * Repeating 2 s deleteFiles() timer started on a browser event; kept so a camera event, a
     * later browser event or deleteFilesOnReturn() can cancel it.
     */
    private Timer timerDeleteFiles;

    // Pending startMain() scheduled for when the crash backoff ends
    private Timer timerRelaunch;


    /**
     * Only used to avoid logging the same wake times again when setAlarmWake() recomputes an
     * unchanged target.
     */
    private long lastScheduledWake1 = 0;

    /**
     * Starts at process creation, so the first inactivity timeout counts from launch even before
     * any activity reports itself active.
     */
    private long lastTimeActive = System.currentTimeMillis();

    // Rate-limit for deleteFiles(): skip if the previous full run started < SEC_2 ago.
    private long lastDeleteFilesTS = 0;

    private RestartManager restartManager;

    private Intent iRestart;

    @Override
    public void onCreate() {
        // The parent creates pref and device, which every step below reads, so it must run first.
        super.onCreate();

        setProcessPriority();

        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);


        // A fresh process has no MainActivity yet; clearing the flag makes startMain() do a full
        // launch instead of a bring-to-front.
        pref.setMainActivityAlive(false);

        restartManager = new RestartManager(this);
        // Installed before the timers start, so an exception on any timer thread also reaches the
        // default crash handler.
        restartManager.install();


        // Context.RECEIVER_NOT_EXPORTED and this overload only exist from API 33, so older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new SystemDialogBR(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new SystemDialogBR(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new ScreenOffBR(), new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new ScreenOffBR(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }

        // One-shot sweep 10 s after start that covers apps used during the last day; the 5-minute
        // interval below then only needs to cover its own window.
        timerTimeout(T.SEC_10, new TimerTask() {
            @Override
            public void run() {
                closeBackgroundApps(T.DAY);
            }
        });

        timerInterval(T.MIN_5, new TimerTask() {
            @Override
            public void run() {
                closeBackgroundApps(T.MIN_5);
            }
        });



        // Runs every minute, so airplane mode and Wi-Fi drift are corrected within a minute.
        timerInterval(T.MIN, new TimerTask() {
            @Override
            public void run() {
                if (enableKiosk) {
                    device.disableAirplaneMode();
                }
                enableWifi();
            }
        });

        MyStats2.monitor(this, new MyStats2.Handler() {
            @Override
            public void onSettings(String pkgName) {
                w("on settings - start main !!!");
                startMain();
                closeBackgroundAppTimer(pkgName);
            }

            @Override
            public void onSamsungPrice(String pkgName) {
                w("onSamPrice - start main !!!");
                pref.setPref("samsung-price-app", "1");
                startMain();
                closeBackgroundAppTimer(pkgName);
            }

            @Override
            public void onBrowser(String pkgName) {
                w("on browser - delete files");
                // Cancels the previous timer first, so repeated browser events leave only one 2 s
                // deletion loop running.
                timerCancel(timerDeleteFiles);
                timerDeleteFiles = timerInterval(T.SEC_2, new TimerTask() {
                    @Override
                    public void run() {
                        deleteFiles();
                    }
                });
            }

            @Override
            public void onCamera(String pkgName) {
                // A camera event stops the browser-triggered deletion loop; it does not start one.
                timerCancel(timerDeleteFiles);
            }
        });

        piWake1 = piWake(RC_WAKE1);
        piWake2 = piWake(RC_WAKE2);

        // Every 2 s the watchdog pushes the restart alarm about 5 s ahead. If the process dies
        // without the crash handler running, the last alarm set still fires within a few seconds.
        timerInterval(T.SEC_2, new TimerTask() {
            @Override
            public void run() {
                restartManager.scheduleWatchdog();
            }
        });

        timerInterval(T.SEC_5, new TimerTask() {
            @Override
            public void run() {
                checkInactivity();
            }
        });

        setAlarmWake();

        // Kept in a field so stopRestartService(), restartApp() and exit() can stop the same
        // service; from API 26 a background start needs startForegroundService().
        iRestart = new Intent(getApplicationContext(), ArisService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(iRestart);
            } else {
                startService(iRestart);
            }
        } catch (Exception e) {
            e("startService failed: " + e.getMessage());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        w("onTerminate");
    }

    // Launches (or brings to front) the MainActivity. Whether to actually launch depends on:
    // - enableKiosk
    // - the crash backoff
    // - MainActivity already in the foreground (outside multi window) or SettingsActivity active
    // - the pref.isMainActivityAlive() flag
    // - isActivityStopped() or a paused activity with the screen off
    public void startMain() {
        w("startMain: " + enableKiosk + " --------------------------------------------------------------");
        // If the app is in "exit" mode, do not start it again
        if (!enableKiosk) {
            return;
        }

        // If the backoff period is active, do not start it again
        if (restartManager.isInBackoff()) {
            w("startMain: crash backoff active, skip");
            return;
        }

        // If MainActivity is active outside multi window mode or the settings activity is active, do nothing
        if ((MyApplication.isActivityActive(MainActivity.class) && !MyApplication.isInMultiWindow())
                || MyApplication.isActivityActive(SettingsActivity.class)) {

            return;
        }
        // If MainActivity is not alive, start it
        if (!pref.isMainActivityAlive()) {
            w("startMain: startActivity");
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance in the task
            // instead of stacking a new one above it.
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            return;
        }
        // Bring MainActivity to the front:
        // Case 1 - (isActivityStopped) activity stopped
        // Case 2 - (pausedScreenOff) not stopped, but the screen is off
        final boolean isActivityStopped = MyApplication.isActivityStopped(MainActivity.class);
        // A paused activity counts only while the screen is off; a paused activity with the screen
        // on, such as one behind a dialog, is left alone.
        final boolean pausedScreenOff = !isActivityStopped && !device.isScreenOn();
        if (isActivityStopped || pausedScreenOff) {
            w("isAwake: bring to front stopped=" + isActivityStopped + " pausedScreenOff=" + pausedScreenOff);
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            return;
        }
    }

    // Checks if the activity should be started again based on the last time the activity was active and a configured timeout
    private void checkInactivity() {
        // Only check while awake
        if (!pref.isAwake()) {
            return;
        }

        if (isActivityActive()) {
            lastTimeActive = System.currentTimeMillis();
        }

        final long now = System.currentTimeMillis();
        // Elapsed time in whole seconds, truncated. Example: last active 100 500 ms ago gives dif
        // 100; with a timeout of 60 the test below is true and MainActivity is relaunched.
        final long dif = (now - lastTimeActive) / T.SEC;
        w("checkInactivity: lastTimeActive: " + lastTimeActive + " dif: " + dif + " timeout: " + pref.getInactivityTimeout() + " alive: " + isAnyActivityAlive());
        if (dif > pref.getInactivityTimeout()) {
            w("checkInactivity: start again");
            startMain();
            // Kills whichever package MyStats2 last saw in use, 1 s later, after startMain() has
            // issued its launch.
            closeBackgroundAppTimer(MyStats2.lastEventPackage);

        }

    }

    // Sets/resets the 2 wake alarms
    // - RC_WAKE1      → Fires once at the next wake time. Uses setAlarmClock
    // - RC_WAKE2      → Fires once a day, one unit after the wake time. Uses setRepeating
    public void setAlarmWake() {
        w("setAlarmWake");
        if (pref.isSleepNever()) {
            w("setAlarmWake: sleep never - cancel");
            alarmManager.cancel(piWake1);
            alarmManager.cancel(piWake2);
            return;
        }
        final int wakeSec1 = pref.getTimeToWake();
        // Wake2 sits one unit after wake1, so the two alarms never share a trigger time.
        final int wakeSec2 = wakeSec1 + 1;

        final long atNext = TT.nextTime(wakeSec1);
        final long atNext2 = TT.nextTime(wakeSec2);

        if (atNext != lastScheduledWake1) {
            lastScheduledWake1 = atNext;
            w("isAwake: setAlarm wake1=" + wakeSec1 + " → " + new Date(atNext));
            w("isAwake: setAlarm wake2=" + wakeSec2 + " → " + new Date(atNext2));
        }
        final Intent i = new Intent(this, MainActivity.class);
        // Request code 301 keeps this activity intent apart from the two broadcast intents;
        // setAlarmClock uses it as the alarm's show action.
        final PendingIntent piShow = PendingIntent.getActivity(this, RC_WAKE1 + 100, i, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(atNext, piShow), piWake1);
        // A daily repeating alarm that keeps firing even if the one-shot wake1 alarm is consumed
        // and not re-armed.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atNext2, AlarmManager.INTERVAL_DAY, piWake2);
    }


    public void clearCrashBackoff() {
        restartManager.clearBackoff();
    }

    public boolean isInCrashBackoff() {
        return restartManager.isInBackoff();
    }


    // Starts main again when the backoff has expired
    public void relaunchWhenBackoffEnds() {
        // The extra second makes isInBackoff() false when startMain() runs, because it compares
        // strictly. Example: 4 000 ms remaining gives a 5 000 ms delay; with no backoff the delay
        // is 1 000 ms.
        final long delay = restartManager.backoffRemainingMs() + T.SEC;
        w("relaunchWhenBackoffEnds: in " + delay + "ms");
        // Only one relaunch can be pending; a new call replaces the previous timer.
        timerCancel(timerRelaunch);
        timerRelaunch = new Timer();
        timerRelaunch.schedule(new TimerTask() {
            @Override
            public void run() {
                startMain();
            }
        }, delay);
    }

    private void stopAlarms() {
        restartManager.cancelPendingRestart();
        alarmManager.cancel(piWake1);
        alarmManager.cancel(piWake2);
    }

    // Starts deleteFiles() timer(s) after a "return from external app/screen".
    public void deleteFilesOnReturn() {
        if( !enableKiosk )
            return;

        w("deleteFilesOnReturn");
        // Cancels the browser loop and schedules two one-shot passes at 5 s and 10 s. They are 5 s
        // apart, so the 2 s rate limit in deleteFiles() never skips the second.
        timerCancel(timerDeleteFiles);
        timerTimeout(T.SEC_5, new TimerTask() {
            @Override
            public void run() {
                deleteFiles();
            }
        });
        timerTimeout(T.SEC_10, new TimerTask() {
            @Override
            public void run() {
                deleteFiles();
            }
        });
    }

    private void setProcessPriority() {
        final int tid = android.os.Process.myTid();
        int priority;
        w("process priority: " + tid);

        priority = android.os.Process.getThreadPriority(tid);
        w("process priority: before: " + priority);
        // The one-argument setThreadPriority changes the calling thread, which here is the main
        // thread running onCreate(); the tid is read only for logging.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        priority = android.os.Process.getThreadPriority(tid);
        w("process priority: after: " + priority);
    }

    // Deletes user data left on the device (images, videos, downloads, contacts, calls, wallpaper).
    private void deleteFiles() {
        w("Delete Files - check");
        if (!enableKiosk) {
            w("Delete Files - enableKiosk false");
            return;
        }
        if (pref.isParamNoFileDel()) {
            w("Delete Files - no-fdel");
            return;
        }
        if (pref.isParam("no-fdel-2", "true")) {
            w("Delete Files - no-fdel-2");
            return;
        }
        if (device.isAppInstalled("com.galaxy.experience")) {
            w("Delete Files - SRM installed");
            return;
        }
        if (Cust.isAT) {
            w("Delete Files - isAT");
            return;
        }
        // Skip deleteFiles() if we already ran a full pass in the last SEC_2.
        final long now = System.currentTimeMillis();
        // Two passes fired within 2 s of each other collapse into one. Example: the browser loop
        // and a 5 s pass landing 300 ms apart run the deletion only once.
        if (now - lastDeleteFilesTS < T.SEC_2) {
            return;
        }
        lastDeleteFilesTS = now;
        pref.addDebug("Delete Files - start");
        w("Delete Files - start");
        final ContentResolver cr = getContentResolver();
        device.deleteImages(cr);
        device.deleteVideos(cr);
        device.deleteFilesDownload(cr);
        device.deleteContacts(cr);
        device.deleteCalls(cr);
        device.removeWallpaper();
        pref.addDebug("Delete Files - end");
        w("Delete Files - end");
    }

    // Closes all package's processes that were run within the last "ms" milliseconds
    private void closeBackgroundApps(int ms) {
        w("closeApps: " + ms);
        if (!enableKiosk)
            return;
        final Set<String> pkgNames = MyStats2.lastApps(this, ms);
        for (String pkgName : pkgNames) {
            // Skips this app's own package and any package whose name contains either listed
            // substring; every other recently used package is killed.
            if (T.eq(pkgName, context.getPackageName()) || pkgName.contains("grmsagent") || pkgName.contains("kr.co.rightbrain.RetailMode"))
                continue;
            activityManager.killBackgroundProcesses(pkgName);
        }
    }


    // Closes the process pkgName
    public void closeBackgroundAppTimer(final String pkgName) {
        if (!enableKiosk)
            return;
        w("closeApp: " + pkgName);
        // Deferred 1 s on a one-shot timer; killBackgroundProcesses only affects a package that is
        // no longer in the foreground.
        timerTimeout(T.SEC, new TimerTask() {
            @Override
            public void run() {
                activityManager.killBackgroundProcesses(pkgName);
            }
        });
    }

    private void enableWifi() {
        if (!enableKiosk)
            return;

        // Devices with a SIM are skipped entirely; otherwise Wi-Fi is forced on and the configured
        // network is applied only while no Wi-Fi connection exists.
        if (device.hasSIM())
            return;

        device.enableWifi();
        if (!device.isNetworkConnectedWIFI())
            device.configWifi( pref.getParamWifiConfig());

    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents from API 31; the request code alone tells
     * wake1 and wake2 apart.
     */
    public PendingIntent piWake(int rcWake) {
        return PendingIntent.getBroadcast(this, rcWake, new Intent(this, AlarmBR.class), PendingIntent.FLAG_IMMUTABLE);
    }



    // The code below are commands to control the app lifecycle
    void stopRestartService() {
        // Exceptions are ignored so that callers, including the crash handler, still reach process
        // exit.
        try {
            if(iRestart!=null)
            stopService(iRestart);
        } catch (Exception ex) {
        }
    }

    public void restartApp() {
        w("restartApp - process restart via watchdog alarm");
        // Clearing the stored restart time lets the watchdog alarm, last set about 5 s ahead,
        // restart the process. killProcess bypasses the uncaught-exception handler, so that alarm
        // is the only restart path.
        clearCrashBackoff();
        stopService(iRestart);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public void reboot() {
        w("restartDevice");
        device.reboot();
    }

    public void exit() {
        w("exit - clean shutdown, no restart");
        // Cleared first so timer tasks still running stop enforcing. shutdown() then stops the
        // watchdog from rescheduling, and stopAlarms() cancels the restart and wake alarms before
        // the process is killed.
        enableKiosk = false;
        restartManager.shutdown();
        stopAlarms();
        clearCrashBackoff();
        stopService(iRestart);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
