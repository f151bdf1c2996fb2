/*
 * Connects to a USB device chosen by decimal vendor id through Android's USB host API, taking bulk
 * IN and OUT endpoints only from interfaces whose class is 10. A ConnectedThread sends three
 * control transfers, then loops reading one packet at a time. Each packet is stripped to letters
 * and digits, and non-empty results go to the activity's JavaScript; write sends text over the OUT
 * endpoint from the caller's thread. State sits in static fields, so connect must run before
 * write, and a failed write clears connectedThread so the next write sets the device up again.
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
import android.os.SystemClock;
import android.widget.Toast;

import java.util.HashMap;

public class USBManager_old {
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static MainActivity mainActivity;
    private static UsbManager usbManager;
    /**
     * Non-null while a connection runs: connect returns early, write sends through it, and onError
     * resets it to null.
     */
    private static ConnectedThread connectedThread;
    /**
     * Matched with contains against each device's decimal vendor id; null accepts any device.
     */
    private static String vid;

    public static void connect(Context context, String vid) {
        log("connect: " + vid);
        USBManager_old.vid = vid;
        mainActivity = (MainActivity) context;
        log("connect: ma: " + mainActivity.testInstance);
        // vid and mainActivity are updated before this check, so they apply to the next setup even
        // while a thread already runs.
        if (connectedThread != null)
            return;

        usbManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
        setupDevice();
    }

    public static void write(String text) {
        log("write: " + text);
        // The text is dropped when no connection exists; this call only tries to set one up.
        if (connectedThread == null) {
            debug("USB device not available");
            setupDevice();
            return;
        }
        connectedThread.write(text);
    }


    private static void setupDevice() {
        if (usbManager == null)
            return;

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        log("setupDevice: " + deviceList.size());
        UsbDevice device = null;
        // When several devices match, the last one in the map's unspecified order wins; with a
        // null vid that is simply the last device.
        for (UsbDevice usbDevice : deviceList.values()) {
            log("device: " + usbDevice);
            String vid = "" + usbDevice.getVendorId();
            log("device: vid: " + vid);
            if (USBManager_old.vid != null && USBManager_old.vid.contains(vid)) {
                device = usbDevice;
            }
            if (USBManager_old.vid == null) {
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

    @SuppressLint("UnspecifiedImmutableFlag")
    private static void setupConnection(UsbDevice d) {
        boolean perm = usbManager.hasPermission(d);
        log("perm:" + perm);
        // requestPermission returns at once and the receiver only logs the reply, so the endpoint
        // search below runs without waiting. A later connect or write is what retries.
        if (!perm) {
            toast("No permission to access USB device");
            mainActivity.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));

            // The Intent's action equals the IntentFilter's action, which is how the reply reaches
            // usbReceiver.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(mainActivity, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(d, permissionIntent);
        }

        try {
            // set up our 2 UsbEndpoints
            UsbInterface usbInterface = null;
            UsbEndpoint epIN = null;
            UsbEndpoint epOUT = null;

            log("setupConnection: getInterfaceCount:" + d.getInterfaceCount());
            // we have a list of UsbInterfaces, so check each one for Bulk UsbEndpoints
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface intf = d.getInterface(i);
                log("usbi: " + intf.toString());
                log("ic:" + intf.getInterfaceClass());
                // Interfaces of any other class are skipped. usbInterface therefore ends as the
                // last class-10 interface, and the endpoints are the last bulk IN and OUT found
                // among those interfaces.
                if (intf.getInterfaceClass() != 10)
                    continue;
                // if we find Bulk endpoints, then record a reference to them
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    log("usbe: " + ep.toString() + " " + ep.getType() + " " + ep.getDirection());
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                            epIN = ep;
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
                            epOUT = ep;
                    }
                }
                usbInterface = intf;
            }
            log("setupConnection: check:" + (usbInterface != null) + ".." + (epIN != null) + ".." + (epOUT != null));

            // if all went well, and we have an interface and two endpoints...
            // then open a connection to the interface
            if (usbInterface != null && epIN != null && epOUT != null) {
                // A null connection leaves connectedThread null, so the next write calls
                // setupDevice again.
                UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(d);
                log("udc:" + usbDeviceConnection);
                if (usbDeviceConnection == null) {
                    toast("USB Device Connection is null");
                    log("USB Device Connection is null");
                    return;
                }

                // claim the interface, and create the connected thread
                usbDeviceConnection.claimInterface(usbInterface, true);
                // run only forwards letters and digits, so data cannot break out of the
                // single-quoted JavaScript string. onError runs on the thread that called write,
                // closes the connection and clears connectedThread.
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
                // claimInterface with true, called above, detaches a kernel driver before the
                // thread starts sharing the connection with write.
                connectedThread = new ConnectedThread(usbDeviceConnection, epIN, epOUT, h);
                connectedThread.start();
                // and once all is done, we can start Tx and Rx'ing data to the USB device
                toast("USB device connected");
            } else {
                toast("USB device not compatible");
                log("USB device not compatible");
            }
        } catch (Exception e) {
            // Any exception in the search, opening or claiming ends the attempt with a toast, and
            // connectedThread is left unchanged.
            log("ERROR: " + e.toString());
            toast("USB device not connected");
            e.printStackTrace();
        }
    }

    // implement the BroadcastReceiver to handle any USB permission granted flag
    private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        // Only logs the reply; it does not start a connection. The receiver is unregistered once
        // the reply arrives, which also drops the registrations repeated by later attempts.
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
            connection.controlTransfer(0x40, 0, 0, 0, null, 0, 0);
            connection.controlTransfer(0x40, 0, 1, 0, null, 0, 0);
            connection.controlTransfer(0x21, 34, 1, 0, null, 0, 0);
            // start this Thread's loop
            // here we use the bulkTransfer blocking method to read() and write()
            // data to the device. The loop ends once close ran.
            while (usbDeviceConnection != null) {
                // Read data and do something
                final int maxPacketSize = endpointIn.getMaxPacketSize();
                // Each pass waits up to 1000 ms. Because the buffer is new and zeroed, a timeout
                // leaves only zero bytes, which the filter below removes, so nothing is forwarded.
                // A failure that comes sooner means the device is gone: the connection is closed
                // (the next write then fails and drops it) and the loop ends.
                final byte[] buffer = new byte[maxPacketSize];
                final long start = SystemClock.elapsedRealtime();
                int r = connection.bulkTransfer(endpointIn, buffer, maxPacketSize, T.SEC);
                if (r < 0 && SystemClock.elapsedRealtime() - start < T.SEC) {
                    connection.close();
                    break;
                }
                // The whole buffer is decoded with the default charset and every non-alphanumeric
                // character is removed; for example, "A-5\r\n" becomes "A5". A message spanning
                // two packets arrives as two strings.
                String s = new String(buffer).replaceAll("[^a-zA-Z0-9]", "");
                if (T.empty(s)) continue;
                handler.onRead(s);
            }
        }

        public void write(final String text) {
            log("c write:" + text);
            // write data to the device using the UsbEndpoint and the bulkTransfer method
            byte[] b = text.getBytes();
            // A timeout of 0 waits until the transfer ends; a negative result hands control to
            // onError, which closes this connection.
            int r = usbDeviceConnection.bulkTransfer(usbEndpointOut, b, b.length, 0);
            log("c write r:" + r);
            if (r < 0) {
                handler.onError();
            }
        }

        /**
         * Releases the connection and drops the references to the endpoints.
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
        Alog.w("USBManager_old", text);
    }

    private static void toast(String text) {
        // mainActivity is set by connect before any path can reach here.
        Toast.makeText(mainActivity, text, Toast.LENGTH_LONG).show();
        log(text);
    }

    private static void debug(String t) {
        // Output goes to the activity only when G.isAppDebug is true and an activity is known.
        if (G.isAppDebug) {
            if (mainActivity != null)
                mainActivity.slog(t);
        }
    }

}
