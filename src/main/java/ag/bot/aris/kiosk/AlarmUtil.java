/*
 * Schedules an alarm exactly when the platform allows it and falls back to an inexact alarm
 * otherwise. From Android M on it uses the allow-while-idle variants, so the alarm can still fire
 * while the device idles.
 */
package ag.bot.aris.kiosk;

import ag.bot.aris.tools.Alog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

public class AlarmUtil {

    public static void setExact(AlarmManager am, int type, long triggerAtMillis, PendingIntent pi) {
        try {
            // A false canScheduleExact and a SecurityException from the exact call both fall
            // through to the inexact calls below; only a successful exact call returns early.
            if (canScheduleExact(am)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(type, triggerAtMillis, pi);
                } else {
                    am.setExact(type, triggerAtMillis, pi);
                }
                return;
            }
        } catch (SecurityException se) {
            Alog.w("AlarmUtil", "setExact: exact denied, falling back: " + se.getMessage());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(type, triggerAtMillis, pi);
        } else {
            am.set(type, triggerAtMillis, pi);
        }
    }


    public static boolean canScheduleExact(AlarmManager am) {
        // Below Android S exact alarms need no special access, so the check passes there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return am.canScheduleExactAlarms();
    }
}
