package ag.bot.aris.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Delayed runs on the main looper, each through its own Handler so it can be cancelled alone.
 */
public class MyHandler {

    /** Runs r on the main thread after ms; keep the Handler to cancel it. */
    public static Handler delay(long ms, Runnable r) {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(r, ms);
        return h;
    }

    /** Removes whatever h still has pending; null is ignored. */
    public static void cancel(Handler h) {
        if (h != null) h.removeCallbacksAndMessages(null);
    }
}
