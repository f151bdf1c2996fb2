/*
 * Plays audio for the web page on a single MediaPlayer, with optional looping. playAudio and
 * playAudioRepeat play a locally stored copy of the URL at once; when no copy exists they only
 * start its download, so nothing plays until a later call finds the file. The repeat flag, set by
 * each play call, decides on completion whether the same URL plays again or the page's
 * AndroidWeb.audioComplete is called. loadAudio can fetch a file ahead of time without playing it.
 */
package ag.bot.aris.tools;

import ag.bot.aris.activity.MainActivity;

import android.media.MediaPlayer;

import java.io.File;

public class MyAudio2 {

    private MainActivity ma;
    private MyWeb mw;
    private MediaPlayer player;
    private boolean repeat;
    private String url;

    public MyAudio2(MainActivity ma, MyWeb mw) {
        this.ma = ma;
        this.mw = mw;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                w("onCompletion: repeat: " + repeat);
                if (repeat) {
                    // Looping goes through playAudioRepeat, so the file is reloaded and prepared
                    // again on each pass instead of just being rewound.
                    playAudioRepeat(url);
                } else {
                    mw.evaluateJavascript("AndroidWeb.audioComplete()");
                }
            }
        });
    }

    /**
     * Only makes sure a local copy exists and never plays it; an existing file means no download
     * is started.
     */
    public void loadAudio(final String url) {
        File f = MyDownload.getLocalFile(ma, url);
        if (f.exists()) {
            return;
        }
        MyDownload.downloadFile(ma, url, new MyDownload.Event() {
            @Override
            public void onOK(File file) {
                w("onOK: " + file.getPath());
            }
        });
    }

    public void playAudio(String url) {
        playUrl(url);
        // Setting repeat to false here also ends a loop started earlier by playAudioRepeat.
        repeat = false;
    }

    public void playAudioRepeat(String url) {
        playUrl(url);
        repeat = true;
    }

    public void stopAudio() {
        stop();
    }

    private void playUrl(String url) {
        this.url = url;
        File f = MyDownload.getLocalFile(ma, url);
        if (f.exists()) {
            load(f, true);
            return;
        }
        loadAudio(url);
    }

    private void load(File file, boolean autoPlay) {
        try {
            player.stop();
            player.reset();
            player.setDataSource(file.getPath());
            player.prepare();
            if (autoPlay) {
                play();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (autoPlay) { // nothing will play, so the page is not left waiting for the end
                mw.evaluateJavascript("AndroidWeb.audioComplete()");
            }
        }
    }

    private void play() {
        player.seekTo(0);
        player.start();
    }

    private void stop() {
        // Pausing instead of stopping keeps the player prepared, so a later play call can restart
        // it without another load.
        player.pause();
        player.seekTo(0);
    }

    public void destroy() {
        player.release();
    }

    protected void w(String m) {
        Alog.w(getClass().getSimpleName(), m);
    }

}
