/*
 * Plays one audio file at a time for the web page through a single MediaPlayer, downloading the
 * file through MyDownload when no local copy exists. loadAudio records the URL, then load resets
 * the player onto the file and starts it if asked. When playback ends, or loading fails with
 * autoplay on, the page's AndroidWeb.audioComplete is called with that URL. destroy releases the
 * player, after which the object must not be used.
 */
package ag.bot.aris.tools;

import ag.bot.aris.activity.MainActivity;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

public class MyAudio {

    private MainActivity ma;
    private MyWeb mw;
    private MediaPlayer player;
    private String url;

    public MyAudio(MainActivity ma, MyWeb mw) {
        this.ma = ma;
        this.mw = mw;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                d("onCompletion: ");
                mw.evaluateJavascript("AndroidWeb.audioComplete('" + url + "')");
            }
        });
    }

    public void loadAudio(final String url, final boolean autoPlay) {
        // The completion callback reads this field, so a later loadAudio changes which URL it
        // reports, even for audio that is already playing.
        this.url = url;
        File f = MyDownload.getLocalFile(ma, url);
        if (f.exists()) {
            load(f, autoPlay);
            return;
        }
        ma.toast("Downloading ..");
        MyDownload.downloadFile(ma, this.url, new MyDownload.Event() {
            @Override
            public void onOK(File file) {
                d("onOK: " + file.getPath());
                load(file, autoPlay);
            }
        });
    }

    public void playAudio() {
        play();
    }

    public void stopAudio() {
        stop();
    }

    private void load(File file, boolean autoPlay) {
        try {
            // stop and reset return the player to the idle state whatever state it was in, which
            // setDataSource needs.
            player.stop();
            player.reset();
            player.setDataSource(file.getPath());
            player.prepare();
            if (autoPlay) {
                play();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (autoPlay) { // nothing will play, so the page is not left waiting for the end
                mw.evaluateJavascript("AndroidWeb.audioComplete('" + url + "')");
            }
        }
    }

    private void play() {
        // Rewinds first so that every play starts from the beginning.
        player.seekTo(0);
        player.start();
    }

    private void stop() {
        // Pausing instead of stopping keeps the player prepared, so a later play can start it
        // again without another load.
        player.pause();
        player.seekTo(0);
    }

    public void destroy() {
        player.release();
    }

    private void d(String m) {
    }
}
