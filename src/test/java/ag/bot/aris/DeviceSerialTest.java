package ag.bot.aris;

import ag.bot.aris.tools.BTManager;
import ag.bot.aris.tools.USBManager2;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23 and 24: a serial device on USB or Bluetooth, driven by the page. */
public class DeviceSerialTest extends AppTestBase {
    private Application app;

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void usbSerialDeviceTalksWithThePage() throws Exception {
        // A CDC-ACM device: communication interface, data interface with bulk IN (8-byte packets) and OUT
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new UsbEndpoint[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 50);
        config.setInterfaces(new UsbInterface[]{comm, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Acme", "Serial", "1.0", new UsbConfiguration[]{config}, "123", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        openMain();

        page.connectUSBDevice();
        page.sendUSBMessage("led=1");

        // The app's connection: USBManager2's port holds the one it opened
        UsbDeviceConnection conn = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(USBManager2.class, "port"), "connection");
        byte[] sent = new byte[5];
        assertEquals(5, shadowOf(conn).getOutgoingDataStream().read(sent));
        assertEquals("led=1", new String(sent, StandardCharsets.US_ASCII));

        // Robolectric's UsbRequest completes only on a full packet: the message is 8 bytes
        shadowOf(conn).writeIncomingData("it's 21\n".getBytes(StandardCharsets.US_ASCII));
        awaitPageCall("AndroidWeb.sendUSBMessage('it\\'s 21')");
    }

    @Test
    public void bluetoothSerialDeviceTalksWithThePage() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice module = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(module).setName("HC-05");
        shadowOf(adapter).setBondedDevices(Collections.singleton(module));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        openMain();

        page.connectBTDevice("HC-05");
        assertTrue(awaitDue(page::isBTConnected));
        page.sendBTMessage("led=1");

        ShadowBluetoothSocket socket = shadowOf((android.bluetooth.BluetoothSocket) ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(BTManager.class, "connectedThread"), "btSocket"));
        InputStream sink = socket.getOutputStreamSink();
        byte[] sent = new byte[5];
        assertEquals(5, sink.read(sent));
        assertEquals("led=1", new String(sent, StandardCharsets.US_ASCII));

        socket.getInputStreamFeeder().write("it's 21\r\n".getBytes(StandardCharsets.US_ASCII));
        awaitPageCall("AndroidWeb.sendBTMessage('it\\'s 21')");
    }
}
