package ag.bot.aris;

import ag.bot.aris.kiosk.KioskApplication;
import ag.bot.aris.tools.MyLocation;
import ag.bot.aris.tools.MyScreenshots;
import ag.bot.aris.tools.MyServer;
import ag.bot.aris.tools.T;
import ag.bot.aris.tools.TT;

import android.content.pm.PackageManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainApplication extends KioskApplication{
    public static MainApplication instance;
    private Timer timerSyncPing;
    private long timerSyncPingMin;

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;

        // Order matters: Cust.init sets custTag, which G.init reads when building G.aris.
        Cust.init(getApplicationInfo().nonLocalizedLabel, pref);
        G.isAppDebug = pref.isParamDebug();
        G.init();
        w("onCreate: '" + G.androidVersion + " " + G.aris +"'");

        setTimerSyncPing();

        toastd("MainApplication.onCreate");
        MyLocation.init(getApplicationContext());
    }

    /**
     * Safe to call repeatedly: the timer is rebuilt only when the configured interval in minutes
     * changes. The first call always builds it, since the field starts at 0, unless the setting is
     * also 0.
     */
    public void setTimerSyncPing(){
        long timerMin = pref.getParamSync();
        w("setTimerSyncPing: old:" + timerSyncPingMin + " - new:" + timerMin);
        if (timerSyncPingMin == timerMin) {
            w("setTimerSyncPing: return");
            return;
        }

        if (timerSyncPing !=null){
            w("setTimerSyncPing: cancel old timer");
            timerCancel(timerSyncPing);
        }

        // Saving the interval before scheduling means a later call with the same value returns
        // early, which keeps a single timer alive.
        timerSyncPingMin = timerMin;
        // A sync value of 0 gives a zero interval, which makes the jitter modulo divide by zero.
        long timerInterval = T.MIN * timerMin;
        long timerJitter = G.deviceJitterMs(timerInterval);
        w("setTimerSyncPing: " + timerJitter + " " + timerInterval);
        // The first run comes after 5 s plus the per-device jitter, so devices sharing a setting
        // do not all ping at once.
        timerSyncPing = timerInterval(T.SEC_5 + timerJitter, timerInterval, new TimerTask(){
            @Override
            public void run(){
                ping();
            }
        });
    }

    private boolean testSennco(){
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.sennco.senncodpc", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }

    private void ping(){
        w("ping: " + new Date());
        // Pings outside the time window and with no stored data are skipped, but the timer keeps
        // running.
        if (!TT.timeBetween(600, 2300)) return;
        if (!pref.hasData())return;

        // Device info is refreshed just before each ping so the server gets current values.
        pref.setIsHomeApp(device.isDefaultHomeApp());
        G.infoBatteryLevel = device.getBatteryLevel();
        G.infoBatteryTemp = device.getBatteryTemperature();
        G.infoWifiLevel = device.getWifiLevel();
        G.infoWifiSSID = device.getWifiSSID();
        G.infoLocation = MyLocation.getLocation();
        G.infoStorageSize = device.getStorage();
        G.infoRamSize = device.getRam();

        MyServer.ping(new MyServer.PingHandler(){
            @Override
            public void run(String error, String shop, String appName, String deviceName, String uver, String content, String url, String data, String dataJson, String param, long tsClient, String pushActive, String pushSilent, String restartFlag, String rebootFlag, String stopFlag, String pushScreenshots){
                w("MyServer.ping: pushRestart:" + restartFlag + ", pushReboot:" + rebootFlag + ", pushStop:" + stopFlag);
                // return if error
                if (error != null) return;

                // store data
                pref.setContent(uver, shop, appName, deviceName, content, url, data, dataJson, param, tsClient, pushActive, pushSilent);

                // restart, reboot or stop if requested
                if (!T.empty(restartFlag)) {
                    toast("Restarting ..");
                    instance.restartApp();
                } else if (!T.empty(rebootFlag)){
                    toast("Rebooting ..");
                    instance.reboot();
                } else if (!T.empty(stopFlag)){
                    toast("Stopping ..");
                    instance.exit();
                } else {
                    //------  MyScreenshots ------
                    if (!T.empty(pushScreenshots)){
                        // A screenshot value that is present but not numeric falls back to 3.
                        int n = 3;
                        try {
                            n = Integer.parseInt(pushScreenshots);
                        } catch (NumberFormatException ignored) {
                        }
                        MyScreenshots.counter = n;
                        w("ping: MyScreenshots.counter=" + n);
                    }
                    // Picks up any sync-interval change that may have come with the new data.
                    setTimerSyncPing();
                }
            }
        });
    }
}
