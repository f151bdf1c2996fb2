/*
 * Turns alarm zone strings into screen and sound changes on the MainActivity passed to init. init
 * starts the advertisement in MyAlarmDigetyQuupa, then opens the GATT server in MyAlarmBLE so that
 * each written value is toasted and passed to alarm. It also registers a 500 ms volume task and,
 * after 3000 ms, replays the zone saved in preferences. Because alarm persists each zone it
 * handles, the replay restores the last alarm state after a restart. All fields are static, so
 * init must run before test or alarm, which dereference ma and pref.
 */
package ag.bot.aris.alarm;

import ag.bot.aris.G;
import ag.bot.aris.R;
import ag.bot.aris.activity.AlarmActivity;
import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.MyPref;
import ag.bot.aris.tools.T;
import ag.bot.aris.tools.VolumeManager;

import android.content.Intent;
import android.media.MediaPlayer;

import java.util.TimerTask;

public class MyAlarm {
    private static MainActivity ma;
    private static MyPref pref;
    private static MediaPlayer mediaPlayer;

    public static void init(MainActivity ma_) {
        ma = ma_;
        pref = ma.pref;
        MyAlarmDigetyQuupa.init(ma);
        MyAlarmDigetyQuupa.start();
        MyAlarmBLE.init(ma, new MyAlarmBLE.Handler() {
            @Override
            public void onWrite(String value) {
                ma.toast(value);
                alarm(value);
            }
        });
        ma.timerInterval(500, new TimerTask() {
            @Override
            public void run() {
                // Volume is 20 percent when G.isAppDebug is true and 100 otherwise, and it is
                // reapplied each time this task runs.
                int volumePercent = G.isAppDebug ? 20 : 100;
                logWarning("Volume: " + G.isAppDebug + " " + volumePercent);
                VolumeManager.setVolumeStreamMusic(ma, volumePercent);
            }
        });
        ma.timerTimeout(3000, new TimerTask() {
            @Override
            public void run() {
                // Replays the zone stored by the most recent alarm call, including one from a
                // previous run.
                alarm(pref.getAlarmZone());
            }
        });
    }

    public static void test(String zone) {
        ma.timerTimeout(3000, new TimerTask() {
            @Override
            public void run() {
                alarm(zone);
            }
        });
    }

    /**
     * Zone "0" opens MainActivity and stops the siren, while "1" and "2" open AlarmActivity with
     * the zone as the "zone" extra and loop their own siren. Any other value that passes the
     * T.empty check is only toasted and saved.
     */
    private static void alarm(String zone) {
        if (!T.empty(zone)) {
            ma.toastd("Alarm zone: " + zone);
            pref.setAlarmZone(zone);
            if (isA0(zone))
                ma.startActivity(MainActivity.class);
            if (isA1(zone) || isA2(zone)) {
                Intent intent = new Intent(ma, AlarmActivity.class);
                intent.putExtra("zone", zone);
                ma.startActivity(intent);
            }
            if (isA0(zone)) mediaStop();
            if (isA1(zone)) mediaPlay(R.raw.siren_a1);
            if (isA2(zone)) mediaPlay(R.raw.siren_a2);
        }
    }

    private static boolean isA0(String zone) {
        return T.eq(zone, "0");
    }

    private static boolean isA1(String zone) {
        return T.eq(zone, "1");
    }

    private static boolean isA2(String zone) {
        return T.eq(zone, "2");
    }

    /**
     * Releases the current player first, so at most one siren loops at a time; the new one loops
     * until mediaStop runs.
     */
    private static void mediaPlay(int resourceId) {
        mediaStop();
        mediaPlayer = MediaPlayer.create(ma, resourceId);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    private static void mediaStop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private static void logWarning(String msg) {
        Alog.w("MyAlarm", msg);
    }
}
