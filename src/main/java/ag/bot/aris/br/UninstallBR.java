/*
 * Only logs each broadcast; with the base class's own log, every delivery writes two onReceive
 * lines.
 */
package ag.bot.aris.br;

import android.content.Context;
import android.content.Intent;

public class UninstallBR extends MyBR {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        log("onReceive");
    }

}
