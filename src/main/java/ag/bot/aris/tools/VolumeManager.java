/*
 * Scales a 0 to 100 percentage onto the music stream's volume range, caching the audio service and
 * its maximum on the first call and logging each change.
 */
package ag.bot.aris.tools;

import android.content.Context;
import android.media.AudioManager;

public class VolumeManager {
    private static AudioManager audioManager=null;
    private static int audioMax=0;

    public static void setVolumeStreamMusic(Context context, int volume) {
        if (audioManager==null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        // Integer math truncates: with a maximum of 15, 50 gives 15 * 50 / 100 = 7; multiplying
        // first keeps small percentages from collapsing to zero.
        int vol=audioMax * volume / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        w("setVolume: " + volume + ": " + vol + "/" + audioMax + "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    // --------------------------------------------------------------------
    // LOG
    // --------------------------------------------------------------------

    protected static void w(String msg) {
        Alog.w("VolumeManager", msg);
    }
}
