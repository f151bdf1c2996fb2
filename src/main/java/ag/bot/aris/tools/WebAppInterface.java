/*
 * Exposes device, network, media and app-control functions to the page in a WebView as methods
 * callable from JavaScript. Nearly all of them log the call and forward it to MainActivity, MyPref
 * or a static helper. Results reach the page in one of two ways. Synchronous calls return a value.
 * Events that arrive later become JavaScript strings such as AndroidWeb.wsMessage(...), run
 * through mainActivity.evaluateJavascript. Sensor listeners are assigned to static fields, so a
 * later call replaces an earlier one.
 */
package ag.bot.aris.tools;

import ag.bot.aris.MainApplication;
import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.alarm.MyAlarm;
import ag.bot.aris.sonos.SonosClient;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebAppInterface {

    private MainActivity mainActivity;
    private MyPref pref;

    /** Instantiate the interface and set the activity */
    public WebAppInterface(MainActivity ma) {
        mainActivity = ma;
        // ma.pref is read once, so the click, data and preference calls below all go to the MyPref
        // object the activity held at construction.
        pref = ma.pref;
    }

    @JavascriptInterface
    public void setParam(String[] params) {
    }

    @JavascriptInterface
    public void toast(final String msg) {
        w("toast: " + msg);
        mainActivity.toast(msg);
    }

    @JavascriptInterface
    public void slog(String msg) {
        w("slog: " + msg);
        mainActivity.slog(msg);
    }

    @JavascriptInterface
    public void statusText(final String msg) {
        w("statusText: " + msg);
        // A TextView may only be changed on the UI thread, so the update is posted there rather
        // than run on the bridge thread.
        mainActivity.runOnUiThread(() -> {
            mainActivity.vStatusTxt.setText(msg);
        });
    }

    @JavascriptInterface
    public void exitApp() {
        w("exit");
        MainApplication.instance.exit();
    }

    @JavascriptInterface
    public void restart() {
        w("restart");
        MainApplication.instance.restartApp();
    }

    @JavascriptInterface
    public void reboot() {
        w("reboot");
        MainApplication.instance.reboot();
    }

    @JavascriptInterface
    public void refresh() {
        w("refresh");
        // recreate() must run on the UI thread; it destroys and rebuilds the activity.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.recreate();
            }
        });
    }

    @JavascriptInterface
    public void clickStat(String click) {
        w("clickStat: "+click);
        pref.addClick(click);
    }

    @JavascriptInterface
    public void dataCust(String data) {
        w("dataCust: "+data);
        pref.addDatac(data);
    }

    @JavascriptInterface
    public void dataCust2(String data) {
        w("dataCust2: "+data);
        pref.addDatac2(data);
    }

    @JavascriptInterface
    public void debug(String msg) {
        w("debug: "+msg);
        pref.addDebug(msg);
    }

    @JavascriptInterface
    public boolean isAppInstalled(final String packageName) {
        w("isAppInstalled: " + packageName);
        return mainActivity.device.isAppInstalled(packageName);
    }

    @JavascriptInterface
    public void launchApp(final String packageName) {
        w("Launch: " + packageName);
        // Each launch method runs lockTaskKioskStop and allowNavigation before the launch call
        // itself; keep that order when adding another launch variant.
        mainActivity.lockTaskKioskStop();
        mainActivity.allowNavigation();
        mainActivity.launchApp(packageName);
    }

    @JavascriptInterface
    public void launchAppClick(final String do_what, final String do_where) {
        w("launchAppClick: "+do_what+" - "+do_where);
        // The click variants first record do_where as a click in pref and then follow the same
        // launch sequence, with do_what as the target.
        pref.addClick(do_where);
        mainActivity.lockTaskKioskStop();
        mainActivity.allowNavigation();
        mainActivity.launchApp(do_what);
    }

    @JavascriptInterface
    public void launchAppLinkClick(final String do_what, final String do_where) {
        w("launchAppLinkClick: "+do_what+" - "+do_where);
        pref.addClick(do_where);
        mainActivity.lockTaskKioskStop();
        mainActivity.allowNavigation();
        mainActivity.launchAppLink(do_what);
    }

    @JavascriptInterface
    public void launchBrowserClick(final String do_what, final String do_where) {
        w("launchBrowserClick: "+do_what+" - "+do_where);
        pref.addClick(do_where);
        mainActivity.lockTaskKioskStop();
        mainActivity.allowNavigation();
        mainActivity.launchBrowser(do_what);
    }

    @JavascriptInterface
    public void launchWebviewClick(final String do_what, final String do_where, final String do_what2) {
        w("launchWebviewClick: "+do_what+" - "+do_where);
        w("launchWebviewClick: "+do_what2);
        pref.addClick(do_where);
        mainActivity.lockTaskKioskStop();
        mainActivity.allowNavigation();
        mainActivity.launchWebview(do_what,do_what2);
    }

    @JavascriptInterface
    public void launchHomeClick(final String do_where) {
        w("launchHomeClick: "+do_where);
        pref.addClick(do_where);
        mainActivity.lockTaskKioskStop();
        mainActivity.allowNavigation();
        mainActivity.launchHome();
    }

    @JavascriptInterface
    public void connectUSBDevice() {
        w("connectUSBDevice: ");
        USBManager2.connect(mainActivity);
    }

    @JavascriptInterface
    public void sendUSBMessage(final String message) {
        w("sendUSBMessage: " + message);
        USBManager2.write(message);
    }

    @JavascriptInterface
    public void connectBTDevice(final String mac) {
        w("connectBTDevice: " + mac);
        BTManager.connect(mainActivity, mac);
    }

    @JavascriptInterface
    public boolean isBTConnected() {
        boolean ret = BTManager.isConnected();
        w("isBTConnected: " + ret);
        return ret;
    }

    @JavascriptInterface
    public void sendBTMessage(final String msg) {
        w("sendBTMessage: " + msg);
        BTManager.write(msg);
    }

    @JavascriptInterface
    public void bleWrite(final String msg) {
        w("bleWrite: " + msg);
        MyBLE.write(msg);
    }

    @JavascriptInterface
    public String httpConnect() {
        w("httpConnect");
        // Server events come back through httpMessageHandler below, which turns them into
        // AndroidWeb.httpMessage and AndroidWeb.httpCall calls in the page; the returned string is
        // whatever MyHTTPServer.connect reports.
        return MyHTTPServer.connect(mainActivity, httpMessageHandler);
    }

    @JavascriptInterface
    public boolean httpIsRunning() {
        w("httpIsRunning");
        return MyHTTPServer.isRunning();
    }

    @JavascriptInterface
    public void httpSet(final String key, final String value) {
        w("httpSet: " + key + " " + value);
        MyHTTPServer.set(key, value);
    }

    @JavascriptInterface
    public void wifiLock(final boolean b) {
        w("wifiLock: " + b);
        mainActivity.device.wifiLock(b);
    }

    @JavascriptInterface
    public void sensorAccelInit(double accelThreshold, int restartMainActivityTimeout) {
        w("sensorAccelInit: " + accelThreshold + " " + restartMainActivityTimeout);

        // Static field: a second call replaces the listener for all MySensorAccel events, and the
        // threshold and timeout below overwrite earlier values.
        MySensorAccel.listener = new MySensorAccel.Listener() {
            @Override
            public void onMovementDetected(float delta) {
                w("MySensor.onMovementDetected: " + delta);
                // Movement is forwarded only while MainApplication reports the activity active;
                // otherwise the delta is logged and dropped.
                if (!MainApplication.isActivityActive()) return;
                mainActivity.evaluateJavascript("AndroidWeb.sensorAccelMovementDetected(" + delta +  ")");
            }
        };
        MySensorAccel.accelThreshold = accelThreshold;
        MySensorAccel.restartMainActivityTimeout = restartMainActivityTimeout;
        MySensorAccel.init(mainActivity.getApplicationContext());
    }

    @JavascriptInterface
    // reset from app
    public void sensorAccelResetRestartTimeout() {
        w("sensorAccelResetRestartTimeout: ");
        // Stamps MySensorAccel.lastMovement with the current time in milliseconds, as if movement
        // had just been seen.
        MySensorAccel.lastMovement = System.currentTimeMillis();
    }

    @JavascriptInterface
    public float sensorHingeGetAngle() {
        // Reads the angle last cached in MySensorHinge.lastAngle; no sensor is queried here.
        float ret = MySensorHinge.lastAngle;
        w("sensorHingeGetAngle: " + ret);
        return ret;
    }

    @JavascriptInterface
    public void sensorHingeOnChange() {
        w("sensorHingeOnChange");
        // Replaces the static hinge listener; unlike the accelerometer listener, it evaluates
        // JavaScript without checking whether the activity is active.
        MySensorHinge.listener = angle -> mainActivity.evaluateJavascript("AndroidWeb.sensorHingeAngleChanged(" + angle + ")");
    }

    @JavascriptInterface
    public String httpCall(String method, String url, String param, String authorization) {
        w("httpCall: " + method + " " + url + " " + param + " " + authorization);
        String ret = null;
        // A method matching neither branch leaves ret null, and the page receives null; the POST
        // branch passes no authorization.
        if (T.eq(method, "GET")) {
            ret = HttpClient.get(url, param, authorization);
        } else if (T.eq(method, "POST")) {
            ret = HttpClient.post(url, param);
        }
        return ret;
    }

    @JavascriptInterface
    public String httpGetH2(String url, String header1, String header2) {
        w("httpGetH2: " + url + " " + header1 + " " + header2);
        return HttpClient.getH2(url, header1, header2);
    }

    @JavascriptInterface
    public String httpPostHD(String url, String header, String params) {
        w("httpPostHD: " + url + " " + header + " " + params);
        return HttpClient.postHD(url, header, params);
    }

    @JavascriptInterface
    public void http2ConfigureTimeout(int timeout) {
        w("http2ConfigureTimeout: " + timeout);
        // The given timeout is multiplied by T.SEC and stored in the static HttpClient2.TIMEOUT,
        // which every caller of HttpClient2 shares, including http2Get and http2PostJson.
        HttpClient2.TIMEOUT=timeout*T.SEC;
    }

    @JavascriptInterface
    public String http2Get(String url) {
        w("http2Get: " + url);
        return HttpClient2.get(url);
    }

    @JavascriptInterface
    public void http2GetAsync(String url) {
        w("http2GetAsync: " + url);
        // Starts a new thread per call and discards the response, so the page gets neither the
        // body nor an error; use http2Get when the result matters.
        new Thread(() -> {
            HttpClient2.get(url);
        }).start();
    }

    @JavascriptInterface
    public String http2PostJson(String url, String json) {
        w("http2PostJson: " + url + " " + json);
        String ret=HttpClient2.postJson(url, json);
        w("http2PostJson: " + ret);
        return ret;
    }

    @JavascriptInterface
    public void wsConnect(final String url) {
        w("wsConnect: " + url);
        // Socket events become AndroidWeb.ws* calls. Messages pass through toJsValue, so JSON text
        // arrives as a JavaScript value, while errors are always quoted as strings.
        MyWSClient.connect(url, new MyWSClient.Listener() {
            @Override
            public void onOpen() {
                mainActivity.evaluateJavascript("AndroidWeb.wsOpen()");
            }

            @Override
            public void onMessage(final String text) {
                // For example, the text {"n":1} becomes AndroidWeb.wsMessage({"n":1}), while a
                // quoted "hi" becomes AndroidWeb.wsMessage("hi").
                mainActivity.evaluateJavascript("AndroidWeb.wsMessage(" + toJsValue(text) + ")");
            }

            @Override
            public void onClose() {
                mainActivity.evaluateJavascript("AndroidWeb.wsClose()");
            }

            @Override
            public void onError(String err) {
                mainActivity.evaluateJavascript("AndroidWeb.wsError(" + JSONObject.quote(err) + ")");
            }
        });
    }

    @JavascriptInterface
    public void wsSend(String text) {
        w("wsSend: " + text);
        MyWSClient.send(text);
    }

    @JavascriptInterface
    public void wsClose() {
        w("wsClose");
        MyWSClient.close();
    }

    @JavascriptInterface
    public void udpSendMessage(final String message) {
        w("udpSendMessage: " + message);
        MyUDP2.sendBroadcast(message);
    }

    @JavascriptInterface
    public void udpSendMessageIp(String message, String ip) {
        w("udpSendMessageIp: " + message + " " + ip);
        MyUDP2.sendIp(message, ip);
    }

    @JavascriptInterface
    public void udpStartServer() {
        w("udpStartServer");
        // UDP payloads are quoted with JSONObject.quote, so the page always receives them as
        // strings.
        MyUDP2.startServer(mainActivity, new MyUDP2.MessageHandler() {
            @Override
            public void message(String data) {
                mainActivity.evaluateJavascript("AndroidWeb.udpReceiveMessage(" + JSONObject.quote(data) + ")");
            }
        });
    }

    @JavascriptInterface
    public void udpStopServer() {
        w("udpStopServer");
        MyUDP2.stopServer();
    }

    @JavascriptInterface
    public void udpStartListener() {
        w("udpStartListener");
        // Installs the same kind of handler on the same MyUDP2 server as udpStartServer, and
        // udpStopListener stops it the same way, so stopping through either pair stops both.
        MyUDP2.startServer(mainActivity, new MyUDP2.MessageHandler() {
            @Override
            public void message(String data) {
                mainActivity.evaluateJavascript("AndroidWeb.udpReceiveMessage(" + JSONObject.quote(data) + ")");
            }
        });
    }

    @JavascriptInterface
    public void udpStopListener() {
        w("udpStopListener");
        MyUDP2.stopServer();
    }

    @JavascriptInterface
    public String getIp() {
        String ret = mainActivity.device.getIp();
        w("getIp: " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getIpAndBroadcast() {
        String ret = mainActivity.device.getIpAndBroadcast();
        w("getIpAndBroadcast: " + ret);
        return ret;
    }

    @JavascriptInterface
    public void beaconInit(final String uuid) {
        w("beaconInit: " + uuid);
        MyBeacon.init(mainActivity, uuid);
    }

    @JavascriptInterface
    public void beaconSend(final String data) {
        w("beaconSend: " + data);
        MyBeacon.send(data);
    }

    @JavascriptInterface
    public void setVolumeStreamMusic(int volume /*0-100*/) {
        w("setVolumeStreamMusic: " + volume + "%");
        // volume is a percentage from 0 to 100; VolumeManager scales it to the stream's own range
        // and uses the activity as context only on its first call.
        VolumeManager.setVolumeStreamMusic(mainActivity, volume);
    }

    @JavascriptInterface
    public void setScreenBrightness(final int percent) {
        w("setScreenBrightness: " + percent + "%");
        // Posted to the UI thread like the other view updates, since bridge calls arrive on a
        // background thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.setScreenBrightness(percent);
            }
        });
    }

    @JavascriptInterface
    public void disableRecentApps(boolean disable) {
        w("disableRecentApps: " + disable);
    }

    @JavascriptInterface
    public void videoLoad(final String path, boolean loop) {
        w("videoLoad: " + path + ", " + loop);
        // The videoLoad forms and videoLoadPlayOnce differ only in the two flags handed to
        // loadVideo: (loop, true) here, (false, false) for the one-argument form, and (true,
        // false) for play-once.
        mainActivity.loadVideo(path, loop, true);
    }

    @JavascriptInterface
    public void videoLoad(final String path) {
        w("videoLoad: " + path);
        mainActivity.loadVideo(path, false, false);
    }

    @JavascriptInterface
    public void videoLoadPlayOnce(final String path) {
        w("videoLoadPlayOnce: " + path);
        mainActivity.loadVideo(path, true, false);
    }

    @JavascriptInterface
    public void videoLoadAnimation(final String animation) {
        w("videoLoadAnimation: " + animation);
        // The animation string goes to loadText, not loadVideo.
        mainActivity.loadText(animation);
    }

    @JavascriptInterface
    public void videoPlay() {
        w("videoPlay: ");
        mainActivity.playVideo(true);
    }

    @JavascriptInterface
    public void videoPlayOnce() {
        w("videoPlayOnce: ");
        mainActivity.playVideo(false);
    }

    @JavascriptInterface
    public void videoStop() {
        w("videoStop: ");
        mainActivity.stopVideo();
    }

    @JavascriptInterface
    public void videoStop(String click) {
        w("videoStop: " + click);
        // This overload records click in pref before stopping playback; the no-argument form only
        // stops.
        pref.addClick(click);
        mainActivity.stopVideo();
    }

    @JavascriptInterface
    public void videoSetBackground(int color) {
        w("videoSetBackground: " + color);
        mainActivity.setVideoBackground(color);
    }

    @JavascriptInterface
    public void audioLoad(final String filename) {
        w("audioLoad: " + filename);
        mainActivity.loadAudio(filename);
    }

    @JavascriptInterface
    public void audioPlay(final String filename) {
        w("audioPlay: " + filename);
        mainActivity.playAudio(filename);
    }

    @JavascriptInterface
    public void audioPlayRepeat(final String filename) {
        w("audioPlayRepeat: " + filename);
        mainActivity.playAudioRepeat(filename);
    }

    @JavascriptInterface
    public void audioStop() {
        w("audioStop: ");
        mainActivity.stopAudio();
    }

    @JavascriptInterface
    public void alertInit() {
        w("alertInit:");
        MyAlarm.init(mainActivity);
    }

    @JavascriptInterface
    public void alertTest(final String msg) {
        w("alertTest: "+msg);
        MyAlarm.test(msg);
    }

    @JavascriptInterface
    public void sonosInit(int volume) {
        w("sonosInit: " + volume);
        SonosClient.init(volume);
    }

    @JavascriptInterface
    public void sonosPlay(final String audioUrl) {
        w("sonosPlay: " + audioUrl);
        SonosClient.loadPlay(audioUrl);
    }

    @JavascriptInterface
    public void sonosPause() {
        w("sonosPause: ");
        SonosClient.pause();
    }

    @JavascriptInterface
    public void sonosVolume(int volume) {
        w("sonosVolume: " + volume);
        SonosClient.volume(volume);
    }

    @JavascriptInterface
    public void askPermissions(final String[] permissions) {
        w("askPermissions: " + permissions);
        mainActivity.askPermissions(permissions);
    }

    @JavascriptInterface
    public void setPref(String key, String value) {
        w("setPref: " + key + " " + value);
        pref.setPref(key, value);
    }

    @JavascriptInterface
    public void setPrefInt(String key, int value) {
        w("setPrefInt: " + key + " " + value);
        // Resolves to the int overload of MyPref.setPref, which is separate from the String
        // overload used by setPref above.
        pref.setPref(key, value);
    }

    @JavascriptInterface
    public String getPref(String key) {
        w("getPref: " + key);
        return pref.getPref(key);
    }

    @JavascriptInterface
    public int getNetworkType() {
        w("getNetworkType: ");
        // Returns the device's overrideNetworkType field as stored; no network query happens here.
        return mainActivity.device.overrideNetworkType;
    }

    @JavascriptInterface
    public void cameraTakeOnePicture() {
        w("cameraTakeOnePicture: ");
        // The JPEG arrives later through the callback, which passes the base64 text to
        // AndroidWeb.cameraTookOnePicture.
        MyCamera.takeOnePicture(mainActivity, new MyCamera.Callback() {
            @Override
            public void onJpeg(final String base64EncodedJpeg) {
                w("onJpeg - size: " + base64EncodedJpeg);
                mainActivity.evaluateJavascript("AndroidWeb.cameraTookOnePicture('" + base64EncodedJpeg + "')");
            }
        });
    }

    // ============================ AUDIENCE DETECTION ============================

    /**
     * Start audience detection with a JSON options string.
     * Results are passed to AndroidWeb.audienceUpdate while the activity is active.
     */
    @JavascriptInterface
    public void audienceStart(final String optionsJson) {
        w("audienceStart: config=" + optionsJson);
        w("audienceStart: ma: " + mainActivity.testInstance);
        // Results reach the page only while MainApplication reports an activity of mainActivity's
        // class as active. resultJson is spliced in unquoted, so the page evaluates it as
        // JavaScript instead of receiving it as a string.
        MyAudienceDetector.start(mainActivity, optionsJson, resultJson -> {
            if (MainApplication.isActivityActive(mainActivity.getClass()) ) {
                mainActivity.evaluateJavascript("AndroidWeb.audienceUpdate(" + resultJson + ")");
            }
        });
    }

    /**
     * Positional form without extra options.
     */
    @Deprecated
    @JavascriptInterface
    public void audienceStart(int cameraId, String models, boolean includeFrame, int intervalMs) {
        // Delegates with null options, which the five-argument form treats like a blank string and
        // replaces with an empty object.
        audienceStart(cameraId, models, includeFrame, intervalMs, null);
    }

    /**
     * Positional form: builds the options object and calls audienceStart(String json).
     * Extra options can be passed as the last JSON string.
     */
    @Deprecated
    @JavascriptInterface
    public void audienceStart(int cameraId, String models, boolean includeFrame, int intervalMs, String optionsJson) {
        // Positional values are written after parsing, so they override the same keys in
        // optionsJson: options {"cameraId":0,"x":1} with cameraId 2 give {"cameraId":2,"x":1,...}.
        // A null models is skipped, which keeps any models key already present in the options.
        try {
            JSONObject opt;
            if (optionsJson == null || optionsJson.trim().isEmpty()) {
                opt = new JSONObject();
            } else {
                opt = new JSONObject(optionsJson);
            }
            opt.put("cameraId", cameraId);
            if (models != null) opt.put("models", models);
            opt.put("includeFrame", includeFrame);
            opt.put("intervalMs", intervalMs);
            audienceStart(opt.toString());
        } catch (Exception e) {
            // Fall back to the basic options, without models and extra options.
            w("audienceStart(positional): bad options, ignoring them: " + e.getMessage());
            // Built by concatenation, so no parsing is needed: ints and booleans print as valid
            // JSON. For example, cameraId 1, includeFrame true and intervalMs 500 give
            // {"cameraId":1,"includeFrame":true,"intervalMs":500}.
            audienceStart("{\"cameraId\":" + cameraId + ",\"includeFrame\":" + includeFrame + ",\"intervalMs\":" + intervalMs + "}");
        }
    }

    @JavascriptInterface
    public void audienceStop() {
        w("audienceStop");
        MyAudienceDetector.stop();
    }

    /**
     * Pass new options to the detector.
     */
    @JavascriptInterface
    public void audienceConfigure(final String optionsJson) {
        w("audienceConfigure: config=" + optionsJson);
        MyAudienceDetector.configure(optionsJson);
    }

    /** Return the detector's last result. */
    @JavascriptInterface
    public String audienceGetLast() {
        String ret = MyAudienceDetector.getLast();
        w("audienceGetLast: " + ret);
        return ret;
    }

    /** Return the available models. */
    @JavascriptInterface
    public String audienceGetModels() {
        String ret = MyAudienceDetector.availableModels();
        w("audienceGetModels: " + ret);
        return ret;
    }

    @JavascriptInterface
    public void testCrash() {
        w("testCrash");
        mainActivity.testCrash();
    }

    @JavascriptInterface
    public void testSleep(boolean active, int minutesToSleep, int minutesToWake) {
        w("testSleep: "+active+" sleep="+minutesToSleep+" wake="+minutesToWake);
        pref.setTestSleep(active, minutesToSleep, minutesToWake);
        MainApplication.instance.setAlarmWake();
    }

    // --------------------------------------------------------------------
    // HTTPD
    // --------------------------------------------------------------------

    private MyHTTPServer.MessageHandler httpMessageHandler = new MyHTTPServer.MessageHandler() {
        @Override
        public void message(final String msg) {
            // Each server message is JSON-quoted, so it reaches AndroidWeb.httpMessage as one
            // string literal, whatever quotes or newlines it contains.
            w("MyHTTPServer.message: '" + msg + "'");
            mainActivity.evaluateJavascript("AndroidWeb.httpMessage(" + JSONObject.quote(msg) + ")");
        }

        @Override
        public void call(final String name, final String p1, final String p2) {
            // p2 has its CR and LF removed before it is logged and forwarded, so a body "a\r\nb"
            // reaches the page as "ab". p2 must not be null, since replaceAll is called on it.
            String p2OneLine = p2.replaceAll("\r", "")
                    .replaceAll("\n", "");
            w("MyHTTPServer.call: " + name + " " + p1 + " " + p2OneLine);
            mainActivity.evaluateJavascript("AndroidWeb.httpCall(" + JSONObject.quote(name) + "," + JSONObject.quote(p1) + "," + JSONObject.quote(p2OneLine) + ")");
        }
    };

    /**
     * Turns text into a JavaScript expression for evaluateJavascript. JSON objects, arrays,
     * numbers, booleans and null pass through as values, and any parsed string is re-quoted. Text
     * that fails to parse, or that has anything after its first value, is quoted whole. For
     * example, " 42 " gives 42, while "[1,2] x" gives the string "[1,2] x". A null argument
     * becomes the literal null.
     */
    private static String toJsValue(String text) {
        if (text == null) return "null";
        try {
            JSONTokener t = new JSONTokener(text.trim());
            Object v = t.nextValue();
            // Both fallbacks quote the original text, not the trimmed copy, so surrounding spaces
            // survive in the string the page receives.
            if (t.more()) return JSONObject.quote(text); // text after the value (also after '#' or '//'): not JSON
            if (v instanceof JSONObject || v instanceof JSONArray
                    || v instanceof Number || v instanceof Boolean || v == JSONObject.NULL) {
                return v.toString();
            }
            if (v instanceof String) {
                return JSONObject.quote((String) v);
            }
        } catch (Exception e) {
            // not JSON: pass as a string
        }
        return JSONObject.quote(text);
    }

    // --------------------------------------------------------------------
    // LOG
    // --------------------------------------------------------------------

    protected void w(String msg) {
        // Tags log lines with the runtime class's simple name, so a subclass logs under its own
        // name.
        Alog.w(getClass().getSimpleName(), msg);
    }
}
