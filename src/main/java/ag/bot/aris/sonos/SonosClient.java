/*
 * Drives one Sonos speaker through static methods, each of which runs its device call on an
 * AsyncTask instead of the caller's thread. init must come first: it discovers a ZonePlayer over
 * SSDP, stores a SonosDevice for its IP address in the shared static field and sets its volume.
 * The other methods check that field and only log and return while it is null. Because init is
 * itself asynchronous, a call made right after it can still find the field null and be dropped.
 */
package ag.bot.aris.sonos;

import ag.bot.aris.G;
import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.T;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Wrapper Class for a single Sonos Device
 */
public class SonosClient {

    /**
     * Written only by AsyncInit and read by every other task; each successful init replaces the
     * previous device.
     */
    private static SonosDevice sonosDevice = null;

    public static void init(int volume) {
        // The int becomes a decimal string, for example 25 becomes "25", because the tasks take
        // String parameters. execute uses AsyncTask's serial executor, so these tasks run one at a
        // time in call order.
        new AsyncInit().execute("" + volume);
    }

    public static void load(String url) {
        // The null check runs on the caller's thread before the task is queued.
        if (sonosDevice == null) {
            logMessage("load: Sonos Device is null");
            return;
        }

        new AsyncLoad().execute(url);
    }

    public static void loadPlay(String url) {
        if (sonosDevice == null) {
            logMessage("load: Sonos Device is null");
            return;
        }

        new AsyncLoadPlay().execute(url);
    }

    public static void play() {
        if (sonosDevice == null) {
            logMessage("load: Sonos Device is null");
            return;
        }

        new AsyncPlay().execute();
    }

    public static void pause() {
        if (sonosDevice == null) {
            logMessage("load: Sonos Device is null");
            return;
        }

        new AsyncPause().execute();
    }

    public static void volume(int volume) {
        if (sonosDevice == null) {
            logMessage("load: Sonos Device is null");
            return;
        }

        new AsyncVolume().execute(""+volume);
    }

    private static void logMessage(String message) {
        Alog.w("SonosClient", message);
    }

    private static class AsyncInit extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            String volume = strings[0];

            try {
                // Waits up to one second for the first ZonePlayer answer; a null result leaves any
                // previous device unchanged.
                SSDPDevice device = SSDPClient.discoverOne(T.SEC, "urn:schemas-upnp-org:device:ZonePlayer:1");
                logMessage("Device: " + device);

                if (device == null) return null;

                sonosDevice = new SonosDevice(device.getIPAddress());
                sonosDevice.volume(volume);
                G.debug("SonosClient.init:"+device.getIPAddress());
            } catch (IOException e) {
                // Errors are only printed, so callers get no signal that init failed.
                e.printStackTrace();
            }

            return null;
        }
    }

    private static class AsyncLoad extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            sonosDevice.load(strings[0]);
            return null;
        }
    }

    private static class AsyncLoadPlay extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // Load and play share one task so that play is sent only after load has returned.
            sonosDevice.load(strings[0]);
            sonosDevice.play();
            return null;
        }
    }

    private static class AsyncPlay extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            sonosDevice.play();
            return null;
        }
    }

    private static class AsyncPause extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            sonosDevice.pause();
            return null;
        }
    }

    private static class AsyncVolume extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... volume) {
            sonosDevice.volume(volume[0]);
            return null;
        }
    }
}
