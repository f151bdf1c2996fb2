/*
 * Runs the locked-down kiosk screen. It shows over the lock screen, keeps the screen on, goes full
 * screen, closes system dialogs when it loses focus, and relaunches itself in a fresh task when it
 * finds itself in split screen. A corner tap or key sequence, judged by MyTaps, opens a password
 * dialog. A correct password stops lock task, allows navigation and opens settings. onStart
 * re-arms recent-apps blocking, marks kiosk mode on, schedules the wake alarm and reapplies
 * orientation, so returning from settings restores the lock-down.
 */
package ag.bot.aris.kiosk;

import ag.bot.aris.Cust;
import ag.bot.aris.MainApplication;
import ag.bot.aris.activity.MyActivity;
import ag.bot.aris.activity.SettingsActivity;
import ag.bot.aris.devo.DeviceAdminBR;
import ag.bot.aris.tools.MyAudienceDetector;
import ag.bot.aris.tools.MyDialog;
import ag.bot.aris.tools.MyTaps;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class KioskActivity extends MyActivity {
    /**
     * Read by onUserLeaveHint. onStart resets it on every start, and allowNavigation clears it
     * before settings opens.
     */
    private boolean disableRecentApps = true;
    /**
     * Static so the 3000 ms debounce in exitSplitScreen spans both the old instance and the
     * relaunched one, which are separate objects.
     */
    private static long lastSplitScreenHandled = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KioskTools.showWhenLocked(this);
        super.onCreate(savedInstanceState);
        setOrientation();
        KioskTools.keepScreenOn(this, true);

        // Runs when the password dialog is confirmed. Only a password accepted by
        // Cust.checkPassword leads to settings; anything else shows a toast and the kiosk stays.
        dialog.makePass(new MyDialog.Event() {
            @Override
            public void onOK(String pass) {
                if (Cust.checkPassword(pass)) {
                    gotoSettings();
                } else {
                    KioskActivity.this.toast("Wrong password");
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the named package is installed, recent-apps blocking stays off for the whole visit.
        disableRecentApps = true;
        if (device.isAppInstalled("com.sennco.senncodpc")) {
            disableRecentApps = false;
        }
        KioskTools.dismissKeyguard(this);

        // SystemDialogBR checks this static flag before closing system dialogs.
        MainApplication.enableKiosk = true;
        MainApplication.instance.setAlarmWake();
        setOrientation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        goFullScreen();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean inMultiWindow = isInMultiWindowMode();
            w("onResume: isInMultiWindowMode=" + inMultiWindow);
            MyApplication.setInMultiWindow(inMultiWindow);
            // Catches split screen already present at resume, in addition to the change callback
            // below.
            if (inMultiWindow && KioskApplication.enableKiosk) {
                exitSplitScreen();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        w("onUserLeaveHint: disableRecentApps:" + disableRecentApps);
        // Skipped while navigation is allowed, so opening settings does not trigger the block.
        if (disableRecentApps) {
            KioskTools.disableRecentApps(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        w("onMultiWindowModeChanged: " + isInMultiWindowMode);
        MyApplication.setInMultiWindow(isInMultiWindowMode);
        if (isInMultiWindowMode && KioskApplication.enableKiosk) {
            w("onMultiWindowModeChanged: split-screen detected");
            exitSplitScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            recreate();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus closes system dialogs; regaining it reapplies full screen.
        if (!hasFocus) {
            KioskTools.closeSystemDialogs(this);
        }
        if (hasFocus) {
            goFullScreen();
        }
    }

    private void exitSplitScreen() {
        long now = System.currentTimeMillis();
        // Example: a call at 10000 ms after one handled at 8500 ms gives 1500, under 3000, and
        // returns. Repeated resume and mode-change callbacks therefore start at most one new task
        // every 3 seconds.
        if (now - lastSplitScreenHandled < 3000) {
            w("exitSplitScreen: debounced");
            return;
        }
        lastSplitScreenHandled = now;
        w("exitSplitScreen: launching fresh full-screen task, then closing this one");


        MyApplication.setInMultiWindow(false);

        // NEW_TASK with MULTIPLE_TASK makes the fresh instance open in its own task instead of
        // reusing this one. finishAndRemoveTask then closes this task together with its recents
        // entry.
        Intent intent = new Intent(getApplicationContext(), getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        getApplicationContext().startActivity(intent);

        finishAndRemoveTask();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        w("onKeyDown: " + keyCode);
        // Returning true consumes every key, so keys get no default handling; MyTaps decides from
        // each key code whether to open the password prompt.
        if (MyTaps.unlockWithKey(keyCode)) {
            askPassword();
        }
        return true;
    }

    protected void askPassword() {
        setScreenBrightness(pref.getParamScrBright());
        // Brightness is set to the configured level first, then the dialog shows after 300 ms.
        // runOnUiThread keeps the dialog call on the main thread, whatever thread the timer
        // callback runs on.
        timerTimeoutUI(300, new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.showPass();
                    }
                });
            }
        });
    }


    protected void gotoSettings() {
        w("gotoSettings ---------------------------------------------------------------------------------------------------------");
        w("----------------------------------------------------------------------------------------------------------------------");
        lockTaskKioskStop();
        // Runs before startActivity, so the flag is already false if onUserLeaveHint fires while
        // settings opens.
        allowNavigation();
        startActivity(SettingsActivity.class);
    }

    public void check4Taps(MotionEvent ev) {
        // Raw pixels are turned into density-independent units, so the corner has the same
        // physical size on any display; for example, rawX 150 px at density 2.0 gives 75.
        float x = ev.getRawX() / getResources().getDisplayMetrics().density;
        float y = ev.getRawY() / getResources().getDisplayMetrics().density;
        w("webView.onTouch: " + x + " " + y + " " + ev.getAction());
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Only a finger lifted inside the top-left 100 by 100 unit corner counts toward
            // unlocking.
            if (x < 100 && y < 100) {
                if (MyTaps.unlockWithTap()) {
                    askPassword();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request 1 rebuilds the activity whatever was granted. Request 9201 forwards the camera
        // result and treats an empty grantResults, as after an interrupted request, as denied.
        if (requestCode == 1) {
            recreate();
        }
        if (requestCode == 9201) {
            MyAudienceDetector.onCameraPermissionResult(
                    grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
    }

    public void lockTaskKiosk() {
        w("lockTaskKiosk: ");
        DevicePolicyManager dpm = (DevicePolicyManager)
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(this, DeviceAdminBR.class);

        // Without device-owner status this method does nothing beyond the log.
        if (dpm.isDeviceOwnerApp(getPackageName())) {
            w("lockTaskKiosk: isDeviceOwnerApp:");
            // Listing this package lets startLockTask enter full lock-task mode without asking the
            // user; the admin component passed is DeviceAdminBR.
            dpm.setLockTaskPackages(adminComponent, new String[]{getPackageName()});
            startLockTask();
        }
    }

    public void lockTaskKioskStop() {
        w("lockTaskKioskStop: ");
        stopLockTask();
    }

    public void allowNavigation() {
        disableRecentApps = false;
        w("allowNavigation: disableRecentApps:" + disableRecentApps);
    }

    /**
     * If several flags are set, the last matching call wins.
     */
    private void setOrientation() {
        // Tablets read one set of flags and other devices another. With no flag set, the
        // orientation is left unchanged. Called from both onCreate and onStart, so changes made in
        // settings apply when the kiosk returns.
        if (device.isTablet()) {
            if (pref.isParamOrtLS()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (pref.isParamOrtLF()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (pref.isParamOrtLR()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            if (pref.isParamOrtPS()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if (pref.isParamOrtPF()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (pref.isParamOrtPR()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            if (pref.isParamOrLS()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (pref.isParamOrLF()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (pref.isParamOrLR()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            if (pref.isParamOrPS()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if (pref.isParamOrPF()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (pref.isParamOrPR()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
    }
}
