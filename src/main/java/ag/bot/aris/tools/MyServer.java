package ag.bot.aris.tools;

import ag.bot.aris.Cust;
import ag.bot.aris.G;
import ag.bot.aris.MainApplication;
import ag.bot.aris.kiosk.MyApplication;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts device status to the backend and reads its replies. Every request runs in its own
 * AsyncTask, and results come back on the main thread.
 */
@SuppressWarnings("ALL")
public class MyServer {

    private static final int TIME_SERVICE_DURATION_REPEAT = 500;
    private static String URL_BOT = "https://www.server.example/";
    private static final String ARIS_SERVICE = "aris/service_con";
    private static final String ARIS_SERVICE_APPS = "aris/service_apps";
    private static final String ARIS_SERVICE_TIME = "aris/service_time";
    private static final String ARIS_SERVICE_SCR = "aris/service_scr";
    private static final String ARIS_SERVICE_SCR2 = "aris/service_scr2";
    private static final String ARIS_SERVICE_LOG = "log";

    /** The backend base URL: property aris.server, read at each use, else URL_BOT. */
    public static String urlBot() {
        return System.getProperty("aris.server", URL_BOT);
    }

    private static String cacheApps;
    private static long cacheAppsTime;

    public static boolean connectionOk = true;

    public static void uninstall() {
        AsyncTask<String, Void, JSONObject> ping = new AsyncTask<String, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(String... args) {
                HttpClient.post(urlBot() + ARIS_SERVICE, makeParam() + "&uninstall");
                return null;
            }
        };
        ping.execute();
    }

    public interface PingHandler {
        void run(String error, String shop,String appName, String deviceName,
                 String uver, String content, String url,
                 String data, String dataJson,  String param, long tsClient,
                 String pushActive, String pushSilent, String pushRestart, String pushReboot, String pushStop, String pushScreenshots);
    }

    public static void ping(final PingHandler pingHandler) {
        AsyncTask<String, Void, JSONObject> ping = new AsyncTask<String, Void, JSONObject>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected JSONObject doInBackground(String... args) {
                String post = makeParam();
                String response = HttpClient.post(urlBot() + ARIS_SERVICE, post);
                // Reflects only the most recent ping, and is set from the background thread.
                connectionOk = response != null;
                if (response == null) {
                    return null;
                }
                // The time request runs here on the background thread after the main request. When
                // it fails, tsClient is 0 but the ping still succeeds.
                return parseJSON(response, pingTsClient());
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                if (json == null) {
                    e("Could not retrieve device data");
                } else {
                    // Counters are cleared only after a parsed reply, so data from a failed ping
                    // is sent again next time.
                    MainApplication.pref.resetClicks();
                    MainApplication.pref.resetDatac();
                    MainApplication.pref.resetDebug();
                    MainApplication.pref.resetError();
                    // Only error defaults to null when the key is absent. The other fields become
                    // empty strings, and tsClient becomes 0.
                    String error = json.optString("error", null);
                    String uver = json.optString("uver");
                    String content = json.optString("content");
                    String url = json.optString("url");
                    String data = json.optString("data");
                    String param = json.optString("param");
                    String dataJson = json.optString("data-json");
                    long tsClient = json.optLong("tsClient");
                    String shop = json.optString("shop");
                    String appName = json.optString("appName");
                    String deviceName = json.optString("deviceName");
                    String pushActive = json.optString("push-akey");
                    String pushSilent = json.optString("push-skey");
                    String pushRestart = json.optString("push-restart");
                    String pushReboot = json.optString("push-reboot");
                    String pushStop = json.optString("push-stop");
                    String pushScreenshots = json.optString("push-screenshots");
                    pingHandler.run(error, shop, appName, deviceName, uver, content,
                            url, data, dataJson, param, tsClient,
                            pushActive, pushSilent, pushRestart, pushReboot, pushStop,pushScreenshots);
                }
            }

        };
        ping.execute();
    }

    /**
     * Estimates server time at the moment the reply arrives. Returns 0 on failure, on an
     * unparsable reply, or when the network is too slow.
     */
    private static long pingTsClient() {
        String response = HttpClient.post(urlBot() + ARIS_SERVICE_TIME, "");
        w("pingTsClient 1: " + HttpClient.timeDuration + "ms : " + response);
        if (response == null) {
            e("Could not get time: " + response);
            return 0;
        }
        // A slow round trip makes the half-duration correction unreliable, so the request is tried
        // once more.
        if (HttpClient.timeDuration > TIME_SERVICE_DURATION_REPEAT) {
            response = HttpClient.post(urlBot() + ARIS_SERVICE_TIME, "");
            w("pingTsClient 2: " + HttpClient.timeDuration + "ms : " + response);
        }
        if (HttpClient.timeDuration > TIME_SERVICE_DURATION_REPEAT) {
            // still > 0.5s long connection, skip
            w("pingTsClient: duration too big: " + HttpClient.timeDuration);
            return 0;
        }
        long time = T.parseLong(response);
        if (time == 0) {
            e("Could not get time: " + response);
            return 0;
        }
        // Adds half the round trip, on the assumption that the server stamped the time midway. For
        // example, 1000000 with a 300 ms round trip gives 1000150.
        time += (HttpClient.timeDuration / 2);
        w("pingTsClient: tsClient: " + time);
        return time;
    }

    /**
     * The cache is valid for one hour after the last successful fetch. An empty value counts as a
     * miss.
     */
    private static String getCacheApps() {
        if (System.currentTimeMillis() - cacheAppsTime > T.HOUR) {
            return null;
        }
        if (T.empty(cacheApps)) {
            return null;
        }
        return cacheApps;
    }

    private static void setCacheApps(String result) {
        // Empty or failed replies are never cached, so the next call retries the network.
        if (T.empty(result)) {
            return;
        }
        cacheApps = result;
        cacheAppsTime = System.currentTimeMillis();
    }

    public interface AppsHandler {
        void run(JSONObject apps);

        void error();
    }

    public static void getApps(final AppsHandler appsHandler) {
        AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected JSONObject doInBackground(String... args) {
                String result = getCacheApps();
                w("Result CACHE: ==============================================================================");
                w("Result CACHE: " + result);
                // A cache hit skips the network entirely. The cached text is parsed again on every
                // call.
                if (!T.empty(result)) {
                    return parseJSON(result);
                }
                result = HttpClient.post(urlBot() + ARIS_SERVICE_APPS, "c=" + Cust.cust);
                w("Result HTTP: ==============================================================================");
                w("Result HTTP: " + result);
                JSONObject json = parseJSON(result);
                // Only a reply that parses is cached, so an error page is fetched again next time.
                if (json != null) {
                    setCacheApps(result);
                }
                return json;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                if (json == null) {
                    e("Could not find apps");
                    // Called both for network failures and for replies that are not valid JSON.
                    appsHandler.error();
                } else {
                    appsHandler.run(json);
                }
            }

        };
        task.execute();
    }

    public static void screenshot(final byte[] data) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                final String dkey = G.infoAndroidId;
                HttpClient.post(urlBot() + ARIS_SERVICE_SCR + "/" + dkey, data);
                return null;
            }
        };
        task.execute();
    }

    public static void screenshot2(final String time, final String data) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                final String dkey = G.infoAndroidId;
                try {
                    // The screenshot data is URL-encoded because it goes into a form body. dkey
                    // and time are inserted as they are.
                    final String encodedData = URLEncoder.encode(data, StandardCharsets.UTF_8.toString());
                    final String post = "dkey=" + dkey + "&time=" + time + "&data=" + encodedData;
                    HttpClient.post(urlBot() + ARIS_SERVICE_SCR2, post);
                } catch (UnsupportedEncodingException e) {
                    e("Could not send screenshot");
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute();
    }

    public static void log(final String msg) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                String post = "msg=" + urlEncode(msg);
                HttpClient.post(urlBot() + ARIS_SERVICE_LOG, post);
                return null;
            }
        };
        task.execute();
    }

    /**
     * Builds the form body shared by ping and uninstall. Counters such as clicks and debug are
     * cleared only after a successful ping.
     */
    private static String makeParam() {

        MyPref pref = MyApplication.pref;

        String skey = pref.getSKey();
        String akey = pref.getAKey();
        final String dkey = G.infoAndroidId;
        final String content = pref.getContent();
        final String installStatus = pref.getInstallStatus();
        // The stored model name overrides the detected device when one is set.
        String device = pref.getEModel();
        if (T.empty(device)) {
            device = G.device;
        }
        // info_screen carries two values joined by ", ".
        final String post = "skey=" + urlEncode(skey)

                + "&akey=" + urlEncode(akey)
                + "&dkey=" + urlEncode(dkey)

                + "&info_os=" + urlEncode(G.androidVersion)
                + "&info_device=" + urlEncode(device)
                + "&info_screen=" + urlEncode(G.infoScreenSize + ", " + MyWeb.screenSize)
                + "&info_time=" + System.currentTimeMillis()
                + "&info_app=" + urlEncode(G.aris)
                + "&info_battery=" + urlEncode(G.infoBatteryLevel)
                + "&info_battery_temp=" + urlEncode(G.infoBatteryTemp)
                + "&info_wifi=" + urlEncode(G.infoWifiLevel)
                + "&info_wifi_ssid=" + urlEncode(G.infoWifiSSID)
                + "&info_location=" + urlEncode(G.infoLocation)
                + "&info_storage=" + urlEncode(G.infoStorageSize)
                + "&info_ram=" + urlEncode(G.infoRamSize)
                + "&info_lang=" + urlEncode(G.infoLanguage)

                + "&content=" + urlEncode(content)
                + "&install_status=" + urlEncode(installStatus)

                + "&data=" + urlEncode(pref.getClicks())
                + "&datac=" + urlEncode(pref.getDatac())
                + "&datac2=" + urlEncode(pref.getDatac2())
                + "&cfield1=" + urlEncode(pref.getCField1())
                + "&debug=" + urlEncode(pref.getDebug())
                + "&error=" + urlEncode(pref.getError())
                ;
        w("makeParam: " + post);
        return post;
    }

    private static String urlEncode(String s) {
        // Null becomes an empty field instead of the text "null".
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw text. UTF-8 is always supported, so this branch is not
            // expected to run.
            return s;
        }
    }

    private static JSONObject parseJSON(String json) {
        w("parseJSON: " + json);
        if (T.empty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e(json);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like parseJSON(String), but also injects the client timestamp under "tsClient", overwriting
     * any server value with that key.
     */
    private static JSONObject parseJSON(String json, long ts) {
        w("parseJSON: " + json + ", tsClient:" + ts);
        if (T.empty(json)) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            o.put("tsClient", ts);
            return o;
        } catch (JSONException e) {
            e(json);
            e.printStackTrace();
            return null;
        }
    }

    public interface DownloadHandler {
        void run();

        void error();
    }

    public interface TimeHandler {
        void run(long time);
    }

    /**
     * handler.run or handler.error is always called on the main thread once the task finishes.
     */
    public static void download(final String url, final File dst, final DownloadHandler handler) {
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                w("download: start");
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setReadTimeout(T.MIN);
                    connection.setConnectTimeout(T.MIN);
                    try (InputStream input = connection.getInputStream();
                         BufferedInputStream bi = new BufferedInputStream(input);
                         FileOutputStream fo = new FileOutputStream(dst)) {
                        // Copies in 5 KB chunks until end of stream. An existing file at dst is
                        // overwritten.
                        final byte buffer[] = new byte[5 * 1024];
                        int bytesRead = 0;
                        while ((bytesRead = bi.read(buffer)) != -1) {
                            fo.write(buffer, 0, bytesRead);
                        }
                        fo.flush();
                    }
                    w("download: done");
                } catch (Exception e) {
                    w("download: error");
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                w("download: post success=" + success);
                if (success) {
                    handler.run();
                } else {
                    handler.error();
                }
            }
        };
        task.execute();
    }

    private static void w(String msg) {
        Alog.w("MyServer", msg);
    }

    private static void e(String msg) {
        Log.e("MyServer", msg);
    }

}
