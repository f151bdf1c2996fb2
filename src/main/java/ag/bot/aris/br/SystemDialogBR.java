/*
 * When a broadcast's reason extra is "globalactions" and kiosk mode is on, closes system dialogs
 * at once, again after 200 ms and again after the T.SEC delay. The repeats also dismiss a dialog
 * that opens after the first close.
 */
package ag.bot.aris.br;

import ag.bot.aris.MainApplication;
import ag.bot.aris.kiosk.KioskTools;
import ag.bot.aris.tools.T;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

public class SystemDialogBR extends MyBR {
    private static final String REASON_GLOBALACTIONS = "globalactions";
    private static final String REASON_DREAM = "dream";

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);

        // Calling equals on the constant keeps this null-safe: with no reason extra,
        // getStringExtra gives null, which compares false and nothing happens.
        if (REASON_GLOBALACTIONS.equals(intent.getStringExtra("reason")) && MainApplication.enableKiosk) {
            KioskTools.closeSystemDialogs(context);
            timerTimeout(200, new TimerTask() {
                @Override
                public void run() {
                    KioskTools.closeSystemDialogs(context);
                }
            });
            timerTimeout(T.SEC, new TimerTask() {
                @Override
                public void run() {
                    KioskTools.closeSystemDialogs(context);
                }
            });
        }
    }
}
