package ag.bot.aris.tools;

import ag.bot.aris.G;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Locale;

/**
 * The device's last position for the ping and Settings, from the network and GPS providers.
 */
public class MyLocation {
    private static volatile Location last;
    private static LocationListener listener;

    /**
     * Starts location updates (every T.MIN_10 or 100 m) where G.allowLocation() and a location
     * permission allow; once a provider is listened to, later calls do nothing.
     */
    public static void init(Context c) {
        if (listener != null || !G.allowLocation()) return;
        if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            w("init: no permission");
            return;
        }
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        LocationListener ll = new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                w("onLocationChanged: " + l);
                last = l;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                if (!lm.isProviderEnabled(p)) continue;
                lm.requestLocationUpdates(p, T.MIN_10, 100, ll, Looper.getMainLooper());
                listener = ll;
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            } catch (Exception e) {
                w("init: " + p + " " + e.getMessage());
            }
        }
    }

    /** "latitude,longitude" with 5 decimals, "" before the first position. */
    public static String getLocation() {
        Location l = last;
        return l == null ? "" : String.format(Locale.US, "%.5f,%.5f", l.getLatitude(), l.getLongitude());
    }

    private static void w(String s) {
        Alog.w("MyLocation", s);
    }
}
