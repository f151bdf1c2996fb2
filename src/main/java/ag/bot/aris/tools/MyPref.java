package ag.bot.aris.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's persistent store on SharedPreferences ("aris" for the app's own values, "aris-page"
 * for setPref/getPref), shared as MyApplication.pref.
 * <p>
 * The ping reply's {@code param} (the device's settings) and {@code data} (values for the page)
 * share one format: {@code key=value} lines; each line is trimmed, blank lines and lines without
 * '=' are ignored, the first '=' splits key from value, and key and value are trimmed. Param keys
 * (a flag is on only for the value {@code true}):
 * <ul>
 * <li>sync: minutes between pings, default 10 (0 or no number: the default)
 * <li>debug: debug mode; home-app: this app as home launcher
 * <li>no-fdel, no-fdel-2: keep the user's files (no deletion after the browser)
 * <li>or (phones), ort (tablets): orientation, ls lf lr ps pf pr = landscape sensor, fixed,
 * reverse, portrait sensor, fixed, reverse; none: as the device turns
 * <li>scr-bright: screen brightness in percent, default 100
 * <li>wifi-config: the Wi-Fi to join when there is none, "SSID;password" (MyDevice2.configWifi)
 * <li>cfields: hints of the custom fields, space-separated, default none
 * <li>inactivity: seconds without an active app screen before the main screen comes back,
 * default 120
 * <li>sleep, wake: HHMM; from sleep until wake the device sleeps (the window may pass midnight).
 * Without sleep it never sleeps; wake defaults to 600.
 * <li>sleep-never: never sleep
 * </ul>
 */
public class MyPref {
    /** Longest text a counter keeps; older entries are dropped first. */
    private static final int MAX_COUNTER = 10000;

    private final SharedPreferences sp, spPage;
    private volatile Map<String, String> params;
    private volatile boolean testSleepActive;
    private volatile int testSleep, testWake;

    public MyPref(Context c) {
        sp = c.getSharedPreferences("aris", Context.MODE_PRIVATE);
        spPage = c.getSharedPreferences("aris-page", Context.MODE_PRIVATE);
        params = parse(getParamAll());
    }

    private String get(String k) {
        return sp.getString(k, "");
    }

    private void set(String k, String v) {
        sp.edit().putString(k, v).commit();
    }

    /** The key=value lines of s, in their order. */
    private static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String line : s.split("\n")) {
            int p = line.indexOf('=');
            String k = p < 0 ? "" : line.substring(0, p).trim();
            if (!k.isEmpty()) m.put(k, line.substring(p + 1).trim());
        }
        return m;
    }

    // ------------------------------ keys ------------------------------

    public void setKeys(String shop, String app, String cField1, String cField2, String cField3, String model) {
        sp.edit().putString("skey", shop).putString("akey", app).putString("cfield1", cField1)
                .putString("cfield2", cField2).putString("cfield3", cField3).putString("emodel", model).commit();
    }

    public String getSKey() { return get("skey"); }
    public String getAKey() { return get("akey"); }
    public boolean isAKey(String akey) { return T.eq(getAKey(), akey); }
    public String getEModel() { return get("emodel"); }
    public String getCField1() { return get("cfield1"); }
    public String getCField2() { return get("cfield2"); }
    public String getCField3() { return get("cfield3"); }
    public void setCField1(String s) { set("cfield1", s); }
    public void setCField2(String s) { set("cfield2", s); }
    public void setCField3(String s) { set("cfield3", s); }

    // ------------------------------ content ------------------------------

    /**
     * Stores a ping reply. tsClient, the server's time on arrival, sets tdif to tsClient minus the
     * local time when it is not 0 (0 keeps the last tdif). A non-empty pushActive (push-akey) or
     * pushSilent (push-skey) replaces the stored app or shop key.
     */
    public synchronized void setContent(String uver, String shop, String appName, String deviceName, String content,
                                        String url, String data, String dataJson, String param, long tsClient,
                                        String pushActive, String pushSilent) {
        SharedPreferences.Editor e = sp.edit().putString("uver", uver).putString("shop", shop)
                .putString("app-name", appName).putString("device-name", deviceName).putString("content", content)
                .putString("url", url).putString("data", data).putString("data-json", dataJson)
                .putString("param", param).putBoolean("has-data", true);
        if (tsClient != 0) e.putLong("tdif", tsClient - System.currentTimeMillis());
        if (!T.empty(pushActive)) e.putString("akey", pushActive);
        if (!T.empty(pushSilent)) e.putString("skey", pushSilent);
        e.commit();
        params = parse(param);
    }

    /** True once a ping reply has been stored: the device has been connected. */
    public boolean hasData() { return sp.getBoolean("has-data", false); }
    public String getShop() { return get("shop"); }
    public String getAppName() { return get("app-name"); }
    public String getDeviceName() { return get("device-name"); }
    public String getContent() { return get("content"); }
    public String getUrl() { return get("url"); }
    public String getData() { return get("data"); }
    public String getDataJson() { return get("data-json"); }
    public String getParamAll() { return get("param"); }
    /** Server time minus local time in ms, 0 until known. */
    public long getTdif() { return sp.getLong("tdif", 0); }

    /** The data as the body of a JS object literal: "k":"v" pairs joined by ',', "" without data. */
    public String getDataFormated() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : parse(getData()).entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(JSONObject.quote(e.getKey())).append(':').append(JSONObject.quote(e.getValue()));
        }
        return sb.toString();
    }

    // ------------------------------ params ------------------------------

    private String param(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    private int paramInt(String key, int def) {
        try {
            return Integer.parseInt(param(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean isParam(String key, String value) { return T.eq(param(key), value); }
    private boolean flag(String key) { return isParam(key, "true"); }
    public boolean isParamDebug() { return flag("debug"); }
    public boolean isParamHomeApp() { return flag("home-app"); }
    public boolean isParamNoFileDel() { return flag("no-fdel"); }
    public boolean isParamOrLS() { return isParam("or", "ls"); }
    public boolean isParamOrLF() { return isParam("or", "lf"); }
    public boolean isParamOrLR() { return isParam("or", "lr"); }
    public boolean isParamOrPS() { return isParam("or", "ps"); }
    public boolean isParamOrPF() { return isParam("or", "pf"); }
    public boolean isParamOrPR() { return isParam("or", "pr"); }
    public boolean isParamOrtLS() { return isParam("ort", "ls"); }
    public boolean isParamOrtLF() { return isParam("ort", "lf"); }
    public boolean isParamOrtLR() { return isParam("ort", "lr"); }
    public boolean isParamOrtPS() { return isParam("ort", "ps"); }
    public boolean isParamOrtPF() { return isParam("ort", "pf"); }
    public boolean isParamOrtPR() { return isParam("ort", "pr"); }

    /** Minutes between pings, never 0: default 10. */
    public int getParamSync() {
        int m = paramInt("sync", 10);
        return m > 0 ? m : 10;
    }

    /** Percent, default 100. */
    public int getParamScrBright() { return paramInt("scr-bright", 100); }
    public String getParamWifiConfig() { return param("wifi-config"); }
    public String getParamCfields() { return param("cfields"); }
    /** Seconds, default 120. */
    public int getInactivityTimeout() { return paramInt("inactivity", 120); }

    // ------------------------------ counters ------------------------------

    /** Appends s as a new line of counter k, keeping at most MAX_COUNTER characters. */
    private synchronized void add(String k, String s) {
        String v = get(k);
        v = v.isEmpty() ? String.valueOf(s) : v + "\n" + s;
        set(k, v.length() > MAX_COUNTER ? v.substring(v.length() - MAX_COUNTER) : v);
    }

    public void addClick(String s) { add("clicks", s); }
    public String getClicks() { return get("clicks"); }
    public void resetClicks() { set("clicks", ""); }
    public void addDatac(String s) { add("datac", s); }
    public String getDatac() { return get("datac"); }
    public void addDatac2(String s) { add("datac2", s); }
    public String getDatac2() { return get("datac2"); }
    /** Clears datac and datac2. */
    public synchronized void resetDatac() { sp.edit().putString("datac", "").putString("datac2", "").commit(); }
    public void addDebug(String s) { add("debug", s); }
    public String getDebug() { return get("debug"); }
    public void resetDebug() { set("debug", ""); }
    public void addError(String s) { add("error", s); }
    public String getError() { return get("error"); }
    public void resetError() { set("error", ""); }

    // ------------------------------ status ------------------------------

    public void setPermissionsOK(boolean ok) { sp.edit().putBoolean("perm-ok", ok).commit(); }
    public void setIsHomeApp(boolean home) { sp.edit().putBoolean("home-app", home).commit(); }

    /** "perm-ok" or "perm-missing", then ",home" or ",no-home". */
    public String getInstallStatus() {
        return (sp.getBoolean("perm-ok", false) ? "perm-ok" : "perm-missing") + (sp.getBoolean("home-app", false) ? ",home" : ",no-home");
    }

    public void setMainActivityAlive(boolean alive) { sp.edit().putBoolean("main-alive", alive).commit(); }
    public boolean isMainActivityAlive() { return sp.getBoolean("main-alive", false); }
    public void setAlarmZone(String zone) { set("alarm-zone", zone); }
    public String getAlarmZone() { return get("alarm-zone"); }
    public void setLastUrl(String url) { set("last-url", url); }
    public String getLastUrl() { return get("last-url"); }

    // ------------------------------ free values (page, RestartManager) ------------------------------

    /** Kept as text, so any of them reads back through getPref, getPrefInt and getPrefLong. */
    public void setPref(String key, String value) { spPage.edit().putString(key, value).commit(); }
    public void setPref(String key, int value) { setPref(key, String.valueOf(value)); }
    public void setPref(String key, long value) { setPref(key, String.valueOf(value)); }
    /** "" when not set. */
    public String getPref(String key) { return spPage.getString(key, ""); }
    /** 0 when not set or no number. */
    public int getPrefInt(String key) { return T.parseInt(getPref(key)); }
    public long getPrefLong(String key) { return T.parseLong(getPref(key)); }

    // ------------------------------ sleep ------------------------------

    /** HHMM to sleep at, -1 for none. */
    private int getTimeToSleep() { return testSleepActive ? testSleep : paramInt("sleep", -1); }

    /** HHMM to wake at (TT.nextTime): the test window's, else param wake, default 600. */
    public int getTimeToWake() { return testSleepActive ? testWake : paramInt("wake", 600); }

    /** True with sleep-never=true or without a sleep time, unless a test window is active. */
    public boolean isSleepNever() { return !testSleepActive && (flag("sleep-never") || getTimeToSleep() < 0); }

    /** False from the sleep time until the wake time, which may lie after midnight. */
    public boolean isAwake() {
        if (isSleepNever()) return true;
        int now = hhmm(System.currentTimeMillis());
        int s = getTimeToSleep(), w = getTimeToWake();
        boolean asleep = s <= w ? now >= s && now < w : now >= s || now < w;
        return !asleep;
    }

    /**
     * The page's test window: while active, sleep starts minutesToSleep and ends minutesToWake minutes
     * after this call, in place of the sleep and wake params. Kept until the process ends.
     */
    public void setTestSleep(boolean active, int minutesToSleep, int minutesToWake) {
        long now = System.currentTimeMillis();
        testSleep = hhmm(now + minutesToSleep * (long) T.MIN);
        testWake = hhmm(now + minutesToWake * (long) T.MIN);
        testSleepActive = active;
    }

    private static int hhmm(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
    }
}
