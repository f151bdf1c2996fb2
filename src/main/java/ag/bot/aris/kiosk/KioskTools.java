package ag.bot.aris.kiosk;

import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.T;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.WindowManager;

/**
 * Window and system helpers that keep the kiosk screen on top and awake.
 */
public class KioskTools {

    /** Shows the activity over the lock screen and turns the screen on for it. */
    public static void showWhenLocked(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            a.setShowWhenLocked(true);
            a.setTurnScreenOn(true);
        } else {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public static void keepScreenOn(Activity a, boolean on) {
        if (on) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Dismisses a keyguard without a secure lock, so the kiosk needs no unlock. */
    public static void dismissKeyguard(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(a, new KeyguardManager.KeyguardDismissCallback() {
            });
        } else {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /** Brings the kiosk's task back to the front when the user leaves it (home, recent apps). */
    public static void disableRecentApps(Activity a) {
        w("disableRecentApps");
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) am.moveTaskToFront(a.getTaskId(), 0);
    }

    /**
     * Closes the notification shade, recent apps and the power menu. From Android 12 the system
     * allows this only while one of the app's windows is on top, and throws otherwise.
     */
    public static void closeSystemDialogs(Context c) {
        try {
            c.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            w("closeSystemDialogs: " + e.getMessage());
        }
    }

    /** A wake lock held for T.SEC_10 that turns the screen on. */
    @SuppressWarnings("deprecation")
    public static void wakeLockAcquire(Context c) {
        w("wakeLockAcquire");
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "aris:wake").acquire(T.SEC_10);
    }

    private static void w(String s) {
        Alog.w("KioskTools", s);
    }
}
