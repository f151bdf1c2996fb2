/*
 * Finds an attached USB device by vendor id through Android's USB host API. It takes bulk IN and
 * OUT endpoints from the device's interfaces, claims the interface and starts a ConnectedThread
 * that reads packets in a loop. Each packet is reduced to its letters and digits and passed to the
 * activity's JavaScript through evaluateJavascript, while write sends text bytes over the OUT
 * endpoint from the caller's thread. All state lives in static fields shared by every caller, so
 * connect must run first to supply the activity and the UsbManager. A failed write clears
 * connectedThread, and the next write then runs device setup again.
 */
package ag.bot.aris.tools;

import ag.bot.aris.G;
import ag.bot.aris.activity.MainActivity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class USBManager {
    // Data is exchanged with the device using Bulk transfers on a pair of
    // Bulk UsbEndpoints (one IN, one OUT) of the device's UsbInterface.

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Set by every connect call and used for system services, receiver registration, toasts and
     * JavaScript calls; connect casts its Context, so that Context must be a MainActivity.
     */
    private static MainActivity mainActivity;
    private static UsbManager usbManager;
    /**
     * Non-null means a connection is running: connect then returns early and write sends through
     * it. The error handler sets it back to null so that a later write reconnects.
     */
    private static ConnectedThread connectedThread;
    /**
     * Vendor id filter, tested by substring against each device's decimal vendor id in
     * setupDevice; null accepts any device.
     */
    private static String vid;

    public static void connect(Context context, String vid) {
        log("connect: " + vid);
        USBManager.vid = vid;
        mainActivity = (MainActivity) context;
        log("connect: ma: " + mainActivity.testInstance);
        // The vid and activity above are stored even when a thread already exists, but they only
        // take effect at the next setupDevice call.
        if (connectedThread != null)
            return;

        usbManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
        setupDevice();
    }

    public static void write(String text) {
        log("write: " + text);
        // Without a connection the text is dropped and one setup attempt is made, so the caller
        // has to repeat the write once the device is connected.
        if (connectedThread == null) {
            debug("USB device not available");
            setupDevice();
            return;
        }
        connectedThread.write(text);
    }


    private static void setupDevice() {
        // Null until connect has run, so a write before any connect only logs.
        if (usbManager == null)
            return;

        // get a list of all the accessible USB devices and pick the one whose
        // vendor id matches (or any device when no vendor id is given)
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        log("setupDevice: " + deviceList.size());
        UsbDevice device = null;
        // HashMap iteration order is unspecified, and a later match overwrites an earlier one.
        // When several devices match, the last one visited is kept; with a null vid every device
        // matches, so the last one is used.
        for (UsbDevice usbDevice : deviceList.values()) {
            log("device: " + usbDevice);
            String vid = "" + usbDevice.getVendorId();
            log("device: vid: " + vid);
            // The vendor id is turned into its decimal string and tested with contains; for
            // example, a vid of "1027" selects a device reporting 1027.
            if (USBManager.vid!= null && USBManager.vid.contains(vid)){
                device = usbDevice;
            }
            if (USBManager.vid== null) {
                device = usbDevice;
            }
        }

        if (device == null) {
            toast("USB device not found");
        } else {
            // print out device details for debug
            log("setupDevice: v:" + device.getVendorId() + ".p:" + device.getProductId() + ".c:" + device.getDeviceClass() +
                    ".s:" + device.getDeviceSubclass() + ".p:" + device.getDeviceProtocol());
            // and try to connect
            setupConnection(device);
        }
    }

    // Set up the connection to the USB Device
    // - find the UsbEndpoint for each Interface
    // - create and start the ConnectedThread to handle USB communication
    @SuppressLint("UnspecifiedImmutableFlag")
    private static void setupConnection(UsbDevice d) {
        // check if we have permission to talk to this device...
        // ...if we don't, then ask for permission - this should prompt something on-screen
        boolean perm = usbManager.hasPermission(d);
        log("perm:" + perm);
        // The permission request is asynchronous and the receiver only logs the answer, so
        // execution continues into the endpoint search without waiting. A later connect or write
        // is what retries after the user grants access.
        if (!perm) {
            toast("No permission to access USB device");
            // From API 33 the three-argument registerReceiver is used with RECEIVER_NOT_EXPORTED,
            // keeping the receiver closed to broadcasts from other apps. Older releases use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mainActivity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
            } else {
                mainActivity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            }

            // The broadcast Intent carries ACTION_USB_PERMISSION, the same action the receiver's
            // IntentFilter listens for, so the two must stay equal for the reply to arrive.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(mainActivity, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(d, permissionIntent);
        }

        try {
            // set up our 2 UsbEndpoints
            UsbInterface usbInterface = null;
            UsbEndpoint epIN = null;
            UsbEndpoint epOUT = null;

            // After the loop below, usbInterface holds the device's last interface, while epIN and
            // epOUT hold the last bulk IN and OUT endpoints seen on any interface.
            log("setupConnection: getInterfaceCount:" + d.getInterfaceCount());
            // we have a list of UsbInterfaces, so check each one for Bulk UsbEndpoints
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                usbInterface = d.getInterface(i);
                log("usbi: " + usbInterface.toString());
                log("usbi.ic:" + usbInterface.getInterfaceClass());
                log("usbi enpoints:" + usbInterface.getEndpointCount());
                // if we find Bulk endpoints, then record a reference to them
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
                    log("usbe: " + usbEndpoint.toString() + " " + usbEndpoint.getType() + " " + usbEndpoint.getDirection());
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
                            epIN = usbEndpoint;
                        if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                            epOUT = usbEndpoint;
                    }
                }
            }
            log("setupConnection: check:" + (usbInterface != null) + ".." + (epIN != null) + ".." + (epOUT != null));

            // if all went well, and we have an interface and two endpoints...
            // then open a connection to the interface
            if (usbInterface != null && epIN != null && epOUT != null) {
                // When this returns null, no thread is created and connectedThread stays null, so
                // the next write tries setup again.
                UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(d);
                log("udc:" + usbDeviceConnection);
                if (usbDeviceConnection == null) {
                    toast("USB Device Connection is null");
                    log("USB Device Connection is null");
                    return;
                }

                // claim the interface, and create the connected thread
                usbDeviceConnection.claimInterface(usbInterface, true);
                // onRead places data inside a single-quoted JavaScript literal; run only passes
                // letters and digits, so no quote or backslash can end that literal. onError runs
                // on whichever thread called write: it closes the connection and clears
                // connectedThread so the next write calls setupDevice.
                ConnectedThread.ConnectedThreadHandler h = new ConnectedThread.ConnectedThreadHandler() {
                    @Override
                    public void onRead(String data) {
                        log("USBManager.onRead: '" + data + "'");
                        mainActivity.evaluateJavascript("AndroidWeb.sendUSBMessage('" + data + "')");
                    }

                    @Override
                    public void onError() {
                        connectedThread.close();
                        connectedThread = null;
                        debug("ConnectedThread.onError");
                    }
                };
                // The thread shares the opened connection with write. The claimInterface call
                // above passes true to detach any kernel driver before the interface is used.
                connectedThread = new ConnectedThread(usbDeviceConnection, epIN, epOUT, h);
                connectedThread.start();
                // and once all is done, we can start Tx and Rx'ing data to the USB device
                toast("USB device connected");
            } else {
                toast("USB device not compatible");
                log("USB device not compatible");
            }
        } catch (Exception e) {
            // Any exception during the endpoint search, opening or claiming ends here with a
            // toast, and connectedThread keeps its previous value.
            log("ERROR: " + e.toString());
            toast("USB device not connected");
            e.printStackTrace();
        }
    }

    // implement the BroadcastReceiver to handle any USB permission granted flag
    private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        // Only logs the outcome; a granted permission does not start a connection by itself. The
        // receiver is unregistered once the answer arrives, which also drops the registrations
        // repeated by later attempts.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            log("permission granted: " + usbDevice);
                        }
                    } else {
                        log("permission denied: " + usbDevice);
                    }
                }
            }
        }
    };

    // Separate Thread for the Rx'ing and Tx'ing of data over the USB
    private static class ConnectedThread extends Thread {
        /**
         * The endpoints, connection and handler are set once by the constructor, and close sets
         * the first three to null.
         */
        private UsbEndpoint usbEndpointIn;
        private UsbEndpoint usbEndpointOut;
        private UsbDeviceConnection usbDeviceConnection;
        private ConnectedThreadHandler handler;

        // pass in the reference to the UsbDeviceConnection and the UsbEndpoints
        public ConnectedThread(UsbDeviceConnection connection, UsbEndpoint epIn, UsbEndpoint epOut, ConnectedThreadHandler h) {
            usbDeviceConnection = connection;
            usbEndpointIn = epIn;
            usbEndpointOut = epOut;
            handler = h;
        }

        public void run() {
            log("ConnectedThread.run");
            // close, run by a failed write on another thread, nulls the fields, so the loop keeps
            // its own references
            final UsbDeviceConnection connection = usbDeviceConnection;
            final UsbEndpoint endpointIn = usbEndpointIn;
            // send the initialisation requests to the device
            connection.controlTransfer(0x21, 3, 115200, 0, null, 0, 0);
            connection.controlTransfer(0x21, 34, 0, 0, null, 0, 0);
            connection.controlTransfer(0x21, 32, 0, 0, new byte[]{(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08}, 7, 0);
            log("Run size: " + endpointIn.getMaxPacketSize());
            StringBuilder lineBuffer = new StringBuilder();
            // Each pass allocates a fresh zeroed buffer of one maximum packet and waits up to 1000
            // ms for it. A negative result after the full wait, a timeout, skips the pass; one
            // that comes sooner means the device is gone, so the connection is closed (the next
            // write then fails and drops it) and the loop ends. The loop also ends once close ran.
            while (usbDeviceConnection != null) {
                // Read data and do something
                final int maxPacketSize = endpointIn.getMaxPacketSize();
                final byte[] buffer = new byte[maxPacketSize];
                final long start = SystemClock.elapsedRealtime();
                int r = connection.bulkTransfer(endpointIn, buffer, maxPacketSize, T.SEC);
                if (r < 0 && SystemClock.elapsedRealtime() - start < T.SEC) {
                    connection.close();
                    break;
                }
                if (r < 0) continue;
                // Only the first r bytes are decoded into lineBuffer. The inner loop then cuts out
                // each CRLF-terminated line: "OK\r\nAB" logs "OK" and keeps "AB" for the next
                // packet. These lines are only logged.
                lineBuffer.append(new String(buffer, 0, r, StandardCharsets.US_ASCII));
                // log every complete CRLF-terminated line received so far
                while (true) {
                    int end = lineBuffer.indexOf("\r\n");
                    if (end == -1) break;
                    String line = lineBuffer.substring(0, end);
                    lineBuffer.delete(0, end + 2);
                    log("Read line:" + line);
                }
                // raw decodes the whole buffer with the default charset, including the zero bytes
                // past r. The filter below removes those zero bytes along with everything that is
                // not an ASCII letter or digit; for example, "T1:25\r\n" becomes "T125".
                String raw = new String(buffer);
                log("Read:" + r + ":" + raw);
                String hex = bytesToHex(buffer, r);
                log("Read hex:" + hex);
                String ascii = bytesToAscii(buffer, r);
                log("Read asc:" + ascii);
                String s = raw.replaceAll("[^a-zA-Z0-9]", "");
                log("Read:" + s);
                if (T.empty(s)) continue;
                // Delivery is per packet, not per line, so a message split across two packets
                // reaches onRead as two strings.
                handler.onRead(s);
            }
        }

        public void write(final String text) {
            log("c write:" + text);
            // write data to the device using the UsbEndpoint and the bulkTransfer method
            byte[] b = text.getBytes();
            // A timeout of 0 waits until the transfer ends, and text.getBytes uses the platform
            // default charset.
            int r = usbDeviceConnection.bulkTransfer(usbEndpointOut, b, b.length, 0);
            log("c write r:" + r);
            if (r < 0) {
                // A negative result closes the connection through the handler, which also clears
                // connectedThread in USBManager.
                handler.onError();
            }
        }

        /**
         * Releases the USB connection; onError drops the thread reference right after calling
         * this.
         */
        public void close() {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
            usbEndpointOut = null;
            usbEndpointIn = null;
        }

        public interface ConnectedThreadHandler {
            void onError();

            void onRead(String data);
        }
    }


    private static void log(String text) {
        Alog.w("USBManager", text);
    }

    private static void toast(String text) {
        // Toast.makeText needs mainActivity, which connect sets before any path can reach here.
        Toast.makeText(mainActivity, text, Toast.LENGTH_LONG).show();
        log(text);
    }

    private static void debug(String t) {
        // Messages reach the activity's slog only when G.isAppDebug is true and an activity is
        // known.
        if (G.isAppDebug) {
            if (mainActivity != null)
                mainActivity.slog(t);
        }
    }

    // space separated lowercase hex bytes
    private static String bytesToHex(byte[] bytes, int count) {
        // Masking with 0xFF stops negative bytes from sign-extending, and single digits get a
        // leading zero. For example, {0x0A, (byte) 0xFF} with count 2 gives "0a ff" once trim
        // drops the last space.
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < count; j++) {
            String hex = Integer.toHexString(bytes[j] & 0xFF);
            if (hex.length() == 1)
                sb.append('0');
            sb.append(hex);
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    private static String bytesToAscii(byte[] bytes, int count) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < count; j++) {
            // Each byte maps to the char with the same code from 0 to 255, and control characters
            // become '.'; for example, {0x41, 0x0D} gives "A.".
            char c = (char) (bytes[j] & 0xFF);
            if (Character.isISOControl(c))
                sb.append('.');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    // hex dump with 8 bytes per line followed by their printable characters
    public static String dumpHexString(byte[] array, int offset, int length) {
        // The caller must keep offset + length within array. A full row of 8 hex pairs gets its
        // characters and newline only when a ninth byte arrives, so the final row, full or
        // partial, is completed after the loop.
        StringBuilder result = new StringBuilder();

        byte[] line = new byte[8];
        int lineIndex = 0;

        for (int i = offset; i < offset + length; i++) {
            if (lineIndex == 8) {
                for (int j = 0; j < 8; j++) {
                    // The strict bounds treat space and '~' as unprintable, so both show as '.'.
                    if (line[j] > ' ' && line[j] < '~') {
                        result.append(new String(line, j, 1));
                    } else {
                        result.append(".");
                    }
                }
                result.append("\n");
                lineIndex = 0;
            }

            byte b = array[i];
            // The uppercase HEX_DIGITS table is indexed by each nibble, so this dump is uppercase
            // while bytesToHex is lowercase.
            result.append(HEX_DIGITS[(b >>> 4) & 0x0F]);
            result.append(HEX_DIGITS[b & 0x0F]);
            result.append(" ");

            line[lineIndex++] = b;
        }

        // Each missing byte of the last row is padded with three spaces so its characters line up.
        // Length 10 gives one full row, then 2 pairs, 18 spaces and 2 characters; length 0 yields
        // 24 spaces.
        for (int i = 0; i < 8 - lineIndex; i++) {
            result.append("   ");
        }
        for (int i = 0; i < lineIndex; i++) {
            if (line[i] > ' ' && line[i] < '~') {
                result.append(new String(line, i, 1));
            } else {
                result.append(".");
            }
        }

        return result.toString();
    }

    final private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

}
