/*
 * A device admin receiver that only logs when admin rights are enabled or disabled. KioskActivity
 * names this class as the admin component when it sets lock-task packages.
 */
package ag.bot.aris.devo;

import ag.bot.aris.tools.Alog;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceAdminBR extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        log("onEnabled");

    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        log("onDisabled");

    }

    private void log(String msg) {
        Alog.w(this.getClass().getSimpleName(), msg);
    }
}
