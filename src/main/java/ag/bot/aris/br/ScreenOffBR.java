/*
 * Reacts to the screen turning off. When preferences say the device should be awake, it takes a
 * wake lock and starts the main screen, then starts it again after 500 ms and after the T.SEC
 * delay, each repeat on its own timer thread. When asleep it does nothing, so the screen stays
 * off.
 */
package ag.bot.aris.br;

import ag.bot.aris.MainApplication;
import ag.bot.aris.kiosk.KioskTools;
import ag.bot.aris.tools.T;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

public class ScreenOffBR extends MyBR {
    private Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        this.context = context;
        log("onReceive: action: " + intent.getAction());

        // pref is only assigned in super.onReceive, so that call has to stay ahead of this check.
        if (!pref.isAwake()) {
            log("onReceive: asleep - let screen stay off");
            return;
        }

        log("onReceive: is awake - wakeLockAcquire");
        KioskTools.wakeLockAcquire(context);
        log("onReceive: startMain");
        startMain();

        timerTimeout(500, new TimerTask() {
            @Override
            public void run() {
                startMain();
            }
        });
        timerTimeout(T.SEC, new TimerTask() {
            @Override
            public void run() {
                startMain();
            }
        });
    }

    private void startMain() {
        MainApplication.instance.startMain();
    }

}
