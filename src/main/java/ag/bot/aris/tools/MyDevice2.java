package ag.bot.aris.tools;

import ag.bot.aris.devo.DeviceAdminBR;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.UserManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The device as the app sees it (one per app, MyApplication.device): info texts for Settings and
 * the ping, network state for the page, and the kiosk's device-wide actions.
 */
@SuppressWarnings("deprecation")
public class MyDevice2 {
    private final Context context;
    private final WifiManager wm;
    private final ConnectivityManager cm;
    private final TelephonyManager tm;
    private WifiManager.WifiLock wifiLock;

    /** The mobile network's override type (TelephonyDisplayInfo), 0 until the system reports one. */
    public int overrideNetworkType = 0;
    /** True while that network is 5G. */
    public boolean has5G = false;

    public MyDevice2(Context c) {
        context = c.getApplicationContext();
        wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && tm != null) {
            try {
                tm.listen(new PhoneStateListener() {
                    @Override
                    public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
                        overrideNetworkType = info.getOverrideNetworkType();
                        has5G = info.getNetworkType() == TelephonyManager.NETWORK_TYPE_NR
                                || overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                                || overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED;
                        w("onDisplayInfoChanged: " + overrideNetworkType + " 5G:" + has5G);
                    }
                }, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
            } catch (Exception e) {
                w("listen: " + e.getMessage());
            }
        }
    }

    // ------------------------------ info ------------------------------

    private Intent battery() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** e.g. "85%", "" when unknown. */
    public String getBatteryLevel() {
        Intent i = battery();
        int level = i == null ? -1 : i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i == null ? -1 : i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level < 0 || scale <= 0 ? "" : (level * 100 / scale) + "%";
    }

    /** e.g. "31.5°C", "" when unknown. */
    public String getBatteryTemperature() {
        Intent i = battery();
        int t = i == null ? Integer.MIN_VALUE : i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        return t == Integer.MIN_VALUE ? "" : String.format(Locale.US, "%.1f°C", t / 10f);
    }

    /** Size of the data storage in GB, e.g. "64". */
    public String getStorage() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return String.format(Locale.US, "%.0f", fs.getTotalBytes() / 1e9);
    }

    /** Size of the RAM in GB, e.g. "3.8". */
    public String getRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        return String.format(Locale.US, "%.1f", mi.totalMem / 1e9);
    }

    /** Wi-Fi signal level 0..4, "" when Wi-Fi is off. */
    public String getWifiLevel() {
        if (wm == null || !wm.isWifiEnabled()) return "";
        return String.valueOf(WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 5));
    }

    /** The connected network's name without quotes, "" when none or unknown. */
    public String getWifiSSID() {
        String s = wm == null || wm.getConnectionInfo() == null ? null : wm.getConnectionInfo().getSSID();
        return s == null || s.equals("<unknown ssid>") ? "" : s.replace("\"", "");
    }

    public boolean hasSIM() {
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isNetworkConnected() {
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public boolean isNetworkConnectedWIFI() {
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Smallest screen width of 600 dp or more. */
    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isScreenOn() {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public boolean isAppInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when this app answers the HOME intent by default. */
    public boolean isDefaultHomeApp() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null && ri.activityInfo != null && T.eq(ri.activityInfo.packageName, context.getPackageName());
    }

    /** Android's screen for choosing the default home launcher. */
    public void startDefaultHome() {
        context.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Path of the shared external storage, null when it is not mounted. */
    public String getExternalStorageDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // ------------------------------ network ------------------------------

    /** The first IPv4 address of an interface that is up and not loopback (Wi-Fi, Ethernet, mobile). */
    private InterfaceAddress ipv4() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (ia.getAddress() instanceof Inet4Address) return ia;
                }
            }
        } catch (Exception e) {
            w("ipv4: " + e.getMessage());
        }
        return null;
    }

    /** e.g. "192.168.1.20", "" when there is no network. */
    public String getIp() {
        InterfaceAddress ia = ipv4();
        return ia == null ? "" : ia.getAddress().getHostAddress();
    }

    /**
     * JSON text {"ip":"192.168.1.20","broadcast":"192.168.1.255"}; a value is "" without network or
     * broadcast address.
     */
    public String getIpAndBroadcast() {
        InterfaceAddress ia = ipv4();
        try {
            return new JSONObject().put("ip", ia == null ? "" : ia.getAddress().getHostAddress())
                    .put("broadcast", ia == null || ia.getBroadcast() == null ? "" : ia.getBroadcast().getHostAddress()).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** The Wi-Fi interface's MAC address, e.g. "AA:BB:CC:00:11:22", "" when it is not readable. */
    public static String getMacAddress() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Holds the Wi-Fi on at full performance while hold is true. */
    public void wifiLock(boolean hold) {
        if (wifiLock == null) wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "aris:wifi");
        if (hold && !wifiLock.isHeld()) wifiLock.acquire();
        if (!hold && wifiLock.isHeld()) wifiLock.release();
    }

    public void enableWifi() {
        if (wm != null && !wm.isWifiEnabled()) {
            w("enableWifi");
            wm.setWifiEnabled(true);
        }
    }

    /**
     * Joins the network of config "SSID;password" (no password: an open network), reusing a saved
     * one of that name. From Android 10 only a device owner may add networks.
     */
    public void configWifi(String config) {
        if (T.empty(config) || wm == null) return;
        int p = config.indexOf(';');
        String ssid = "\"" + (p < 0 ? config : config.substring(0, p)) + "\"";
        String pass = p < 0 ? "" : config.substring(p + 1);
        w("configWifi: " + ssid);
        try {
            int id = -1;
            if (wm.getConfiguredNetworks() != null) {
                for (WifiConfiguration c : wm.getConfiguredNetworks()) {
                    if (T.eq(c.SSID, ssid)) id = c.networkId;
                }
            }
            if (id == -1) {
                WifiConfiguration wc = new WifiConfiguration();
                wc.SSID = ssid;
                if (T.empty(pass)) wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                else wc.preSharedKey = "\"" + pass + "\"";
                id = wm.addNetwork(wc);
            }
            if (id != -1) wm.enableNetwork(id, true);
        } catch (Exception e) {
            w("configWifi: " + e.getMessage());
        }
    }

    // ------------------------------ device owner ------------------------------

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private ComponentName admin() {
        return new ComponentName(context, DeviceAdminBR.class);
    }

    /**
     * Turns airplane mode off: as device owner by forbidding it (the system then switches it off),
     * otherwise by writing the setting, which only a system app may do.
     */
    public void disableAirplaneMode() {
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0) return;
        w("disableAirplaneMode");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && dpm().isDeviceOwnerApp(context.getPackageName())) {
                dpm().addUserRestriction(admin(), UserManager.DISALLOW_AIRPLANE_MODE);
            } else {
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
            }
        } catch (Exception e) {
            w("disableAirplaneMode: " + e.getMessage());
        }
    }

    /** Reboots the device; only a device owner may. */
    public void reboot() {
        w("reboot");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) dpm().reboot(admin());
        } catch (Exception e) {
            w("reboot: " + e.getMessage());
        }
    }

    // ------------------------------ user data ------------------------------

    private void delete(ContentResolver cr, Uri uri) {
        try {
            w("delete: " + uri + " " + cr.delete(uri, null, null));
        } catch (Exception e) {
            w("delete: " + uri + " " + e.getMessage());
        }
    }

    public void deleteImages(ContentResolver cr) {
        delete(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public void deleteVideos(ContentResolver cr) {
        delete(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /** The shared Download folder: its MediaStore entries, and before Android 10 its files. */
    public void deleteFilesDownload(ContentResolver cr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            delete(cr, MediaStore.Downloads.EXTERNAL_CONTENT_URI);
            return;
        }
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files != null) for (File f : files) if (f.isFile()) f.delete();
    }

    public void deleteContacts(ContentResolver cr) {
        delete(cr, ContactsContract.RawContacts.CONTENT_URI);
    }

    public void deleteCalls(ContentResolver cr) {
        delete(cr, CallLog.Calls.CONTENT_URI);
    }

    public void removeWallpaper() {
        try {
            WallpaperManager.getInstance(context).clear();
        } catch (Throwable e) { // also the platform's linkage errors, so the caller's timer lives on
            w("removeWallpaper: " + e.getMessage());
        }
    }

    private static void w(String s) {
        Alog.w("MyDevice2", s);
    }
}
