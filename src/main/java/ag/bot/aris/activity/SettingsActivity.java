/*
 * Settings screen that takes a shop key, an app key, up to three custom fields and a model string,
 * saves them to preferences and pings the server to connect the device. When the app key field is
 * hidden, onResume fetches an app list from the server. setAppFolders sorts that list into three
 * folders, and each folder's button opens a pick list; a pick fills the app key and the
 * custom-field hints from the same stored JSON. A successful ping stores the returned content,
 * then restarts, reboots or stops the app, or else schedules sync pings and shows the device and
 * server info. While permissions are granted the screen finishes itself on pause, and going back
 * saves the custom fields.
 */
package ag.bot.aris.activity;

import ag.bot.aris.Cust;
import ag.bot.aris.G;
import ag.bot.aris.MainApplication;
import ag.bot.aris.R;
import ag.bot.aris.tools.MyDevice;
import ag.bot.aris.tools.MyDialog;
import ag.bot.aris.tools.MyLocation;
import ag.bot.aris.tools.MyServer;
import ag.bot.aris.tools.T;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends MyActivity {

    private EditText etSKey, etAKey, etCField1, etCField2, etCField3, etModel;
    private TextView tAppName;
    private TextView tDevice, tDeviceN, tAndroid, tLang, tLocation;
    private TextView tBattery, tBatteryTemp, tStorage, tRam, tWifiLevel, tWifiSSID;
    private TextView tId, tAppVersion, tUver, tShop;
    private TextView tContent, tUrl, tTdif, tInstStatus, tData, tDataJson, tParam, tClicks, tDatac, tDebug, tError;
    private LinearLayout llSpinners, llInfo;
    /**
     * Starts true, and onResume overwrites it with the permission check result. The update menu
     * item also sets it to false, so onPause leaves the screen open while the installer is in
     * front.
     */
    private boolean permissionsOK = true;
    private TextView bf1, bf2, bf3;
    /**
     * The folders start empty so the length checks in mAppsHandler and ButtonAppListener work
     * before any app list arrives.
     */
    private String[] af1 = {}, af2 = {}, af3 = {};
    /**
     * Holds the last non-null app list from the server. getAppKey and getAppCfields read it, so
     * they need setAppFolders to have run first; they are only reached through pick lists built
     * after it.
     */
    private JSONObject joApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDecorFitsSystemWindows only exists from API level 30, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
        }
        setContentView(R.layout.activity_settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        etSKey = findViewById(R.id.etSKey);
        etSKey.setText(pref.getSKey());
        etSKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard();
            }
        });
        etAKey = findViewById(R.id.etAKey);
        etAKey.setText(pref.getAKey());
        tAppName = findViewById(R.id.t_app_name);
        tAppName.setText(pref.getAppName());
        w("app:" + pref.getAKey() + " " + pref.getAppName());
        etCField1 = findViewById(R.id.etCF1);
        etCField2 = findViewById(R.id.etCF2);
        etCField3 = findViewById(R.id.etCF3);
        etCField1.setText(pref.getCField1());
        etCField2.setText(pref.getCField2());
        etCField3.setText(pref.getCField3());

        llSpinners = findViewById(R.id.ll_spinners);
        llInfo = findViewById(R.id.ll_info);
        tDevice = findViewById(R.id.tDevice);
        tDeviceN = findViewById(R.id.tDeviceN);
        tAndroid = findViewById(R.id.tAndriod);
        tLang = findViewById(R.id.tLang);
        tLocation = findViewById(R.id.tLocation);
        tBattery = findViewById(R.id.tBattery);
        tStorage = findViewById(R.id.tStorage);
        tRam = findViewById(R.id.tRam);
        tBatteryTemp = findViewById(R.id.tBatteryTemp);
        tWifiLevel = findViewById(R.id.tWifiLevel);
        tWifiSSID = findViewById(R.id.tWifiSSID);
        tId = findViewById(R.id.tId);
        tAppVersion = findViewById(R.id.t_app_version);
        tUver = findViewById(R.id.t_uver);
        tShop = findViewById(R.id.t_shop);
        tContent = findViewById(R.id.tContent);
        tUrl = findViewById(R.id.tUrl);
        tTdif = findViewById(R.id.tTdif);
        tInstStatus = findViewById(R.id.tStatus);
        tData = findViewById(R.id.tData);
        tDataJson = findViewById(R.id.tDataJson);
        tParam = findViewById(R.id.tParam);
        tClicks = findViewById(R.id.tClicks);
        tDatac = findViewById(R.id.tDatac);
        tDebug = findViewById(R.id.tDebug);
        tError = findViewById(R.id.tError);

        etModel = findViewById(R.id.etModel);
        etModel.setText(pref.getEModel());

        // The stored parameter is a space-separated list of hint texts; an empty value hides all
        // three custom fields.
        setCFields(pref.getParamCfields());

        // The same flag also decides in onResume whether the app list is fetched, so the folder
        // buttons only get content when the typed app key is hidden.
        if (Cust.isAppKeyVisible()) {
            etAKey.setVisibility(View.VISIBLE);
            llSpinners.setVisibility(View.GONE);
        } else {
            etAKey.setVisibility(View.GONE);
            llSpinners.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.b_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doConnect();
            }
        });

        bf1 = findViewById(R.id.t_f1);
        bf2 = findViewById(R.id.t_f2);
        bf3 = findViewById(R.id.t_f3);
        if (Cust.isSW()) {
            bf1.setText("Smart Home Apps");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is only cleared here; nothing in this class sets it again.
        MainApplication.enableKiosk = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are requested again on every resume, and the result is persisted. The app
        // list is fetched only when they are granted and the app key field is hidden.
        permissionsOK = perm.askAllPermissions();
        pref.setPermissionsOK(permissionsOK);
        pref.setIsHomeApp(device.isDefaultHomeApp());
        if (permissionsOK && !Cust.isAppKeyVisible()) {
            MyServer.getApps(mAppsHandler);
        }
        // Location is set up here so that doConnect can read MyLocation.getLocation later.
        MyLocation.init(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While permissionsOK is false (permissions missing, or an update download started), the
        // activity survives being paused, so returning resumes the same screen.
        if (permissionsOK) {
            finish();
        }
    }

    /**************************************************
     * Menu
     **************************************************/
    @Override
    public void onBackPressed() {
        // Back saves only the custom fields; the keys and model are persisted only in doConnect
        // through setKeys.
        pref.setCField1(etCField1.getText().toString());
        pref.setCField2(etCField2.getText().toString());
        pref.setCField3(etCField3.getText().toString());
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed, so it saves the custom fields exactly as the
        // back key does.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        switch (id) {
            case R.id.settings_menu_info:
                // The info panel is refreshed from the current globals and preferences before it
                // is shown.
                setInfo();
                llInfo.setVisibility(View.VISIBLE);
                return true;
            case R.id.settings_menu_settings:
                MyDevice.startSettings(getApplicationContext());
                return true;
            case R.id.settings_menu_home:
                device.startDefaultHome();
                return true;
            case R.id.settings_menu_uninstall:
                // Device admin and the home launcher are switched off and the server is told
                // before anything else. The system settings app opens after five seconds.
                perm.disableDeviceAdmin();
                perm.disableHomeLauncher();
                toast("Uninstalling ..");
                MyServer.uninstall();
                timerTimeoutUI(T.SEC_5, new Runnable() {
                    @Override
                    public void run() {
                        MyDevice.startSettingsApp(SettingsActivity.this);
                    }
                });
                return true;
            case R.id.settings_menu_update:
                // Keeps onPause from finishing this screen while the download and install flow
                // takes over.
                permissionsOK = false;
                MyDevice.downloadInstallArisApk(this);
                return true;
            case R.id.settings_menu_exit:
                finishAffinity();
                MainApplication.instance.exit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**************************************************
     * Private
     **************************************************/
    private void doConnect() {
        final String shopKey = etSKey.getText().toString();
        final String appKey = etAKey.getText().toString();
        final String cField1 = etCField1.getText().toString();
        final String cField2 = etCField2.getText().toString();
        final String cField3 = etCField3.getText().toString();
        final String emodel = etModel.getText().toString();
        // Both keys must have at least three characters after trimming; for example " ab " trims
        // to "ab" (2) and is rejected. The untrimmed text is what gets stored.
        if (shopKey.trim().length() < 3) {
            toast("Enter a Shop ID");
            return;
        }
        if (appKey.trim().length() < 3) {
            toast("Enter an App ID");
            return;
        }
        toast("Connecting ..");
        hideKeyboard(etSKey);
        hideKeyboard(etAKey);
        hideKeyboard(etModel);
        // Keys and fields are saved before the ping, so they persist even if the ping then fails.
        pref.setKeys(shopKey, appKey, cField1, cField2, cField3, emodel);
        // get device info
        G.infoBatteryLevel = device.getBatteryLevel();
        G.infoBatteryTemp = device.getBatteryTemperature();
        G.infoStorageSize = device.getStorage();
        G.infoRamSize = device.getRam();
        G.infoWifiLevel = device.getWifiLevel();
        G.infoWifiSSID = device.getWifiSSID();
        G.infoLocation = MyLocation.getLocation();
        MyServer.ping(new MyServer.PingHandler() {
            @Override
            public void run(String error, String shop, String appName, String deviceName, String uver,
                            String content, String url, String data, String dataJson, String param, long tsClient,
                            String pushActive, String pushSilent, String restart, String reboot, String stop, String pushScreenshots) {
                w("MyServer.ping: push:" + pushActive + " " + pushSilent + " " + restart + " " + reboot + " " + stop + " " + pushScreenshots);
                // An error or an empty url aborts before anything is stored, so the previously
                // saved content stays in place.
                if (error != null) {
                    toast(error);
                    return;
                }
                if (url.length() == 0) {
                    toast("Could not find app url");
                    return;
                }
                pref.setContent(uver, shop, appName, deviceName, content, url, data, dataJson, param, tsClient, pushActive, pushSilent);
                // Only the first non-empty command among restart, reboot and stop runs. Sync pings
                // are scheduled and the connection is completed only when none is set.
                if (!T.empty(restart)) {
                    toast("Restarting ..");
                    MainApplication.instance.restartApp();
                } else if (!T.empty(reboot)) {
                    toast("Rebooting ..");
                    MainApplication.instance.reboot();
                } else if (!T.empty(stop)) {
                    toast("Stopping ..");
                    MainApplication.instance.exit();
                } else {
                    MainApplication.instance.setTimerSyncPing();
                    postConnect(shop);
                }
            }
        });
    }

    private void postConnect(String shop) {
        // The info panel and the custom-field hints are refreshed from the values the ping just
        // stored. The home launcher is then switched on or off to match the server parameter.
        setInfo();
        setCFields(pref.getParamCfields());
        if (pref.isParamHomeApp()) {
            perm.enableHomeLauncher();
        } else {
            perm.disableHomeLauncher();
        }
        // Confirming goes through onBackPressed, so the custom fields are saved and the screen
        // closes.
        dialog.confirm("Connected: " + shop, new MyDialog.Event() {
            @Override
            public void onOK(String input) {
                onBackPressed();
            }
        });
    }

    /**
     * Splits the hint list on single spaces: "Name Room" sets hints Name and Room, and the third
     * field is cleared and hidden. "A  B" yields the hints "A", "" and "B". With an empty list,
     * the fields are hidden but their text is kept.
     */
    private void setCFields(String s) {
        if (T.empty(s)) {
            etCField1.setVisibility(View.GONE);
            etCField2.setVisibility(View.GONE);
            etCField3.setVisibility(View.GONE);
        } else {
            String[] hints = s.split(" ");
            if (hints.length > 0) {
                etCField1.setHint(hints[0]);
                etCField1.setVisibility(View.VISIBLE);
            }
            if (hints.length > 1) {
                etCField2.setHint(hints[1]);
                etCField2.setVisibility(View.VISIBLE);
            } else {
                etCField2.setText("");
                etCField2.setVisibility(View.GONE);
            }
            if (hints.length > 2) {
                etCField3.setHint(hints[2]);
                etCField3.setVisibility(View.VISIBLE);
            } else {
                etCField3.setText("");
                etCField3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the device globals and the stored server values into the info views; the time
     * difference is shown with a " ms" suffix.
     */
    private void setInfo() {
        tDevice.setText(G.device);
        tAndroid.setText(G.androidVersion);
        tLang.setText(G.infoLanguage);
        tLocation.setText(G.infoLocation);
        tBattery.setText(G.infoBatteryLevel);
        tBatteryTemp.setText(G.infoBatteryTemp);
        tStorage.setText(G.infoStorageSize);
        tRam.setText(G.infoRamSize);
        tWifiLevel.setText(G.infoWifiLevel);
        tWifiSSID.setText(G.infoWifiSSID);
        tId.setText(G.infoAndroidId);
        tAppVersion.setText(G.aris);
        tDeviceN.setText(pref.getDeviceName());
        tContent.setText(pref.getContent());
        tUrl.setText(pref.getUrl());
        tTdif.setText(pref.getTdif() + " ms");
        tInstStatus.setText(pref.getInstallStatus());
        tData.setText(pref.getData());
        tDataJson.setText(pref.getDataJson());
        tParam.setText(pref.getParamAll());
        tClicks.setText(pref.getClicks());
        tDatac.setText(pref.getDatac());
        tDebug.setText(pref.getDebug());
        tError.setText(pref.getError());
        tShop.setText(pref.getShop());
        tAppName.setText(pref.getAppName());
    }

    /**************************************************
     * App button listener
     **************************************************/
    private class ButtonAppListener implements View.OnClickListener {
        /**
         * Only the third folder's button is built with askPass true, so only that folder needs a
         * password.
         */
        private boolean askPass = false;
        private CharSequence title;
        private String[] af;

        public ButtonAppListener(CharSequence title, String[] af) {
            this.title = title;
            this.af = af;
        }

        public ButtonAppListener(CharSequence title, String[] af, boolean askPass) {
            this(title, af);
            this.askPass = askPass;
        }

        @Override
        public void onClick(View v) {
            // An empty folder makes the button do nothing.
            if (af.length == 0) return;
            if (askPass) {
                dialog.password("Enter password", new MyDialog.Event() {
                    @Override
                    public void onOK(String input) {
                        // A wrong password silently does nothing; the list only opens after
                        // Cust.checkPasswordRestricted accepts the input.
                        if (Cust.checkPasswordRestricted(input)) {
                            show();
                        }
                    }
                });
            } else {
                show();
            }
        }

        private void show() {
            // The list shows the formatted names. A pick maps its name back to the app key and
            // custom-field hints by scanning joApps, so with duplicate names the first entry wins.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_spinner_dropdown_item, af);
            new AlertDialog.Builder(SettingsActivity.this).setTitle(title).setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    String selectedAppName = af[position];
                    String akey = getAppKey(selectedAppName);
                    String cfields = getAppCfields(selectedAppName);
                    w("Select App: " + selectedAppName + " " + akey + " " + cfields);
                    tAppName.setText(selectedAppName);
                    // The app key field may be hidden, but doConnect still reads the key from it.
                    etAKey.setText(akey);
                    setCFields(cfields);
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**************************************************
     * MyServer
     **************************************************/
    private MyServer.AppsHandler mAppsHandler = new MyServer.AppsHandler() {
        // Buttons are only ever made visible here and never hidden again. Each listener keeps the
        // folder array it was given at that moment.
        @Override
        public void run(final JSONObject mApps) {
            setAppFolders(mApps);
            // If all three folders are empty, the user gets a message and the buttons are left
            // untouched.
            if (af1.length + af2.length + af3.length == 0) {
                toast("Could not find apps");
                return;
            }

            if (af1.length > 0) {
                bf1.setVisibility(View.VISIBLE);
                bf1.setOnClickListener(new ButtonAppListener(bf1.getText(), af1));
            }
            if (af2.length > 0) {
                bf2.setVisibility(View.VISIBLE);
                bf2.setOnClickListener(new ButtonAppListener(bf2.getText(), af2));
            }
            if (af3.length > 0) {
                bf3.setVisibility(View.VISIBLE);
                bf3.setOnClickListener(new ButtonAppListener(bf3.getText(), af3, true));
            }
        }

        @Override
        public void error() {
            toast("Could not find any apps");
        }
    };

    /**
     * A null list is ignored, which keeps the previous folders and joApps. Entries in folder
     * "special" go to the second folder and "restricted" to the third; any other value, including
     * a missing one, goes to the first. Non-object entries are skipped.
     */
    private void setAppFolders(JSONObject mApps) {
        if (mApps == null) return;
        joApps = mApps;

        ArrayList<String> apps = new ArrayList<>(), apps2 = new ArrayList<>(), apps3 = new ArrayList<>();
        JSONArray list = mApps.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject app = list.optJSONObject(i);
                if (app != null) {
                    String name = Cust.formatAppName(app.optString("name"));
                    String folder = app.optString("folder");
                    if (T.eq(folder, "special")) {
                        apps2.add(name);
                    } else if (T.eq(folder, "restricted")) {
                        apps3.add(name);
                    } else {
                        apps.add(name);
                    }
                }
            }
        }
        af1 = apps.toArray(new String[0]);
        af2 = apps2.toArray(new String[0]);
        af3 = apps3.toArray(new String[0]);
    }

    /**
     * Scans the list linearly and compares formatted names the same way setAppFolders built them.
     * Returns "" when no entry matches or there is no list.
     */
    private String getAppKey(String appName) {
        JSONArray list = joApps.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject app = list.optJSONObject(i);
                if (app != null && T.eq(Cust.formatAppName(app.optString("name")), appName)) {
                    return app.optString("akey");
                }
            }
        }
        return "";
    }

    /**
     * Uses the same lookup as getAppKey but returns the entry's space-separated custom-field
     * hints, or "" when nothing matches.
     */
    private String getAppCfields(String appName) {
        JSONArray list = joApps.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject app = list.optJSONObject(i);
                if (app != null && T.eq(Cust.formatAppName(app.optString("name")), appName)) {
                    return app.optString("cfields");
                }
            }
        }
        return "";
    }
}
