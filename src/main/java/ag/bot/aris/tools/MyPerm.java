package ag.bot.aris.tools;

import ag.bot.aris.G;
import ag.bot.aris.devo.DeviceAdminBR;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The permissions the kiosk needs, asked for from an activity, and the switches for this app as
 * home launcher and device admin.
 */
public class MyPerm {
    private final Activity a;
    private final DevicePolicyManager dpm;
    private final ComponentName admin;
    /** What this instance has asked for already: each is asked once, so a refusal does not loop. */
    private final Set<String> asked = new HashSet<>();

    public MyPerm(Activity a) {
        this.a = a;
        dpm = (DevicePolicyManager) a.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(a, DeviceAdminBR.class);
    }

    /** The manifest's permissions that the running Android grants at run time. */
    private static List<String> runtimePermissions() {
        List<String> l = new ArrayList<>();
        Collections.addAll(l, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        // Storage permissions are refused from Android 13 on (write from 11), so they are asked only before.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) l.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) l.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Collections.addAll(l, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) l.add(Manifest.permission.POST_NOTIFICATIONS);
        return l;
    }

    /**
     * Asks for the first missing group: the runtime permissions (request code 1), write settings,
     * usage access, then device admin where G.allowDeviceAdmin(). Returns true only when all are
     * granted (always when G.DISABLE_ARIS_KIOSK_AND_PERMISSIONS). Call again on resume.
     */
    public boolean askAllPermissions() {
        if (G.DISABLE_ARIS_KIOSK_AND_PERMISSIONS || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        List<String> missing = new ArrayList<>();
        for (String p : runtimePermissions()) {
            if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        w("askAllPermissions: missing " + missing);
        if (!missing.isEmpty()) {
            if (asked.add("runtime")) a.requestPermissions(missing.toArray(new String[0]), 1);
            return false;
        }
        Uri pkg = Uri.parse("package:" + a.getPackageName());
        if (!Settings.System.canWrite(a)) {
            if (asked.add("write")) start(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, pkg));
            return false;
        }
        if (!MyStats2.usageAccessEnabled(a)) {
            if (asked.add("usage")) start(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            return false;
        }
        if (G.allowDeviceAdmin() && !dpm.isAdminActive(admin)) {
            if (asked.add("admin")) start(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
            return false;
        }
        return true;
    }

    private void start(Intent i) {
        try {
            a.startActivity(i);
        } catch (Exception e) {
            w("start: " + i + " " + e.getMessage());
        }
    }

    /** Enables the manifest's HOME alias, so Android offers this app as home launcher. */
    public void enableHomeLauncher() {
        setHome(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public void disableHomeLauncher() {
        setHome(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private void setHome(int state) {
        w("setHome: " + state);
        a.getPackageManager().setComponentEnabledSetting(new ComponentName(a.getPackageName(),
                "ag.bot.aris.activity.MainActivityHome"), state, PackageManager.DONT_KILL_APP);
    }

    /** Removes this app as device owner and as device admin, so it can be uninstalled. */
    @SuppressWarnings("deprecation")
    public void disableDeviceAdmin() {
        try {
            if (dpm.isDeviceOwnerApp(a.getPackageName())) dpm.clearDeviceOwnerApp(a.getPackageName());
            if (dpm.isAdminActive(admin)) dpm.removeActiveAdmin(admin);
        } catch (Exception e) {
            w("disableDeviceAdmin: " + e.getMessage());
        }
    }

    private static void w(String s) {
        Alog.w("MyPerm", s);
    }
}
