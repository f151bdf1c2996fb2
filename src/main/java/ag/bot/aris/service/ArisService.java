/*
 * Keeps the app running as a foreground service and periodically refreshes a second ongoing
 * notification. onCreate gets the notification manager, builds one pending intent that opens
 * MainActivity, registers the high-importance channel on Android O and later, promotes the service
 * to the foreground, raises the creating thread's priority and starts a fixed-rate timer with
 * interval T.SEC_15. onStartCommand repeats the foreground promotion on each start. Both
 * notifications share the channel, icon and tap target, and onDestroy stops the timer.
 */
package ag.bot.aris.service;

import ag.bot.aris.Cust;
import ag.bot.aris.MainApplication;
import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.tools.MyCust;
import ag.bot.aris.tools.T;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class ArisService extends MyService {
    /**
     * Notification channel constants
     */
    private static final String NOT_CHANNEL_HIGH_ID = "aris-high";
    private static final String NOT_CHANNEL_HIGH_NAME = "Aris High";

    /**
     * Separate ids keep the periodic notification apart, so notify and cancel on 102 never touch
     * the foreground notification 101.
     */
    private static final int NOT_ID_SERVICE = 101;
    private static final int NOT_ID_2 = 102;

    private NotificationManager nm;
    private PendingIntent piMain;
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();

        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require when
        // creating a PendingIntent.
        piMain = PendingIntent.getActivity(this, 1001, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id given to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOT_CHANNEL_HIGH_ID, NOT_CHANNEL_HIGH_NAME, NotificationManager.IMPORTANCE_HIGH));
        }

        // Foreground start
        goForeground();

        // Process.setThreadPriority changes the calling thread, which here is the thread running
        // onCreate, not the timer's thread.
        setProcessPriority();
        w("showNotification - timer");
        // The interval is both the first delay and the period, so the first notification check
        // comes one interval after creation, on the Timer's own thread.
        timer = timerInterval(T.SEC_15, new TimerTask() {
            @Override
            public void run() {
                showNotification();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        w("onStartCommand");
        // Calling startForeground again with the same id replaces the existing service
        // notification rather than adding a new one.
        goForeground();
        // START_STICKY asks the system to recreate the service after killing it, and
        // onStartCommand may then receive a null intent.
        return START_STICKY;
    }

    /**
     * Starts the service in the foreground; failures are only logged.
     */
    private void goForeground() {
        try {
            Notification n = makeNotificationService();

            // The overload that takes a foreground service type exists only from API 29, so older
            // devices use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOT_ID_SERVICE, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOT_ID_SERVICE, n);
            }
        } catch (Exception e) {
            // The exception is swallowed, so onCreate still goes on to start the timer even if
            // promotion fails.
            w("goForeground failed: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    /**
     * The notification is posted only when MyCust allows it, pref reports awake and no activity is
     * active. It is cancelled while an activity is active. When awake is false, nothing changes
     * and an earlier notification stays.
     */
    private void showNotification() {
        w("showNotification");

        if (MyCust.hasNotification()) {
            w("showNotification - true");

            if (pref.isAwake()) {
                if (!MainApplication.isActivityActive()) {
                    nm.notify(NOT_ID_2, makeNotification2());
                } else {
                    nm.cancel(NOT_ID_2);
                }
            }
        }
    }

    private Notification makeNotification2() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOT_CHANNEL_HIGH_ID);
        builder
                .setOngoing(true)
                .setShowWhen(false)
                .setSmallIcon(Cust.getCustIcon())
                .setContentTitle(MyCust.getNotificationTitle())
                .setContentIntent(piMain);

        return builder.build();
    }

    private void setProcessPriority() {
        final int tid = Process.myTid();
        w("process priority: " + tid);
        w("process priority: before: " + Process.getThreadPriority(tid));
        // THREAD_PRIORITY_URGENT_AUDIO is the platform's highest audio priority. The before and
        // after log lines show whether the change took effect.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        w("process priority: after: " + Process.getThreadPriority(tid));
    }

    private Notification makeNotificationService() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOT_CHANNEL_HIGH_ID);
        builder
                .setOngoing(true)
                .setShowWhen(false)
                .setSmallIcon(Cust.getCustIcon())
                .setContentText("Service is running")
                .setContentIntent(piMain);

        return builder.build();
    }
}
