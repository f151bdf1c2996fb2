/*
 * Keeps one Bluetooth serial link to a paired device chosen by name and relays text both ways
 * between it and the page shown by MainActivity. connect records the activity and device name,
 * checks that the adapter is on and that permissions are granted, then setupDevice finds the
 * bonded device's address and setupConnection opens an RFCOMM socket on a background task. A
 * ConnectedThread then reads the socket and forwards each chunk to the page's JavaScript, while
 * write sends text the other way. All state is static, and a non-null connectedThread is what
 * counts as connected. connect must run before write, because write and setupDevice rely on the
 * activity, name and adapter that connect stores.
 */
package ag.bot.aris.tools;

import ag.bot.aris.activity.MainActivity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public class BTManager {

    /**
     * Set by connect once it gets past the already-connected check, then reused by setupDevice and
     * setupConnection.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Null means there is no link; it is set only by the background connect task and cleared by
     * cancelConnectedThread or the handler's onError.
     */
    private static ConnectedThread connectedThread;
    private static String deviceName;
    private static MainActivity ma;
    private static final int REQUEST_ENABLE_BT = 1; // bt enable
    private static final int MESSAGE_READ = 2;


    /**
     * Owns one connected socket: the constructor takes its streams, run loops on blocking reads
     * until a read throws, and close shuts the socket, which makes a blocked read throw and so
     * ends that loop.
     */
    private static class ConnectedThread extends Thread {
        private BluetoothSocket btSocket;

        private InputStream iStream;
        private OutputStream oStream;
        private ConnectedThreadHandler handler;

        public ConnectedThread(BluetoothSocket btSocket, ConnectedThreadHandler handler) {
            w("Create ConnectedThread");
            this.btSocket = btSocket;
            this.handler = handler;
            try {
                iStream = btSocket.getInputStream();
                oStream = btSocket.getOutputStream();
            } catch (IOException e) {
                // If the streams can't be got, the fields stay null and the error is reported to
                // the handler at once.
                w("Could not get streams");
                e.printStackTrace();
                handler.onError();
            }
        }

        public void run() {
            w("Run ConnectedThread");
            byte[] buffer = new byte[1024];
            int bytes;
            while (true) {
                try {
                    // read blocks until data arrives and each call yields at most 1024 bytes, so
                    // one message from the device may reach onRead split across calls or joined
                    // with the next one.
                    bytes = iStream.read(buffer);
                    if (bytes > 0) {
                        // Bytes are decoded as US-ASCII and trimmed, so a trailing newline or
                        // carriage return sent by the device is dropped.
                        String text = new String(buffer, 0, bytes, StandardCharsets.US_ASCII).trim();
                        handler.onRead(text);
                    }
                } catch (Exception e) {
                    // Any failure, including the exception a read throws after close, ends the
                    // loop and is reported through onError.
                    w("Disconnected");
                    handler.onError();
                    break;
                }
            }
        }

        public void write(String input) throws IOException {
            // Sends the string's bytes in the platform default charset; a failure goes up to
            // BTManager.write, which then drops the link.
            oStream.write(input.getBytes());
        }

        public void close() {
            try {
                btSocket.close();
            } catch (IOException e) {
                w("Could not close socket");
                e.printStackTrace();
            }
        }

        public interface ConnectedThreadHandler {
            void onRead(String text);
            void onError();
        }
    }

    public static void connect(Context context, String deviceName) {
        w("connect: " + deviceName);
        // The context must be a MainActivity; it is kept so later callbacks can show toasts and
        // run JavaScript on the page.
        ma = (MainActivity) context;
        w("connect: ma: " + ma.testInstance);
        // A live link is kept as it is, even when a different device name is given.
        if (connectedThread != null) {
            w("already connected: " + deviceName);
            return;
        }
        BTManager.deviceName = deviceName;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            ma.toast("Bluetooth not enabled");
            return;
        }
        // Both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must already be granted; they are only checked
        // here, not requested.
        if (ActivityCompat.checkSelfPermission(ma, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(ma, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            toastd("Bluetooth permissions not granted");
            return;
        }
        setupDevice();
    }

    public static boolean isConnected() {
        return connectedThread != null;
    }

    public static void write(String s) {
        w("write: " + s);
        // With no link the message is dropped and a new connection attempt is started, so the
        // caller has to send again once connected.
        if (connectedThread == null) {
            toastd("BT device not connected");
            setupDevice();
            return;
        }
        try {
            connectedThread.write(s);
        } catch (Exception e) {
            // A failed write closes and clears the link, so the next write starts a reconnect.
            toastd("Could not send BT message");
            cancelConnectedThread();
        }
    }

    private static void setupDevice() {
        w("setupDevice");
        // The address is looked up in the bonded list on every attempt, so a device that has since
        // been unpaired is reported as not found.
        String deviceAddress = getDeviceAddress(deviceName);
        if (deviceAddress == null) {
            toastd("BT device not found: " + deviceName);
            cancelConnectedThread();
            return;
        }
        setupConnection(deviceAddress);
    }



    private static final UUID MY_UUID = UUID.fromString ("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Builds the read and error handler, then runs the socket connect on an AsyncTask because
     * connect blocks; the outcome is toasted from onPostExecute on the UI thread.
     */
    private static void setupConnection(final String deviceAddress) {

        final ConnectedThread.ConnectedThreadHandler ctHandler = new ConnectedThread.ConnectedThreadHandler() {
            @Override
            public void onRead(String s) {
                w("BTManager.onRead: '" + s + "'");
                // Escaping keeps quotes or backslashes in device text from ending the JavaScript
                // string, e.g. it's is sent as AndroidWeb.sendBTMessage('it\'s').
                ma.evaluateJavascript("AndroidWeb.sendBTMessage('" + escapeJs(s) + "')");
            }
            @Override
            public void onError() {
                // Called from the reader thread, so it holds the same lock as
                // cancelConnectedThread on another thread.
                synchronized (BTManager.class) {
                    if (connectedThread != null) {
                        connectedThread.close();
                        connectedThread = null;
                    }
                }
            }
        };
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                BluetoothSocket btSocket = null;
                BluetoothDevice device;
                // Tasks run one after another, so one queued by an earlier write or connect may
                // already have made the link; a second socket is not opened then.
                if (connectedThread != null) {
                    return null;
                }
                try {
                    // Discovery is cancelled first because an ongoing scan slows the connect down.
                    bluetoothAdapter.cancelDiscovery();
                    device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    // MY_UUID is the Serial Port Profile service UUID, which the device must
                    // offer.
                    btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                    // Blocks until the device answers or the attempt fails, which is why this runs
                    // in doInBackground.
                    btSocket.connect();
                    w("Connected Socket");
                    connectedThread = new ConnectedThread(btSocket, ctHandler);
                    connectedThread.start();
                    w("BT device connected");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A socket whose connect failed is not held by connectedThread, so it is
                    // closed here.
                    if (btSocket != null) {
                        try {
                            btSocket.close();
                        } catch (IOException ce) {
                            w("Could not close socket");
                            ce.printStackTrace();
                        }
                    }
                    // Clears any thread set before the failure, so onPostExecute reports the
                    // device as not connected.
                    cancelConnectedThread();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (connectedThread != null) {
                    toastd("BT device connected: " + deviceName);
                } else {
                    toastd("BT device not connected: " + deviceName);
                }
            }
        };
        task.execute();
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String s) {
        // Backslashes are doubled first so that the ones added for quotes are not doubled again,
        // e.g. a\b'c becomes a\\b\'c.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String getDeviceAddress(String deviceName) {
        w("getDeviceAddress: " + deviceName);
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            w("device: " + device.getName() + " - " + device.getAddress());
            // Returns the address of the first bonded device whose name matches exactly, case
            // included; devices with no name are skipped, and null comes back when none matches.
            if (device.getName() != null && device.getName().equals(deviceName)) {
                return device.getAddress();
            }
        }
        return null;
    }


    /**
     * Synchronized on BTManager.class, the same lock onError takes, so the null check and the
     * clear happen as one step.
     */
    private static synchronized void cancelConnectedThread() {
        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }
    }

    /**
     * Shows a short message through the activity and logs it; connect must have set ma first.
     */
    public static void toastd(String txt) {
        ma.toastd(txt);
        w(txt);
    }

    private static void w(String m) {
        Alog.w("BTManager", m);
    }
}
