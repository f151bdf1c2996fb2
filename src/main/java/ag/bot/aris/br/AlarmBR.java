/*
 * Handles a fired wake alarm: takes a wake lock and brings up the main screen through
 * MainApplication.startMain. After the T.SEC delay it calls setAlarmWake on a one-shot timer
 * thread, once onReceive has already returned.
 */
package ag.bot.aris.br;

import ag.bot.aris.MainApplication;
import ag.bot.aris.kiosk.KioskTools;
import ag.bot.aris.tools.T;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

public class AlarmBR extends MyBR {

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        log("isAwake: alarm fired -----------------------------------------------------------------------");
        KioskTools.wakeLockAcquire(context);
        MainApplication.instance.startMain();
        timerTimeout(T.SEC, new TimerTask() {
            @Override
            public void run() {
                MainApplication.instance.setAlarmWake();
            }
        });
    }

}
