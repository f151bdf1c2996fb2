/*
 * Logging helpers: e writes an error line to the Android log under the fixed tag "alog", with the
 * caller's tag put before the message, while w discards whatever it is given.
 */
package ag.bot.aris.tools;

import android.util.Log;

public class Alog {

    private static Class[] EXCLUDE = {
            HttpClient.class,
            MyWebVideo.class,
            MyServer.class,
            MyStats2.class,
            BTManager.class,
            VolumeManager.class,
            MyLocation.class
    };

    private static boolean eq(String name, Class c) {
        return name.equals(c.getSimpleName());
    }

    public static void w(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
        Log.e("alog", tag + ": " + msg);
    }
}
