package ag.bot.aris.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static device actions: Android's settings screens and installing an APK from the network.
 */
public class MyDevice {
    private static final String ACTION_INSTALL_STATUS = "ag.bot.aris.INSTALL_STATUS";

    public static void startSettings(Context c) {
        c.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** This app's details screen, where the user uninstalls it. */
    public static void startSettingsApp(Activity a) {
        a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName())));
    }

    /** The app's own APK from the backend. */
    public static void downloadInstallArisApk(Activity a) {
        downloadInstallApk(a, MyServer.urlBot() + "aris/aris.apk");
    }

    /** Downloads url through MyDownload, then hands the APK to the package installer. */
    public static void downloadInstallApk(final Activity a, String url) {
        w("downloadInstallApk: " + url);
        MyDownload.downloadFile(a, url, new MyDownload.Event() {
            @Override
            public void onOK(File file) {
                install(a.getApplicationContext(), file);
            }

            @Override
            public void onFail(String message) {
                w("downloadInstallApk: failed " + message);
            }
        });
    }

    /**
     * Installs through a PackageInstaller session. A device owner installs silently; otherwise the
     * installer asks the user, whose confirmation screen the status receiver opens.
     */
    private static void install(final Context c, File apk) {
        w("install: " + apk + " " + apk.length());
        try {
            PackageInstaller pi = c.getPackageManager().getPackageInstaller();
            int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session s = pi.openSession(id);
            try (InputStream in = new FileInputStream(apk); OutputStream out = s.openWrite("aris.apk", 0, apk.length())) {
                byte[] b = new byte[64 * 1024];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                s.fsync(out);
            }
            BroadcastReceiver br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    w("install: status " + status + " " + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        try {
                            c.unregisterReceiver(this);
                        } catch (IllegalArgumentException e) { // a status already ended it
                        }
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                c.registerReceiver(br, new IntentFilter(ACTION_INSTALL_STATUS), Context.RECEIVER_NOT_EXPORTED);
            } else {
                c.registerReceiver(br, new IntentFilter(ACTION_INSTALL_STATUS));
            }
            Intent i = new Intent(ACTION_INSTALL_STATUS).setPackage(c.getPackageName());
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            s.commit(PendingIntent.getBroadcast(c, id, i, flags | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            s.close();
        } catch (Exception e) {
            w("install: " + e);
        }
    }

    private static void w(String s) {
        Alog.w("MyDevice", s);
    }
}
