/*
 * Plays a comma-separated list of local media files in list order inside one parent view, sending
 * videos to a VideoView and showing images in an ImageView for a set time, with a text overlay run
 * by MyTextPlayer. loadVideo resolves each URL to a local file, downloading it when missing or too
 * small, and loadNextFile puts each file in its URL's slot and counts completions. When every slot
 * is filled, it tells the page through AndroidWeb.videosLoaded and may autoplay. playNextFile
 * advances cPlay, and a video ending or failing, or an image timer firing, goes through
 * completeVideoImg. That method plays the next file, restarts the list, or reports
 * AndroidWeb.videoComplete.
 */
package ag.bot.aris.tools;

import ag.bot.aris.R;
import ag.bot.aris.activity.MainActivity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

public class MyVideoImg4 {

    private MainActivity ma;
    private MyTextPlayer mtp;
    private MyWeb mw;
    private ViewGroup vp; // video parent
    public VideoView vv;
    private ImageView vi; // video image
    private RelativeLayout vt; // video text

    private String urls = "";

    private boolean autoplay; // autoplay after load
    private boolean repeat; // loop loads

    private String[] aurls = new String[]{};
    private File[] afiles = new File[]{};

    private int cLoad = 0; // current load
    private int cPlay = 0; // current play

    /**
     * Time of the last touch event of any kind, used to drop events that follow closely on the one
     * before.
     */
    private long lastTouch = 0L;

    public MyVideoImg4(MainActivity ma, MyWeb mw) {

        this.ma = ma;
        this.mw = mw;

        vp = ma.findViewById(R.id.video_parent);
        vv = this.ma.findViewById(R.id.video_vid);
        vi = this.ma.findViewById(R.id.video_img);
        vt = this.ma.findViewById(R.id.video_txt);
        mtp = new MyTextPlayer(this.ma, vt);

        vp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The activity sees every event, including those the 500 ms filter drops below.
                ma.check4Taps(event);
                long now = System.currentTimeMillis();
                long delta = now-lastTouch;
                lastTouch = now;
                // lastTouch is updated on every event, so the down, move and up events of one
                // gesture usually arrive within 500 ms of each other and only the first reaches
                // the page.
                if(delta < 500) return true;
                mw.evaluateJavascript("AndroidWeb.videoTouch()");
                return true; // returns true so that touch events will remain inside the object
            }
        });

        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                w("onCompletion:");
                completeVideoImg();
            }
        });

        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                w("ERROR: ");
                // An error counts as the end of the file, so playback moves on to the next slot.
                // Returning true keeps VideoView from showing its error dialog and from also
                // calling onCompletion.
                completeVideoImg();

                return true; // ERROR HANDLED
            }
        });

    }

    //
    // method
    //

    public void loadVideo(String urls, boolean autoplay, boolean repeat) {
        w("loadVideo: urls: " + urls + ": " + autoplay + " " + repeat);

        try {
            this.urls = urls; // whole string
            this.autoplay = autoplay;
            this.repeat = repeat;

            // Java's split drops trailing empty entries, so "a,b," yields two URLs.
            aurls = urls.split(",");
            afiles = new File[aurls.length];
            cLoad = 0;

            // The callbacks below keep this array's identity, so a download started by an earlier
            // load is ignored once loadVideo or empty has put a new array in afiles.
            final File[] files = afiles; // this load's list; a later load or empty replaces it
            for (int i = 0; i < aurls.length; i++)
            {
                final String furl = aurls[i];
                final int index = i;
                File f = MyDownload.getLocalFile(ma, furl);

                w("File: " + f.getName() + ": " + f.length());

                // A local copy counts as ready only if it holds more than 1000 bytes; otherwise it
                // is downloaded again.
                if (f.exists() && f.length() > 1000) {
                    loadNextFile(index, f);
                } else {
                    ma.toast("Downloading ..");
                    MyDownload.downloadFile(ma, furl, new MyDownload.Event() {

                        @Override
                        public void onOK(File f)
                        {
                            w("onOK: " + f.getPath());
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

    public void playVideo(boolean repeat) {

        this.repeat = repeat;

        // Playback needs every slot filled. With three URLs and two loaded, cLoad is 2, so this
        // shows a toast and returns, but the new repeat value is still kept.
        if (cLoad != aurls.length || afiles.length == 0) {
            ma.toast("Video not loaded");
            return;
        }

        // cPlay is reset here, off the UI thread, so the posted run always starts from the first
        // slot.
        cPlay = 0;
        ma.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                vp.setVisibility(View.VISIBLE);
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

    public void empty() // full stop before calling
    {
        // stop runs directly, not posted, so the caller must already be on the UI thread. The new
        // empty array then makes pending download callbacks return early, and the zeroed counters
        // make playVideo refuse until the next load.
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

    public void destroy() {

        if(vv != null) {
            empty(); // also cancels the image timer, which would play into the gone screen
            vv = null;
        }
    }

    public void setVideoBackground(int color) {
        vv.setBackgroundColor(color);
    }

    // support

    private void completeVideoImg() {
        // cPlay was already advanced by playNextFile, so with three files it reads 3 after the
        // third has started, and its end takes the loop-or-finish branch.
        w("completeVideoImg: " + cPlay + "/" + afiles.length);
        if (cPlay >= afiles.length) {
            w("completeVideoImg: repeat: " + repeat);
            if (repeat) { // loop
                // Looping goes back through playVideo, which checks the load again and posts a
                // restart from slot 0.
                playVideo(true);
            } else { // do not loop
                // notify js
                mw.evaluateJavascript("AndroidWeb.videoComplete()");
            }
        } else { // go to next file
            playNextFile();
        }
    }

    /**
     * Handler of the pending image timer, kept so that a later image or stop can cancel it.
     */
    private Handler handlerImg;
    private Runnable runnableImg = new Runnable() {
        @Override
        public void run() {
            w("runnableImg:");
            completeVideoImg();
        }
    };

    private void loadNextFile(int index, File f)
    {
        w("loadNextFile: " + f.getPath());
        // cLoad counts completions, not positions. If three downloads finish in the order 2, 0, 1,
        // the third call still fills slot 1 and triggers videosLoaded.
        cLoad++;
        try
        {
            w("loadNextFile: " + cLoad + " " + afiles.length);
            // Each file fills the slot of its URL, whatever order the downloads finish in.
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

    private void preloadFile(File f) {
        // set the file on the matching view without playing it
        MediaSpec spec = MediaSpec.make(f.getPath());

        if (spec.isVideo()) {
            w("preloadFile: video: " + f.getPath());
            vv.setVideoURI(Uri.fromFile(f));
        }
        if (spec.isImage()) {
            w("preloadFile: image: " + f.getPath());
            vi.setImageURI(Uri.fromFile(f));
        }
    }

    private void playNextFile() {
        // The post-increment reads the current slot, then leaves cPlay equal to the number of
        // files started.
        File f = afiles[cPlay++];
        w("playNextFile: " + cPlay + "/" + afiles.length);
        w("playNextFile: " + f.getPath() + " " + f.length());

        // The media type and display time come from the "#" fragment of the file path (see
        // MediaSpec.make).
        MediaSpec spec = MediaSpec.make(f.getPath());

        if (spec.isVideo()) {
            w("playNextFile: try to play");
            vv.setVideoURI(Uri.fromFile(f));
            vv.start();
            // The image view lies over the video, so it is hidden once a video starts.
            vi.setVisibility(View.GONE); // hide image
        } // video

        if (spec.isImage()) { // photo

            vi.setImageURI(Uri.fromFile(f));
            vi.setVisibility(View.VISIBLE);

            // set handler to switch files
            long delay = spec.length * T.SEC; // seconds to mills
            w("playNextFile: img: " + delay);
            // The earlier timer is cancelled first, so at most one image timer is pending and two
            // images never advance the list twice.
            MyHandler.cancel(handlerImg);
            handlerImg = MyHandler.delay(delay, runnableImg);
        } // image

    }

    private void stop() {

        w("stop: ");

        // stop and clear video
        vv.stopPlayback();
        vv.setVideoURI(null);

        // hide all video parent
        vp.setVisibility(View.GONE);

        // handler
        MyHandler.cancel(handlerImg);

        mtp.stop();
    }

    protected void w(String s) {
        Alog.w(getClass().getSimpleName(), s);
    }

    //
    // support class
    //

    private static class MediaSpec {

        String file;
        String type;
        int length;

        /**
         * Example: "d60/a.jpg#T:I_L:15" gives file "d60/a.jpg", type "I" and length 15. Pairs are
         * split on "_", then on ":", and any pair without exactly one colon, or with another key,
         * is skipped.
         */
        public static MediaSpec make(String furl) {

            MediaSpec spec = new MediaSpec();

            // parse url
            // d60/a.jpg#T:I_L:15
            // d1/a.mp3#L:17  (no type counts as video)
            String[] pathAndFragment = furl.split("#");
            spec.file = pathAndFragment[0];

            // parse rest
            if (pathAndFragment.length > 1) {
                String[] pairs = pathAndFragment[1].split("_");
                for (String pair : pairs) {
                    String[] keyValue = pair.split(":");
                    if (keyValue.length == 2) {
                        if (T.eq(keyValue[0], "T")) { // type
                            spec.type = keyValue[1];
                        }
                        if (T.eq(keyValue[0], "L")) { // length
                            spec.length = T.parseInt(keyValue[1]);
                        }
                    }
                }
            }

            return spec;
        }

        @Override
        public String toString() {
            return file + " " + type + " " + length;
        }

        public boolean isImage() {
            return T.eq(type, "I");
        }

        public boolean isVideo() {
            // A path with no T tag has a null type, so a plain path is treated as video and has
            // length 0.
            return T.eq(type, "V") || type == null;
        }
    }

}
