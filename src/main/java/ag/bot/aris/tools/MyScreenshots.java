package ag.bot.aris.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Screenshots a ping asked for: MainApplication sets counter, and MainActivity calls step once a
 * second, each step sending one capture of its window until counter is 0.
 */
public class MyScreenshots {

    public static int counter = 0;

    /**
     * Counts down first, so a capture that fails does not keep the count from reaching 0.
     */
    public static void step(Activity a) {
        if (counter <= 0) return;
        counter--;
        w("step: left " + counter);
        try {
            View v = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 70, os);
            b.recycle();
            MyServer.screenshot2(TT.simpleTimestamp(), Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            w("step: " + e);
        }
    }

    private static void w(String msg) {
        Alog.w("MyScreenshots", msg);
    }
}
