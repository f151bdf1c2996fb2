/*
 * Polls usage-stats events every 500 ms to find the app most recently brought to the foreground,
 * and reports it to a registered Handler by category: settings-like, retail demo, price, browser
 * or camera packages. monitor(context, handler) must run first. It stores the UsageStatsManager
 * and the handler and starts the repeating loop, and the periodic monitor() returns early until
 * both are set. On each tick, findLastEvent fills the shared lastEvent, the is* predicates read
 * it, the matching callbacks fire, and lastEvent is cleared. When no resume event was found on
 * Android Q and later, aggregated last-visible times act as a fallback for a fixed list of
 * settings-like packages.
 */
package ag.bot.aris.tools;

import ag.bot.aris.kiosk.KioskApplication;
import ag.bot.aris.kiosk.MyApplication;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class MyStats2 {
    private static KioskApplication kioskApplication;
    /**
     * Shared manager that lastApps and usageAccessEnabled also reassign, so calling them replaces
     * the instance the polling loop uses.
     */
    private static UsageStatsManager usm;

    private static final String APP_SAMSUNG_ACCOUNT = "com.osp.app.signin";
    private static final String APP_SAMSUNG_KEYBOARD = "com.samsung.android.honeyboard";

    private static final String APP_SAMSUNG_EMAIL = "com.samsung.android.email.provider";
    private static final String APP_ANDROID_EMAIL = "com.android.email";
    private static final String APP_HW_ID = "com.huawei.hwid";
    private static final String APP_HW_APP = "com.huawei.appmarket";

    private static final String APP_SETTINGS = "com.android.settings";
    private static final String APP_KEYBOARD = "com.google.android.inputmethod";
    private static final String APP_GOOGLEPLAY = "com.android.vending";
    private static final String APP_GOOGLE_ACCOUNT = "com.google.android.gms";
    private static final String APP_GMAIL = "com.google.android.gm";
    private static final String APP_UNINSTALL = "com.google.android.packageinstaller";

    private static final String APP_SAMSUNG_SF = "com.samsung.knox.securefolder";
    private static final String APP_SAMSUNG_STORE = "com.sec.android.app.samsungapps";

    private static final String APP_RM_HUAWEI = "com.huawei.retaildemo";
    private static final String APP_RM_SONY = "com.sonymobile.retaildemo";
    private static final String APP_RM_SAMSUNG = "com.samsung.rms";
    private static final String APP_RM_RIGHTBRAIN = "kr.co.rightbrain";

    private static final String APP_SAMSUNG_PRICE = "com.galaxy.price";
    private static final String APP_SAMSUNG_PRICE_2 = "com.galaxy.spec";
    private static final String APP_SAMSUNG_PRICE_TEST = "ro.rcsrds.digi24";

    private static final String APP_XI_SEC = "com.miui.securitycenter";
    private static final String APP_XI_FILES = "com.mi.android.globalFileexplorer";
    private static final String APP_FACEBOOK = "com.facebook";
    private static final String APP_TIKTOK = "com.zhiliaoapp";

    private static final String APP_BROWSER_ALL = "browser";
    private static final String APP_BROWSER_CHROME = "com.android.chrome";
    private static final String APP_CAMERA_ALL = "camera";

    /**
     * Holds the package of the newest resume event or last-visible hit. It is not cleared when
     * lastEvent is reset, so it keeps the last seen package between ticks.
     */
    public static String lastEventPackage;

    private static final String A_FILES = "files";
    private static final String A_FILES_HUAWEI = "hidisk";
    private static final String A_FILES_SONY = "documentsui";
    private static final String A_CLOCK = "clock";
    private static final String A_CLOCK_SONY = "organizer";

    /**
     * Callbacks run on the thread whose Looper the polling loop was posted to. onSettings receives
     * settings-like packages, retail demo packages and last-visible fallback hits alike.
     */
    public interface Handler {
        void onSettings(String packageName);

        void onSamsungPrice(String packageName);

        void onBrowser(String packageName);

        void onCamera(String packageName);
    }

    public static void monitor(KioskApplication context, Handler _handler) {
        // Looking up the manager by UsageStatsManager.class with getSystemService(Class) exists
        // from API 23, so on older releases usm stays unchanged and, if it was never set,
        // monitoring does not start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            usm = context.getSystemService(UsageStatsManager.class);
        }
        if (usm == null) return;

        kioskApplication = context;
        myPackage = context.getPackageName();

        handler = _handler;

        // The first check runs 500 ms after this call, not immediately.
        handlerInterval(500, new Runnable() {
            @Override
            public void run() {
                monitor();
            }
        });
    }

    /**
     * Throttle stamp for the last-visible query, plus the newest visible time already handled, so
     * that a settings visit found through a resume event or an earlier query is not reported again
     * by checkLastTimeVisible.
     */
    private static long lastVisibleCheck = 0, lastVisibleDetectedTime = 0;

    private static void monitor() {

        // The loop keeps running while kiosk mode is off; each tick simply does nothing.
        if (!KioskApplication.enableKiosk) return;
        if (handler == null) return;

        findLastEvent();

        long now = System.currentTimeMillis();

        // Fallback used only when no resume event lies in the query window, because
        // getLastTimeVisible needs Android Q. The query runs only if strictly more than 500 ms
        // have passed since the last one, so checks at exactly 1000 and 1500 ms would skip the
        // second.
        if (lastEvent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (now - lastVisibleCheck > 500) {
                lastVisibleCheck = now;
                checkLastTimeVisible(now);
            }
        }

        if (lastEvent != null) {

            long delay = 0;

            // Age of the event in milliseconds, used only in the log lines below.
            delay = now - lastEvent.getTimeStamp();

            log("monitor2");

            // The checks are independent, so one package can fire several callbacks; a name
            // containing both the browser and camera substrings triggers onBrowser and onCamera.
            if (isSettings()) {
                log("isSettings: " + delay);
                // Marks this moment so the last-visible fallback ignores visible times up to now
                // for the same visit.
                lastVisibleDetectedTime = now;

                handler.onSettings(lastEvent.getPackageName());
            }

            if (isRetail()) {
                log("isRetail: " + delay);
                handler.onSettings(lastEvent.getPackageName());
            }


            if (isSamsungPrice()) {
                log("isSamsungPrice: " + delay);
                handler.onSamsungPrice(lastEvent.getPackageName());
            }

            if (isBrowser()) {
                log("isBrowser: " + delay);
                handler.onBrowser(lastEvent.getPackageName());
            }

            if (isCamera()) {
                log("isCamera: " + delay);
                handler.onCamera(lastEvent.getPackageName());
            }

            // Cleared so the next tick starts fresh. Because the query windows of consecutive
            // ticks overlap, the same resume event can be picked again and reported on several
            // ticks while it stays inside the window.
            lastEvent = null;
        }
    }

    /**
     * Prefix checks catch a package and any name extending it. The contains checks match the
     * substring anywhere, so any package with files or clock in its name counts.
     */
    public static boolean isSettings() {
        if (lastEvent == null)
            return false;

        String appPackage = lastEvent.getPackageName();

        return appPackage.startsWith(APP_SETTINGS)
                || appPackage.startsWith(APP_UNINSTALL)
                || appPackage.startsWith(APP_GOOGLEPLAY)
                || appPackage.startsWith(APP_GMAIL)
                || appPackage.startsWith(APP_GOOGLE_ACCOUNT)
                || appPackage.startsWith(APP_KEYBOARD)
                || appPackage.startsWith(APP_ANDROID_EMAIL)
                || appPackage.startsWith(APP_SAMSUNG_ACCOUNT)
                || appPackage.startsWith(APP_SAMSUNG_STORE)
                || appPackage.startsWith(APP_SAMSUNG_EMAIL)
                || appPackage.startsWith(APP_SAMSUNG_SF)
                || appPackage.startsWith(APP_SAMSUNG_KEYBOARD)
                || appPackage.startsWith(APP_HW_ID)
                || appPackage.startsWith(APP_HW_APP)
                || appPackage.startsWith(APP_XI_SEC)
                || appPackage.startsWith(APP_XI_FILES)
                || appPackage.startsWith(APP_FACEBOOK)
                || appPackage.startsWith(APP_TIKTOK)
                || appPackage.contains(A_FILES)
                || appPackage.contains(A_FILES_HUAWEI)
                || appPackage.contains(A_FILES_SONY)
                || appPackage.contains(A_CLOCK)
                || appPackage.contains(A_CLOCK_SONY);
    }

    public static boolean isRetail() {
        if (lastEvent == null)
            return false;

        String appPackage = lastEvent.getPackageName();

        return appPackage.startsWith(APP_RM_HUAWEI)
                || appPackage.startsWith(APP_RM_SONY)
                || appPackage.startsWith(APP_RM_SAMSUNG)
                || appPackage.startsWith(APP_RM_RIGHTBRAIN);
    }

    public static boolean isSamsungPrice() {
        if (lastEvent == null)
            return false;

        String appPackage = lastEvent.getPackageName();

        return appPackage.startsWith(APP_SAMSUNG_PRICE)
                || appPackage.startsWith(APP_SAMSUNG_PRICE_2)
                || appPackage.startsWith(APP_SAMSUNG_PRICE_TEST);
    }

    /**
     * Matches the browser substring anywhere in the name, and adds one specific package by prefix.
     */
    public static boolean isBrowser() {
        if (lastEvent == null)
            return false;

        String appPackage = lastEvent.getPackageName();

        return appPackage.contains(APP_BROWSER_ALL)
                || appPackage.startsWith(APP_BROWSER_CHROME);
    }

    public static boolean isCamera() {
        if (lastEvent == null)
            return false;

        String appPackage = lastEvent.getPackageName();

        // Any package whose name contains the camera substring matches.
        return appPackage.contains(APP_CAMERA_ALL);
    }

    private static void checkLastTimeVisible(long now) {
        // The map is keyed by exact package name, so unlike isSettings only exact matches from the
        // list below are found, and that list is a subset of the isSettings prefixes.
        Map<String, UsageStats> usageStatsMap = usm.queryAndAggregateUsageStats(now - T.SEC_5, now);
        if (usageStatsMap == null) return;

        String[] settingsPackages = {
                APP_SETTINGS,
                APP_SAMSUNG_ACCOUNT,
                APP_SAMSUNG_STORE,
                APP_SAMSUNG_SF,
                APP_GOOGLEPLAY,
                APP_GMAIL,
                APP_GOOGLE_ACCOUNT,
                APP_UNINSTALL
        };

        for (String packageName : settingsPackages) {
            UsageStats stats = usageStatsMap.get(packageName);
            if (stats == null) continue;
            long lastTime = stats.getLastTimeVisible();
            // A visible time is reported only if it is newer than the last one handled and inside
            // the query window. For example, with lastVisibleDetectedTime at 10000, a visit
            // visible at 9800 is skipped, while one at 10200 is reported and becomes the new mark.
            if (lastTime > lastVisibleDetectedTime && lastTime > now - T.SEC_5) {
                lastVisibleDetectedTime = lastTime;
                lastEventPackage = packageName;
                log("lastTimeVisible: " + packageName + " +" + (now - lastTime) + "ms ago");

                handler.onSettings(packageName);
                // At most one package is reported per query: the first match in array order.
                return;
            }
        }
    }

    private static String myPackage;

    /**
     * Collects the distinct package names of all usage events of any type in the last ms
     * milliseconds, and returns an empty set when no manager is available.
     */
    public static Set<String> lastApps(KioskApplication kioskApplication, int ms) {
        long now = System.currentTimeMillis();
        long startTime = now - ms;

        log("lastApps: ");
        Set<String> allRecentApps = new HashSet<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            usm = kioskApplication.getSystemService(UsageStatsManager.class);
        }

        if (usm != null) {
            UsageEvents.Event currentEvent;
            //get usage events for the given period
            UsageEvents usageEvents = usm.queryEvents(startTime, now);
            log("lastAppsDay: " + usageEvents.hasNextEvent());
            //go through usage events for each event
            while (usageEvents.hasNextEvent()) {
                currentEvent = new UsageEvents.Event();
                usageEvents.getNextEvent(currentEvent);
                String packageName = currentEvent.getPackageName();
                log("lastApps: " + packageName);
                if (packageName != null)
                    allRecentApps.add(packageName);
            }
        }

        return allRecentApps;
    }

    /**
     * Returns true when no manager can be obtained, so older releases count as granted. Otherwise
     * it returns true only if at least one event exists in the past T.DAY, so a device with access
     * but no recorded events also reads false.
     */
    public static boolean usageAccessEnabled(Activity activity) {
        long now = System.currentTimeMillis();
        long startTime = now - T.DAY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            usm = activity.getSystemService(UsageStatsManager.class);
        }
        if (usm == null) return true;

        UsageEvents usageEvents = usm.queryEvents(startTime, now);
        log("usageAccessEnabled: " + usageEvents.hasNextEvent());
        return usageEvents != null && usageEvents.hasNextEvent();
    }

    private static UsageEvents.Event lastEvent;

    /**
     * Keeps the newest ACTIVITY_RESUMED event from the window in lastEvent, and mirrors its
     * package into lastEventPackage and a debug entry.
     */
    private static void findLastEvent() {
        // The window end lies T.SEC_2 ahead of the current time and the start lies T.SEC_5 before
        // that end, so the window reaches T.SEC_5 minus T.SEC_2 into the past.
        long now = System.currentTimeMillis() + T.SEC_2;
        long startTime = now - T.SEC_5;

        UsageEvents usageEvents = usm.queryEvents(startTime, now);

        while (usageEvents.hasNextEvent()) {
            // A fresh Event is needed on each iteration because getNextEvent overwrites the object
            // passed in, and lastEvent may still hold a reference to the previous one.
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);

            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {

                log("event: " + event.getPackageName()
                        + " " + event.getClassName()
                        + " " + event.getTimeStamp());

                // The comparison is strictly greater, so among equal timestamps the first event
                // read is kept.
                if (lastEvent == null || event.getTimeStamp() > lastEvent.getTimeStamp()) {
                    lastEvent = event;
                    lastEventPackage = lastEvent.getPackageName();

                    MyApplication.pref.addDebug("stat " + lastEventPackage);
                }

            }
        }
    }

    /**
     * The next run is posted only after the task finishes, so the period is the gap between runs
     * rather than a fixed rate. The no-argument android.os.Handler binds to the calling thread's
     * Looper, so monitor(context, handler) must be called from a thread that has one.
     */
    private static void handlerInterval(final long period, final Runnable task) {
        final android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, period);
            }
        }, period);
    }

    /**
     * Set by monitor(context, handler); the local android.os.Handler in handlerInterval shadows it
     * by name.
     */
    private static Handler handler;

    private static void log(String s) {
        Alog.w("MyStats2", s);
    }

}
