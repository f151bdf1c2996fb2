package ag.bot.aris.tools;

import ag.bot.aris.activity.MainActivity;

import android.animation.TimeInterpolator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.animation.PathInterpolatorCompat;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds one TextView per entry of a JSON "list" inside the container and plays timed slide or
 * fade animations on them; per-view timing is kept in a Slide object stored as the view's tag.
 */
public class MyTextPlayer {

    private MainActivity activity;

    // RelativeLayout to add the TextViews to
    private RelativeLayout container;

    // Constructor
    public MyTextPlayer(MainActivity activity, RelativeLayout container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * Parses on the calling thread but rebuilds the views on the UI thread, so the old views are
     * removed before the new ones are added. Empty input returns early and leaves the current
     * views in place; malformed JSON is only printed.
     */
    public void load(String json) {
        log("load: '" + json + "'");
        if(T.empty(json)) {
            return;
        }
        try {
            JSONObject item = new JSONObject(json);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // First we clean the old text placed in the RelativeLayout, its timers cancelled
                    stop();
                    container.removeAllViews();
                    // Assign all the data to the layout (create the views inside)
                    setAll(item);
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Restarts every TextView child, so calling it twice cancels the earlier timers instead of
     * stacking a second set.
     */
    public void start() {
        log("start: " + container.getChildCount());
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof TextView) {
                playText((TextView) v);
            }
        }
    }

    /**
     * Cancels only the pending in/out timers; an animation already running is left to finish.
     */
    public void stop() {
        log("stop: " + container.getChildCount());
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof TextView) {
                stopText((TextView) v);
            }
        }
    }


    /**
     * Timers are cancelled before the views are dropped, so no timer fires afterwards on a
     * detached view.
     */
    public void empty() {
        stop();
        container.removeAllViews();
    }

    // Creates the TextViews from the "list" items of the JSONObject data.
    private void setAll(JSONObject item) {
        // A missing "default" becomes an empty object, so each lookup falls back to its hard-coded
        // value. A non-object entry in "list" gives null and setText throws; the catch stops the
        // loop there, and later entries are not added.
        try {
            // Get the "default" item object, which contains the default values
            JSONObject objDefault = item.optJSONObject("default");
            // If there are no default values, create an empty JSONObject to avoid errors
            if (objDefault == null)
                objDefault = new JSONObject();
            // Get the "list" array with the text items
            JSONArray list = item.optJSONArray("list");
            // If the list is null, we assume there are no items
            if (list != null) {
                // We will go one by one in the array adding the items
                for (int i = 0; i < list.length(); i++) {
                    // Get the item "i" in the array as a JSONObject
                    JSONObject entry = list.optJSONObject(i);
                    // Add the item "i" to the RelativeLayout
                    setText(entry, objDefault);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each property is read from the item first, then from the defaults, then from a built-in
     * value; "textShadow", "clickId", "slideIn", "slideOut" and "slideDir" come from the item
     * alone.
     */
    private void setText(JSONObject item, JSONObject defaults) {
        log("setText: " + defaults);
        log("setText: " + item);

        TextView tv = new TextView(activity);

        // Getion the "clickId" parameter
        String clickId = item.optString("clickId", "");

        // Trace the clickId value
        log("clickId: " + clickId);

        // Check if this clickId is a valid value
        if (!T.empty(clickId)) {
            // The clickId is valid! we associate the click event to this TextView
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    log("TextView.onTouch: ");
                    // All touch actions are consumed so that only the release reaches the page,
                    // once per tap.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    // Just sending event to JS when TextView touched (release mode); the id is passed as a quoted JS string
                    activity.evaluateJavascript("AndroidWeb.textTouch(" + JSONObject.quote(clickId) + ")");
                    return true;
                }
            });
        }


        // The "text" parameter can be assigned on the item or on the default
        tv.setText(item.optString("text", defaults.optString("text", "")));

        // The "color" parameter can be assigned on the item or on the default
        tv.setTextColor(T.parseColor(item.optString("color", defaults.optString("color", "#000000"))));

        // The "textShadow" parameter just works if is on the item
        String textShadow = item.optString("textShadow", null);
        if (textShadow != null) {
            // Expected form is "color x y radius". Fewer than four parts, or any part that fails
            // to parse, is caught and the view gets no shadow.
            try {
                // Split the parameter
                String[] shadow = textShadow.trim().split("\\s+");
                // Extract the different values
                int shadowColor = Color.parseColor(shadow[0]);
                float shadowX = Float.parseFloat(shadow[1]);
                float shadowY = Float.parseFloat(shadow[2]);
                float shadowRadius = Float.parseFloat(shadow[3]);
                // Applying the shadow
                tv.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // We will get the default font if we don't assign a specific one
        Typeface tp = Typeface.SANS_SERIF;
        // Font names are relative to assets/fonts/. A file that cannot be loaded keeps the
        // SANS_SERIF fallback.
        String font = item.optString("font", defaults.optString("font", null));


        if (font != null) {
            try {
                // Creating the font
                tp = Typeface.createFromAsset(activity.getAssets(), "fonts/" + font);
            } catch (Exception e) {
                log("Could not load font: " + font);
            }
        }

        // Applying the "style" of the font setting
        tv.setTypeface(tp, item.optInt("style", defaults.optInt("style", Typeface.NORMAL)));

        // This is the alignment "style".
        String align = item.optString("align", defaults.optString("align", "center"));

        // It will assign the matching gravity for the align value
        if (T.eq(align, "center")) {
            // Any value other than these three leaves the TextView's own default gravity.
            tv.setGravity(Gravity.CENTER);
        }
        if (T.eq(align, "left")) {
            tv.setGravity(Gravity.LEFT);
        }
        if (T.eq(align, "right")) {
            tv.setGravity(Gravity.RIGHT);
        }

        // This is the offset of the enter and out slide move
        double slideOffset = item.optDouble("slideOffset", defaults.optDouble("slideOffset", 0));

        // This is the duration of the slide movement
        long slideDur = item.optLong("slideDuration", defaults.optLong("slideDuration", T.SEC));

        // We will add the slide information as an object assigned to the TextView
        tv.setTag(new Slide(item.optLong("slideIn"), item.optLong("slideOut"), slideDur, item.optInt("slideDir"), slideOffset, item, defaults));

        // applyLayout runs again in playText, so size, padding and margin are recomputed every
        // time the text is played.
        applyLayout(tv, item, defaults);

        // Add the TextView to the RelativeLayout
        container.addView(tv);

    }

    // Apply Layout
    private void applyLayout(TextView tv, JSONObject item, JSONObject defaults) {

        // Extract the image information from the JSONObject (imgBase64 is only read from the item)
        String imgBase64 = item.optString("imgBase64", "");

        // Extract the image size information from the JSONObject (imgSize is only read from the item)
        int img_size = item.optInt("imgSize", 0);

        // We will convert the image size to pixels
        int img_px = activity.pxWidth(img_size);
        // Both a non-empty image and a positive pixel size are needed; imgSize 0 skips the image,
        // and any "text" is then kept.
        log("applyLayout: imgSize:" + img_size + " " + img_px);

        // If the image px value is valid, we convert the Base64 to Bitmap
        if (!T.empty(imgBase64) && img_px > 0) {

            // Get the base64 image as bitmap
            Bitmap bitmap = getScaledBitmapFromBase64(imgBase64, img_px);

            // If decoding failed the bitmap is null here, and the exception is not caught inside
            // this method.
            ImageSpan imageSpan = new ImageSpan(activity, bitmap);

            // The one space is replaced by the image, so the image takes the place of the text set
            // earlier.
            SpannableString spannableString = new SpannableString(" ");
            spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            tv.setText(spannableString);

        }

        // The text size can be assigned on the item or on the default
        double textSize = item.optDouble("size", defaults.optDouble("size", 3));
        // Apply the value as pixels.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.pxWidth(textSize));

        // The padding can be assigned on the item or on the default
        double padding = item.optDouble("padding", defaults.optDouble("padding", 0));
        // Apply the padding
        int paddingPx = this.activity.pxWidth(padding);
        // Only left and right padding is set; top and bottom are cleared to 0.
        tv.setPadding(paddingPx, 0, paddingPx, 0);

        // This will return the top position as pixels
        double top = item.optDouble("top", defaults.optDouble("top", 0));
        // The offset from the top comes from the height scale, while size and padding come from
        // the width scale.
        int top_px = activity.pxHeight(top);
        log("applyLayout: top:" + top + " " + top_px);

        // We will go to check what is the layout param used to replace it accourdingly
        ViewGroup.LayoutParams params = tv.getLayoutParams();

        // First we need to know if the layout type is margin
        if (params instanceof ViewGroup.MarginLayoutParams) {
            // First we cast the layout param to MarginLayoutParams
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
            // Then we assign the new margins
            mlp.setMargins(0, top_px, 0, 0);
            // Finally, we assign the new params to the TextView as tye same type of param
            tv.setLayoutParams(mlp);
        } else {
            // Before the view is added it has no params, so this branch runs first. Later runs
            // reuse the existing margin params and only change the top margin.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.setMargins(0, top_px, 0, 0);
                tv.setLayoutParams(rlp);
            } else {
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                flp.setMargins(0, top_px, 0, 0);
                tv.setLayoutParams(flp);
            }

        }
    }


    // Start the text on windows
    private void playText(final TextView tv) {
        // Pending timers are cleared first so a replay does not leave older callbacks firing.
        stopText(tv);

        // Getting the tag/data
        Object tag = tv.getTag();

        // Every TextView made by setText has a Slide tag. Any other tag would make the cast throw.
        if (tag != null) {
            final Slide s = (Slide) tag;

            applyLayout(tv, s.item, s.defaults);

            // Going to use X values for the slide
            if (s.dir == 0 || s.dir == 1) {
                // Built with -100/0/100 on the width scale so the text starts and ends fully off
                // screen. Direction 0 enters from the left and leaves to the right; direction 1 is
                // the reverse.
                int tx_m = activity.pxWidth(-100.0);
                int tx_0 = activity.pxWidth(0.0);
                int tx_p = activity.pxWidth(100.0);

                int tx_ini = 0;
                int tx_end = 0;

                if (s.dir == 0) {
                    tx_ini = tx_m;
                    tx_end = tx_p;
                } else if (s.dir == 1) {
                    tx_ini = tx_p;
                    tx_end = tx_m;
                }

                // Giving the x value
                tv.setTranslationX(tx_ini);
                log("playText: tx:" + tv.getTranslationX());

                final int txEnd = tx_end;

                // Timeout
                s.inTimer = activity.timerTimeoutUI(s.slideInTime, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().translationX(tx_0).setDuration(s.dur).start();
                        log("playText: trans:" + tv.getTranslationX());
                    }
                });
                s.outTimer = activity.timerTimeoutUI(s.slideOutTime, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().translationX(txEnd).setDuration(s.dur).start();
                        log("playText: trans:" + tv.getTranslationX());
                    }
                });
            }
            // Vertical version of the above: direction 2 enters from the top and leaves at the
            // bottom, direction 3 the reverse.
            if (s.dir == 2 || s.dir == 3) {
                // Get top, center and bottom
                int ty_t = activity.pxHeight(-100.0);
                int ty_0 = activity.pxHeight(0.0);
                int ty_b = activity.pxHeight(100.0);

                // Direction
                int ty_ini = 0;
                int ty_end = 0;

                if (s.dir == 2) {
                    ty_ini = ty_t;
                    ty_end = ty_b;
                } else if (s.dir == 3) {
                    ty_ini = ty_b;
                    ty_end = ty_t;
                }

                // Setting initial value
                tv.setTranslationY(ty_ini);
                log("playText: ty:" + tv.getTranslationY());

                final int tyEnd = ty_end;

                // Timeout
                s.inTimer = activity.timerTimeoutUI(s.slideInTime, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().translationY(ty_0).setDuration(s.dur).start();
                        log("playText: trans:" + tv.getTranslationY());
                    }
                });
                s.outTimer = activity.timerTimeoutUI(s.slideOutTime, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().translationY(tyEnd).setDuration(s.dur).start();
                        log("playText: trans:" + tv.getTranslationY());
                    }
                });
            }

            // Slide with alpha
            if (s.dir == 10) {
                tv.setAlpha(0);
                log("playText: alpha:" + tv.getAlpha());

                s.inTimer = activity.timerTimeoutUI(s.slideInTime, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().alpha(1).setDuration(s.dur).start();
                        log("playText: alpha:" + tv.getAlpha());
                    }
                });
                s.outTimer = activity.timerTimeoutUI(s.slideOutTime, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().alpha(0).setDuration(s.dur).start();
                        log("playText: alpha:" + tv.getAlpha());
                    }
                });
            }

            // Fade Anim
            if (s.dir == 11) {
                // The curve with control points (0,0) and (0,1) starts fast and then eases into
                // the offset.
                TimeInterpolator interpolator = PathInterpolatorCompat.create(0, 0, 0, 1);

                tv.setAlpha(0);
                tv.setTranslationY(0);
                log("playText: alpha:" + tv.getAlpha());

                int offset = activity.pxHeight(s.offset);

                s.inTimer = activity.timerTimeoutUI(s.slideInTime, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().alpha(1).setDuration(s.dur).start();
                        // A second animate() call on the same view adds translation to the same
                        // animator, so the fade and the drift run together.
                        tv.animate().translationY(offset).setDuration(s.dur).setInterpolator(interpolator).start();
                        log("playText: alpha:" + tv.getAlpha() + " " + s.offset);
                    }
                });
                s.outTimer = activity.timerTimeoutUI(s.slideOutTime, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().alpha(0).setDuration(s.dur).start();
                        log("playText: alpha:" + tv.getAlpha());
                    }
                });

            }

            // Fade Linear
            if (s.dir == 12) {
                TimeInterpolator interpolator = new LinearInterpolator();  // Movimiento constante

                tv.setAlpha(0);
                tv.setTranslationY(0);
                log("playText: alpha:" + s.dir);

                int offset = activity.pxHeight(s.offset);

                s.inTimer = activity.timerTimeoutUI(s.slideInTime, new Runnable() {
                    @Override
                    public void run() {
                        // The drift lasts the whole time the text is shown. Example: in 1000 and
                        // out 5000 give a 4000 ms linear drift.
                        long duration = s.slideOutTime - s.slideInTime;
                        tv.animate().alpha(1).setDuration(s.dur).start();
                        tv.animate().translationY(offset).setDuration(duration).setInterpolator(interpolator).start();
                        log("playText: alpha:" + tv.getAlpha() + " offset:" + s.offset);
                    }
                });
                // The fade-out starts early so it ends at slideOut. Example: out 5000 and dur 1000
                // start the fade at 4000.
                long out_extra = s.slideOutTime - s.dur;
                s.outTimer = activity.timerTimeoutUI(out_extra, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().alpha(0).setDuration(s.dur).start();
                        log("playText: alpha:" + tv.getAlpha());
                    }
                });

            }

            // Fade Linear (Horizontal)
            if (s.dir == 13) {
                TimeInterpolator interpolator = new LinearInterpolator();  // Movimiento constante

                tv.setAlpha(0);
                tv.setTranslationX(0);
                log("playText: alpha:" + s.dir);

                int offset = activity.pxWidth(s.offset);

                s.inTimer = activity.timerTimeoutUI(s.slideInTime, new Runnable() {
                    @Override
                    public void run() {
                        long duration = s.slideOutTime - s.slideInTime;
                        tv.animate().alpha(1).setDuration(s.dur).start();
                        tv.animate().translationX(offset).setDuration(duration).setInterpolator(interpolator).start();
                        log("playText: alpha:" + tv.getAlpha() + " offset:" + s.offset);
                    }
                });
                long out_extra = s.slideOutTime - s.dur;
                s.outTimer = activity.timerTimeoutUI(out_extra, new Runnable() {
                    @Override
                    public void run() {
                        tv.animate().alpha(0).setDuration(s.dur).start();
                        log("playText: alpha:" + tv.getAlpha());
                    }
                });

            }

        }
    }

    // Stop the Text on the screen
    private void stopText(TextView tv) {
        Object tag = tv.getTag();
        if (tag != null) {
            Slide s = (Slide) tag;
            if (s.inTimer != null) {
                s.inTimer.cancel();
            }
            if (s.outTimer != null) {
                s.outTimer.cancel();
            }

        }
    }

    /**
     * Only the part after the first comma is decoded, so a data-URI header is dropped. The size
     * 100x200 is fixed and customSizePx is ignored.
     */
    public void setBackgroundFromBase64(TextView textView, String base64String, int customSizePx) {
        try {

            if (base64String.contains(",")) {
                base64String = base64String.split(",")[1];
            }


            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            // Redimensionar la imagen a un tamaño específico
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 100, 200, true);

            Drawable drawable = new BitmapDrawable(textView.getResources(), scaledBitmap);
            textView.setBackground(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the aspect ratio and caps the longer side. Example: 400x200 with max 100 gives scale
     * 0.25 and 100x50. Returns null when decoding fails.
     */
    public Bitmap getScaledBitmapFromBase64(String base64String, int maxSize) {
        try {
            if (base64String.contains(",")) {
                base64String = base64String.split(",")[1]; // Removes header if present
            }

            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            Bitmap original = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            int width = original.getWidth();
            int height = original.getHeight();

            // If already smaller than max size, no need to scale
            if (Math.max(width, height) <= maxSize) {
                return original;
            }

            float scale = (float) maxSize / Math.max(width, height);
            int newWidth = Math.round(width * scale);
            int newHeight = Math.round(height * scale);

            return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    // Class definition to keep the slide data
    private class Slide {

        // Timer to trigger the star and the end of the slide (slidein/slideOut)
        public Timer inTimer;
        /**
         * Timers are replaced on every playText call; stopText cancels only the current pair.
         */
        public Timer outTimer;

        // Slide data
        public long slideInTime;
        /**
         * Times are milliseconds from the start call; keys that are missing read as 0, so they
         * fire at once.
         */
        public long slideOutTime;
        public int dir;
        public double offset;
        public  long dur;
        public  JSONObject item;
        public JSONObject defaults;

        public Slide(long slideInTime, long slideOutTime, long dur, int dir, double offset, JSONObject item, JSONObject defaults) {
            this.slideInTime = slideInTime;
            this.slideOutTime = slideOutTime;
            this.dur = dur;
            this.dir = dir;
            this.offset = offset;
            this.item = item;
            this.defaults = defaults;
        }


        public String toString() {
            return "Slide: " + dir +
                    " " + slideInTime +
                    " " + slideOutTime +
                    " " + dur +
                    " " + offset;
        }
    }


    private void log(String msg) {
        Alog.w(this.getClass().getSimpleName(), msg);
    }


}
