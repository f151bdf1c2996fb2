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
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Full-screen kiosk screen, unlocked by a password dialog.
 */
public class KioskActivity extends MyActivity {
    private boolean disableRecentApps2 = true;
    private static long lastSplitScreenHandled = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        KioskTools.showWhenLocked(this);
        super.onCreate(savedInstanceState);
        setOrientation();
        KioskTools.keepScreenOn(this, true);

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

        // Reset on every start. Recent apps stay blocked unless one particular package is
        // installed.
        disableRecentApps2 = true;
        if (device.isAppInstalled("com.sennco.senncodpc")) {
            disableRecentApps2 = false;
        }
        KioskTools.dismissKeyguard(this);

        // Set before setAlarmWake, so the wake alarm is armed with kiosk mode on.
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
            if (inMultiWindow && KioskApplication.enableKiosk) {
                exitSplitScreen();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        w("onUserLeaveHint: disableRecentApps2:" + disableRecentApps2);
        if (disableRecentApps2) {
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
        // Losing focus usually means a system dialog or panel is on top, so it is closed.
        if (!hasFocus) {
            KioskTools.closeSystemDialogs(this);
        }
        if (hasFocus) {
            goFullScreen();
        }
    }

    /**
     * The timestamp is static, so the new instance launched below sees it too. Calls within 3000
     * ms of the last one are ignored, which keeps the relaunched activity from looping.
     */
    private void exitSplitScreen() {
        long now = System.currentTimeMillis();
        if (now - lastSplitScreenHandled < 3000) {
            w("exitSplitScreen: debounced");
            return;
        }
        lastSplitScreenHandled = now;
        w("exitSplitScreen: launching fresh full-screen task, then closing this one");


        MyApplication.setInMultiWindow(false);

        Intent intent = new Intent(getApplicationContext(), getClass());
        // MULTIPLE_TASK forces a new full-screen task instead of reusing the split one. NEW_TASK
        // is required when starting from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        getApplicationContext().startActivity(intent);

        // Removes the split-screen task once its replacement has been launched.
        finishAndRemoveTask();
    }

    /**
     * Returning true consumes every key, including the keys used to unlock.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        w("onKeyDown: " + keyCode);
        if (MyTaps.unlockWithKey(keyCode)) {
            askPassword();
        }
        return true;
    }

    protected void askPassword() {
        setScreenBrightness(pref.getParamScrBright());
        // The dialog is posted to the UI thread, whatever thread the timer runs on. The 300 ms
        // delay lets the brightness change apply first.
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


    /**
     * Lock task is stopped and navigation allowed before leaving. Otherwise onUserLeaveHint would
     * disable recent apps while settings is being opened.
     */
    protected void gotoSettings() {
        w("gotoSettings ---------------------------------------------------------------------------------------------------------");
        w("----------------------------------------------------------------------------------------------------------------------");
        lockTaskKioskStop();
        allowNavigation();
        startActivity(SettingsActivity.class);
    }

    /**
     * Raw pixel coordinates are divided by density to get dp. For example, at density 2.0 a tap at
     * (180, 150) px gives (90, 75) dp. Only a release inside the top-left 100×100 dp area counts
     * toward unlocking.
     */
    public void check4Taps(MotionEvent ev) {
        float x = ev.getRawX() / getResources().getDisplayMetrics().density;
        float y = ev.getRawY() / getResources().getDisplayMetrics().density;
        w("webView.onTouch: " + x + " " + y + " " + ev.getAction());
        if (ev.getAction() == MotionEvent.ACTION_UP) {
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
        ComponentName ref_name = new ComponentName(this, DeviceAdminBR.class);

        // Only the device owner may allow-list packages, so lock task starts only in that case.
        if (dpm.isDeviceOwnerApp(getPackageName())) {
            w("lockTaskKiosk: isDeviceOwnerApp:");
            dpm.setLockTaskPackages(ref_name, new String[]{getPackageName()});
            startLockTask();
        }
    }

    public void lockTaskKioskStop() {
        w("lockTaskKioskStop: ");
        stopLockTask();
    }

    public void allowNavigation() {
        disableRecentApps2 = false;
        w("allowNavigation: disableRecentApps2:" + disableRecentApps2);
    }

    /**
     * The values are ActivityInfo orientations: 6 sensor landscape, 0 landscape, 8 reverse
     * landscape, 7 sensor portrait, 1 portrait, 9 reverse portrait. If several flags are set, the
     * last matching call wins.
     */
    private void setOrientation() {
        if (device.isTablet()) {
            if (pref.isParamOrtLS()) setRequestedOrientation(6);
            if (pref.isParamOrtLF()) setRequestedOrientation(0);
            if (pref.isParamOrtLR()) setRequestedOrientation(8);
            if (pref.isParamOrtPS()) setRequestedOrientation(7);
            if (pref.isParamOrtPF()) setRequestedOrientation(1);
            if (pref.isParamOrtPR()) setRequestedOrientation(9);
        } else {
            if (pref.isParamOrLS()) setRequestedOrientation(6);
            if (pref.isParamOrLF()) setRequestedOrientation(0);
            if (pref.isParamOrLR()) setRequestedOrientation(8);
            if (pref.isParamOrPS()) setRequestedOrientation(7);
            if (pref.isParamOrPF()) setRequestedOrientation(1);
            if (pref.isParamOrPR()) setRequestedOrientation(9);
        }
    }
}
