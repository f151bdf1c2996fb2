package ag.bot.aris.tools;

import ag.bot.aris.MainApplication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

@SuppressWarnings("ALL")
public class MySensorAccel {

    @SuppressLint("StaticFieldLeak")
    private static SensorManager sm;

    public interface Listener {

        void onMovementDetected(float movement);

    }

    public static int restartMainActivityTimeout;
    public static double accelThreshold = 1;
    public static long lastMovement;

    public static Listener listener;

    public static void init(Context context) {
        sm = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sm.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        // the restart timeout counts from now, not from the epoch
        lastMovement = System.currentTimeMillis();
    }

    public static SensorEventListener sensorEventListener = new SensorEventListener() {

        private float average;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // Length of the acceleration vector minus gravity, so a device at rest reads about
                // 0 whatever its orientation.
                float currentAccelSquared = (x * x + y * y + z * z);
                float currentAccel = (float) Math.sqrt(currentAccelSquared);
                currentAccel = currentAccel - SensorManager.GRAVITY_EARTH;
                // Taking the absolute value treats a dip below gravity, as in free fall, the same
                // as a push above it.
                currentAccel = Math.abs(currentAccel);

                // Moving average with weight 1/5: from 0, a reading of 2.0 moves the average to
                // 0.4, and the next one to 0.72.
                average += (currentAccel - average) / 5;
                // Rounds the average to two decimals, for example 0.4567 becomes 0.46. Because
                // this runs on every event, the rounded value feeds the next step.
                average = Math.round(average * 100);
                average = average / 100;

                long now = System.currentTimeMillis();

                w("onSensorChanged: avg=" + average + " raw=" + currentAccel);

                // Fires on a sustained average above the threshold, or on a single raw spike above
                // three times it (3.0 with the default of 1). Without a listener, movement never
                // updates lastMovement.
                if (listener != null && (average > accelThreshold || currentAccel > accelThreshold * 3)) {
                    w("onSensorChanged: movement");
                    lastMovement = now;
                    listener.onMovementDetected(average);
                }

                // no movement for longer than the timeout (seconds): bring the main activity back,
                // then wait another timeout before the next try
                if (restartMainActivityTimeout>0 && (now - lastMovement) / T.SEC > restartMainActivityTimeout) {
                    if (!MainApplication.isActivityActive()) {
                        w("onSensorChanged: restart");
                        lastMovement = now;
                        MainApplication.instance.startMain();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    private static void w(String msg) {
        Alog.w("MySensorAccel", msg);
    }

}
