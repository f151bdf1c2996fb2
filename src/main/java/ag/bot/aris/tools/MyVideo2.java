package ag.bot.aris.tools;

import ag.bot.aris.R;
import ag.bot.aris.activity.MainActivity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a comma-separated list of local files in one VideoView, in list order, with a text overlay
 * from the parent's second child. Files are stored by list order, whatever order they load in.
 */
public class MyVideo2 {

    private MainActivity ma;
    private MyTextPlayer mtp;
    private MyWeb mw;
    private ViewGroup vp;
    private VideoView vv;
    private String urls = "";
    private boolean autoplay; // autoplay after load
    private boolean repeat; // loop loads
    private String[] aurls = new String[]{};
    private File[] afiles = new File[]{};
    private int cLoad = 0; // current load
    private int cPlay = 0; // current play
    private long lastTouch = 0L;

    public MyVideo2(MainActivity ma, MyWeb mw) {
        this.ma = ma;
        this.mw = mw;
        vp = ma.findViewById(R.id.video_parent);
        // Layout order is assumed: child 0 must be the VideoView and child 1 the RelativeLayout
        // for the text player.
        vv = (VideoView) vp.getChildAt(0);
        mtp = new MyTextPlayer(this.ma, (RelativeLayout) vp.getChildAt(1));

        vp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ma.check4Taps(event);
                long now = System.currentTimeMillis();
                long delta = now-lastTouch;
                lastTouch = now;
                // Touches under 500 ms after the previous one are consumed without notifying JS,
                // so a burst of events makes at most one videoTouch call. lastTouch updates either
                // way, so a steady stream faster than 500 ms never reaches JS.
                if(delta < 500) return true;
                mw.evaluateJavascript("AndroidWeb.videoTouch()");
                return true; // returns true so that touch events will remain inside the object

            }
        });

        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp)
            {
                w("onCompletion:");
                // cPlay was already advanced by playNextFile, so reaching afiles.length means the
                // last file has just finished.
                if (cPlay >= afiles.length) {
                    w("onCompletion: repeat: " + repeat);
                    if (repeat) { // loop
                        playVideo(true);
                    } else { // do not loop
                        // notify js
                        mw.evaluateJavascript("AndroidWeb.videoComplete()");
                    }

                } else { // go to next file
                    playNextFile();
                }
            }
        });

        vv.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {

                w("ERROR: ");

                // Returning true stops the completion callback, so after an error the sequence
                // halts without videoComplete.
                return true; // ERROR HANDLED
            }
        });
    }

    public void loadVideo(String urls, boolean autoplay, boolean repeat)
    {
        w("loadVideo: urls: " + urls + ": " + autoplay + " " + repeat);

        try
        {
            this.urls = urls; // whole string
            this.autoplay = autoplay;
            this.repeat = repeat;
            // An empty string still splits into one entry, so at least one file lookup always
            // happens.
            aurls = urls.split(",");
            afiles = new File[aurls.length];
            cLoad = 0;

            final File[] files = afiles; // this load's list; a later load or empty replaces it
            for (int i = 0; i < aurls.length; i++)
            {
                final String furl = aurls[i];
                final int index = i;
                File f = MyDownload.getLocalFile(ma, furl);
                w("File: " + f.getName() + ": " + f.length());

                // A local copy counts as usable only above 1000 bytes; anything smaller, missing
                // or partial is fetched again.
                if (f.exists() && f.length() > 1000) {
                    loadNextFile(index, f);
                } else {
                    ma.toast("Downloading ..");
                    MyDownload.downloadFile(ma, furl, new MyDownload.Event() {

                        @Override
                        public void onOK(File f)
                        {
                            w("onOK: " + f.getPath());
                            // Downloads can finish in any order; the file still takes its
                            // URL's slot.
                            if (files != afiles) return; // download of a replaced list
                            loadNextFile(index, f);
                        }
                    });
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


    }

    public void playVideo(boolean repeat)
    {
        this.repeat = repeat;

        // Playback needs every entry loaded; the count is compared, not the contents of afiles.
        if (cLoad != aurls.length || afiles.length == 0) {
            ma.toast("Video not loaded");
            return;
        }

        cPlay = 0;
        ma.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                vp.setVisibility(View.VISIBLE);
                // Runs on the UI thread because the views are touched; cPlay is reset before
                // posting so the first file is index 0.
                playNextFile();
                mtp.start();
            }
        });
    }

    // runs stop on the UI thread
    public void stopVideo()
    {
        ma.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                stop();
            }
        });

    }

    public void loadText(String t)
    {
        mtp.load(t);
    }

    /**
     * Unlike stopVideo, this calls stop directly, so it must already be on the UI thread.
     */
    public void empty() // full stop before calling
    {
        stop();
        urls = "";
        aurls = new String[]{};
        afiles = new File[]{};
        cLoad = 0;
        cPlay = 0;

        mtp.empty();
    }

    public boolean isVisible() {
        return vp.getVisibility() == View.VISIBLE;
    }

    public void destroy()
    {
        if(vv != null) {
            vv.stopPlayback();
            vv = null;
        }
    }

    //
    // support
    //

    private void loadNextFile(int index, File f)
    {
        w("loadNextFile: " + f.getPath());
        // cLoad counts completions; the file goes to its URL's slot, and for three URLs the third
        // completion triggers videosLoaded.
        cLoad++;
        try
        {
            w("loadNextFile: " + cLoad + " " + afiles.length);
            afiles[index] = f; // use index
            if (cLoad == aurls.length) { // loaded
                mw.evaluateJavascript("AndroidWeb.videosLoaded()");
                if (autoplay) {
                    playVideo(repeat);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void playNextFile()
    {
        // Post-increment: plays index cPlay, then leaves cPlay pointing at the next one.
        File f = afiles[cPlay++];
        w("playNextFile: " + f.getPath() + " " + f.length());

        vv.setVideoURI(Uri.fromFile(f));
        vv.start();
    }

    private void stop()
    {
        vp.setVisibility(View.GONE);

        // pause only, the video is not released
        vv.pause();

        mtp.stop();
    }

    protected void w(String s)
    {
        Alog.w(getClass().getSimpleName(), s);
    }

}
