/*
 * Base Activity for the app's screens: each lifecycle callback logs a line tagged with this
 * instance's random number and reports alive, active and stopped flags to MyApplication under the
 * concrete subclass's class. onCreate must run before anything else, because it fills pref,
 * device, imm, dialog, perm and screenSize, which later callbacks and helpers read. The rest are
 * shared helpers for launching apps and links, setting brightness, going fullscreen, sizing by
 * screen percentage, Timer scheduling with an optional hop to the UI thread, and toasts that
 * replace the previous one.
 */
package ag.bot.aris.activity;

import ag.bot.aris.G;
import ag.bot.aris.MainApplication;
import ag.bot.aris.kiosk.MyApplication;
import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.MyDevice;
import ag.bot.aris.tools.MyDevice2;
import ag.bot.aris.tools.MyDialog;
import ag.bot.aris.tools.MyPerm;
import ag.bot.aris.tools.MyPref;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class MyActivity extends Activity {

    /**
     * A random number per instance, so log lines from a new instance of the same class can be told
     * apart from the one it replaces.
     */
    public double testInstance = Math.random();
    /**
     * device and pref are taken from MainApplication's static fields in onCreate, so every
     * activity shares the same objects.
     */
    public MyDevice2 device;
    public MyPref pref;
    /**
     * Refreshed in onCreate, onResume and onConfigurationChanged; pxWidth and pxHeight read it.
     */
    public Point screenSize;

    protected MyDialog dialog;
    protected MyPerm perm;

    private InputMethodManager imm;

    /**
     * Kept so each new toast can cancel the one still showing; only read and written inside
     * runOnUiThread, so it stays on the main thread.
     */
    private Toast currentToast;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        w("onCreate " + testInstance + " *************************************************************************************************************");

        // Measured first so a subclass can call pxWidth or pxHeight in its own onCreate right
        // after super.onCreate.
        getScreenSize();

        dialog = new MyDialog(this);
        perm = new MyPerm(this);
        // onStart reads pref, and it is safe there only because onCreate always runs before the
        // first onStart.
        pref = MainApplication.pref;
        device = MainApplication.device;
        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // Keyed by getClass(), so each subclass reports under its own class; onDestroy clears the
        // same flag.
        MyApplication.setActivityAlive(getClass(), true);

    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        w("onNewIntent " + testInstance + " *************************************************************************************************************");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the request and result codes; a subclass that starts activities for a result
        // overrides this to act on them.
        w("onActivityResult " + testInstance + ": " + requestCode + " " + resultCode + " *******************************************************************");
    }

    @Override protected void onStart() {
        super.onStart();
        w("onStart " + testInstance + " *************************************************************************************************************");
        // Cleared here and set again in onStop, so it is true exactly while the activity is not
        // visible.
        MyApplication.setActivityStopped(getClass(), false);
        // Brightness is applied again on every start while pref reports awake, so a value changed
        // elsewhere is overwritten with the stored parameter.
        if(pref.isAwake()) setScreenBrightness(pref.getParamScrBright());
    }

    @Override protected void onRestart() {
        super.onRestart();
        w("onRestart " + testInstance + " *************************************************************************************************************");
    }

    @Override protected void onResume() {
        super.onResume();
        w("onResume " + testInstance + " *************************************************************************************************************");
        // The display may have changed while paused, so the size is measured again.
        getScreenSize();
        // True only between onResume and onPause, a narrower window than the stopped flag.
        MyApplication.setActivityActive(getClass(), true);
    }

    @Override protected void onPause() {
        super.onPause();
        w("onPause " + testInstance + " *************************************************************************************************************");
        MyApplication.setActivityActive(getClass(), false);
    }

    @Override protected void onStop() {
        super.onStop();
        w("onStop " + testInstance + " *************************************************************************************************************");
        MyApplication.setActivityStopped(getClass(), true);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        w("onDestroy " + testInstance + " *************************************************************************************************************");
        MyApplication.setActivityAlive(getClass(), false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        w("onConfigurationChanged " + testInstance + " *************************************************************************************************************");
        getScreenSize();
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        w("onUserLeaveHint " + testInstance + " *************************************************************************************************************");
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        w("onWindowFocusChanged " + testInstance + ": " + hasFocus);
    }

    public void startActivity(Class activity) {
        w("startActivity: " + activity);
        startActivity(new Intent(this, activity));
    }

    protected void startActivityNew(Class activity) {
        w("startActivityNew: " + activity);
        Intent i = new Intent(this, activity);
        // NEW_TASK starts the target in its own task, unlike the plain startActivity(Class)
        // overload above.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    protected void hideKeyboard(View v) {
        w("hideKeyboard");
        // The view must be attached to a window, or its token is null.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    protected void showKeyboard() {
        w("showKeyboard");
        // toggleSoftInput toggles, so calling this while the keyboard is already showing can hide
        // it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void launchApp(String pkgName) {
        w("launchApp: " + pkgName);
        // Null when the package is not installed or has no launchable activity, which is the case
        // that opens the market page.
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
        w("launchIntent: " + intent);

        if (intent != null) startActivity(intent);
        else {
            w("App not found: " + pkgName + " - install it");
            // As in launchAppLink, a device with no handler for market links gets a toast instead
            // of a crash.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + pkgName + "&hl=de")));
            } catch (Exception ex) {
                Toast.makeText(this, "App not found!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void launchAppLink(String link) {
        w("launchAppLink: " + link);
        // NEW_TASK lets the link open in the handling app's own task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        w("launchIntent: " + intent);
        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "App not found!", Toast.LENGTH_SHORT).show();
        }
    }

    public void launchAppDownload(String pkg, String downloadLink) {
        w("launchAppDownload: " + pkg + " " + downloadLink);
        // Same lookup as launchApp, but a missing app is fetched from downloadLink through
        // MyDevice.downloadInstallApk instead of the market.
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
        if(intent!=null) startActivity(intent);
        else{
            w("App not found: " + pkg + " - download it: " + downloadLink);
            MyDevice.downloadInstallApk(this, downloadLink);
        }
    }

    public void launchBrowser(String link) {
        w("launchBrowser: " + link);
        // No exception is caught here, so a link with no handler reaches the caller as an
        // exception.
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link)));
    }

    public void setScreenBrightness(int percentage) {
        w("setScreenBrightness: " + percentage + " ----------------------------");
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Window brightness runs from 0 to 1, so 50 percent becomes 0.5; this affects only this
        // window and needs no permission.
        lp.screenBrightness = (float)percentage / 100f;
        getWindow().setAttributes(lp);
        try {
            // The system brightness is switched to manual first, so automatic mode cannot override
            // the value written below; writing system settings needs the write-settings
            // permission, and a failure is only logged.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            w("setScreenBrightness existing 1: " + Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
            int max = 255;
            if (G.isHuawei()) max = 160; // Huawei fix
            if (G.isXiaomi()) max = 2000; // Xiaomi fix
            // Multiplied before dividing so integer math keeps precision: 50 percent gives
            // 255*50/100 = 127, 80 on the 160 scale, and 1000 on the 2000 scale.
            int val = max * percentage / 100;
            w("setScreenBrightness 2: " + val);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, val);
            w("setScreenBrightness 3: " + Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        } catch (Exception e) {
            w("setScreenBrightness: Error");
            e.printStackTrace();
        }
    }


    public void goFullScreen() {
        w("goFullScreen");
        // From API 30 the insets controller is used; setDecorFitsSystemWindows(false) lets content
        // draw under the hidden bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            // When no controller is returned, the bars are left as they are.
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Older releases use the deprecated system UI visibility flags.
            legacyFullScreen();
        }
    }

    private void legacyFullScreen() {
        getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                // Keep the layout stable while the bars are hidden and shown
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                // Hide the status bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                // Don't show the nav bar
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                // Bars shown by a swipe hide again on their own
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void getScreenSize() {
        // A new Point is made each time, so a reference taken earlier keeps the old size instead
        // of changing underneath its holder.
        screenSize = new Point();
        // getRealSize includes the area under the system bars, matching the fullscreen layout; the
        // result is also stored as text such as "1080x1920".
        getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        G.infoScreenSize = screenSize.x + "x" + screenSize.y;
    }

    public int pxWidth(double percentage) {
        // Computed in double and then truncated: 25 percent of a width of 1080 gives 270.
        return (int)(percentage * screenSize.x / 100);
    }

    public int pxHeight(double percentage) {
        return (int)(percentage * screenSize.y / 100);
    }

    public Timer timerTimeout(long timeoutMills, TimerTask task) {
        // Each helper creates a new Timer with its own background thread, which runs until
        // timerCancel is called on it.
        Timer timer = new Timer();
        timer.schedule(task, timeoutMills);
        return timer;
    }

    public Timer timerInterval(long delay, long periodMills, TimerTask task) {
        Timer timer = new Timer();
        // At a fixed rate, runs that were delayed are followed by quick catch-up runs to keep the
        // overall rate.
        timer.scheduleAtFixedRate(task, delay, periodMills);
        return timer;
    }

    public Timer timerInterval(long periodMills, TimerTask task) {
        // The first run comes one period after scheduling, not at once.
        return timerInterval(periodMills, periodMills, task);
    }

    public Timer timerTimeoutUI(long timeoutMills, Runnable task) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override public void run() {
                // TimerTask runs on the Timer's thread, so the task is posted to the main thread
                // to be allowed to touch views.
                runOnUiThread(task);
            }
        }, timeoutMills);
        return timer;
    }

    public Timer timerIntervalUI(long delay, long periodMills, Runnable task) {
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                runOnUiThread(task);
            }
        }, delay, periodMills);
        return timer;
    }

    public Timer timerIntervalUI(long periodMills, Runnable task) {
        return timerIntervalUI(periodMills, periodMills, task);
    }

    public void timerCancel(Timer timer) {
        if (timer != null) {
            timer.cancel();
            // Accepts null, so a timer field that was never started can be passed; purge drops the
            // cancelled tasks from the queue.
            timer.purge();
        }
    }

    public void postDelayed(long timeoutMills, Runnable task) {
        // A Handler created without a Looper binds to the calling thread's looper, so this must be
        // called from a thread that has one, normally the UI thread.
        new Handler().postDelayed(task, timeoutMills);
    }

    /**
     * toast shows long, toasts shows short, and toastd shows long only in debug builds; all three
     * also log the text.
     */
    public void toast(String text) {
        runOnUiThread(() -> {
            // Cancelling the current toast first makes quick calls replace each other instead of
            // queueing.
            if(currentToast != null) currentToast.cancel();
            currentToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            currentToast.show();
            w(text);
        });
    }

    public void toasts(String text) {
        runOnUiThread(() -> {
            if(currentToast != null) currentToast.cancel();
            currentToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            currentToast.show();
            w(text);
        });
    }

    public void toastd(String text) {
        // Checked before posting, so no work is queued on the UI thread when the toast is not
        // shown.
        if(!G.isAppDebug) return;
        runOnUiThread(() -> {
            if(currentToast != null) currentToast.cancel();
            currentToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            currentToast.show();
            w(text);
        });
    }

    protected void w(String msg) {
        // The tag is the subclass's simple name, so log lines show which screen wrote them.
        Alog.w(getClass().getSimpleName(), msg);
    }

}
