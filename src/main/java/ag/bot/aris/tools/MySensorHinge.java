package ag.bot.aris.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class MySensorHinge {

    private static SensorManager sm;

    private static boolean registered;

    public interface Listener {

        void onAngleChanged(float angle);
    }

    public static Listener listener;

    /**
     * -1 means no angle has been received yet.
     */
    public static float lastAngle = -1;

    /**
     * Hinge sensors exist only from Android R (API 30). On older devices, or devices without one,
     * nothing registers and the listener never fires.
     */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        sm = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor hinge = sm.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
        if (hinge == null) {
            w("TYPE_HINGE_ANGLE not available on this device");
            return;
        }
        sm.registerListener(sensorEventListener, hinge, SensorManager.SENSOR_DELAY_NORMAL);
        registered = true;
        w("init: registered");
    }

    /**
     * Safe to call before init or more than once. It unregisters only what init registered.
     */
    public static void stop() {
        if (sm != null) {
            if (registered) {
                sm.unregisterListener(sensorEventListener);
                registered = false;
                w("stop");
            }
        }
    }

    private static final SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_HINGE_ANGLE) {
                // values[0] is the hinge angle in degrees. It is stored before the listener runs,
                // so lastAngle can also be read from elsewhere.
                lastAngle = event.values[0];
                w("onSensorChanged: angle=" + lastAngle);
                if (listener != null) {
                    listener.onAngleChanged(lastAngle);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    private static void w(String msg) {
        Alog.w("MySensorHinge", msg);
    }

}
