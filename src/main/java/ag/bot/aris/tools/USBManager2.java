/*
 * Opens a USB serial device through the usb-serial-for-android library. connect takes the first
 * driver the default prober recognizes, opens its port 0 at 115200 baud with 8 data bits, 1 stop
 * bit and no parity, and raises DTR and RTS. A SerialInputOutputManager then reads on its own
 * thread and calls onNewData, which escapes the text and passes it to the page's JavaScript on the
 * UI thread. write sends bytes through the same static port. When permission is missing, connect
 * only requests it and returns, so it has to be called again after the user agrees.
 */
package ag.bot.aris.tools;

import ag.bot.aris.G;
import ag.bot.aris.activity.MainActivity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.List;

public class USBManager2 implements SerialInputOutputManager.Listener {
    private static MainActivity mainActivity;
    /**
     * Assigned before open, so after a failed open it is non-null but closed; isConnected
     * therefore also checks isOpen.
     */
    private static UsbSerialPort port;

    public static void connect(MainActivity activity) {
        log("connect:");
        mainActivity = activity;

        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        if (drivers.isEmpty()) {
            activity.toast("No USB device found");
            return;
        }

        // Risky - might connect to wrong one
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice device = driver.getDevice();
        // Returns without opening the device; the requested broadcast carries
        // ACTION_USB_PERMISSION.
        if (!manager.hasPermission(device)) {
            activity.toast("Grant USB permission for this device");
            PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            manager.requestPermission(device, permissionIntent);

            return;
        }

        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return;
        }

        port = driver.getPorts().get(0); // Most devices have just one port (port 0)
        try {
            log("connect 2:");
            port.open(connection);
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            port.setDTR(true);
            port.setRTS(true);

            // read from the port on a background thread
            SerialInputOutputManager inputOutputManager = new SerialInputOutputManager(port, new USBManager2());
            inputOutputManager.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Without its reader the port is of no use, and left open isConnected would say true.
            try {
                port.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean isConnected() {
        return port != null && port.isOpen();
    }

    @Override
    public void onNewData(byte[] data) {
        // onNewData is called on the manager's reader thread, so the work is posted to the UI
        // thread.
        mainActivity.runOnUiThread(() -> {
            // Bytes are decoded with the platform default charset, and surrounding whitespace is
            // trimmed.
            String s = new String(data).trim();
            log("new data: " + s);
            // escape the device data so it stays inside the JavaScript string literal
            String escaped = s.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // Backslashes are doubled before quotes and line breaks are escaped, so the
            // backslashes added later stay single. For example, it's arrives as it\'s and a line
            // break as \n.
            mainActivity.evaluateJavascript("AndroidWeb.sendUSBMessage('" + escaped + "')");
        });
    }

    @Override
    public void onRunError(Exception e) {
        e.printStackTrace();
        // The reader has stopped: the port is closed so isConnected reports false.
        try {
            port.close();
        } catch (IOException ignored) {
        }
    }

    public static void write(String text) {
        log("write: " + text);
        if (text == null) {
            return;
        }
        // Null until connect reaches the port lookup, so writes before that are only logged.
        if (port == null) {
            log("write: port is null");
            return;
        }
        try {
            port.write(text.getBytes(), 0);
        } catch (IOException e) {
            log("write error");
            e.printStackTrace();
        }
    }
    private static final String ACTION_USB_PERMISSION = "ag.bot.aris.USB_PERMISSION";
    // implement the BroadcastReceiver to handle any USB permission granted flag
    private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            log("permission receiver: ");
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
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
    private static void log(String text) {
        Alog.w("USBManager2", text);
    }
    private static void toast(String text) {
        // Only logs; nothing is shown on screen.
        log(text);
    }
    private static void debug(String t) {
        if (G.isAppDebug) {
            if (mainActivity != null)
                mainActivity.slog(t);
        }
    }
}
