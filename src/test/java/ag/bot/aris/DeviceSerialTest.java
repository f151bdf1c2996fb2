package ag.bot.aris;

import ag.bot.aris.tools.BTManager;
import ag.bot.aris.tools.USBManager;
import ag.bot.aris.tools.USBManager2;
import ag.bot.aris.tools.USBManager_old;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A serial device on USB or Bluetooth, driven by the page. */
public class DeviceSerialTest extends AppTestBase {
    private Application app;

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
    }

    /** A CDC-ACM device, plugged in and allowed: communication interface, data interface with bulk IN (8-byte packets) and OUT. */
    private UsbDevice cdcDevice() {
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
        return device;
    }

    @Test
    public void usbSerialDeviceTalksWithThePage() throws Exception {
        cdcDevice();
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
    public void usbReaderStopsWhenTransfersFail() throws Exception {
        UsbDevice device = cdcDevice();
        openMain();
        readerStops(device, () -> USBManager.connect(ma, null), USBManager::write, USBManager.class);
        readerStops(device, () -> USBManager_old.connect(ma, null), USBManager_old::write, USBManager_old.class);
    }

    /** Transfers fail (the device is gone): the reader ends by itself; a write that fails while it runs ends it without a crash. */
    private static void readerStops(UsbDevice device, Runnable connect, Consumer<String> write, Class<?> manager) throws Exception {
        connect.run();
        Thread reader = transfersFail(device, manager);
        reader.join(5000);
        assertFalse(reader.isAlive());
        write.accept("led=1"); // fails: the link is dropped
        write.accept("led=1"); // connects again

        reader = transfersFail(device, manager);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        reader.setUncaughtExceptionHandler((t, e) -> crash.set(e));
        write.accept("led=1");
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertNull(crash.get());
    }

    /** Robolectric's bulk IN also fills the OUT pipe: once the reader waits for room in it, the pipe closes. */
    private static Thread transfersFail(UsbDevice device, Class<?> manager) throws Exception {
        Thread reader = ReflectionHelpers.getStaticField(manager, "connectedThread");
        assertTrue(waitFor(() -> reader.getState() == Thread.State.TIMED_WAITING));
        ((UsbDeviceConnection) ReflectionHelpers.getField(reader, "usbDeviceConnection")).releaseInterface(device.getInterface(1));
        return reader;
    }

    /** A paired HC-05 module, Bluetooth on and allowed, and the main screen. */
    private void pairedModule() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice module = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(module).setName("HC-05");
        shadowOf(adapter).setBondedDevices(Collections.singleton(module));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        openMain();
    }

    @Test
    public void bluetoothSerialDeviceTalksWithThePage() throws Exception {
        pairedModule();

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

    /** The module's side of a socket: reachable or not, connect held until the gate opens; open holds the sockets not closed. */
    @Implements(BluetoothSocket.class)
    public static class ShadowModuleSocket extends ShadowBluetoothSocket {
        static final Set<ShadowModuleSocket> open = ConcurrentHashMap.newKeySet();
        static volatile boolean reachable;
        static volatile CountDownLatch gate = new CountDownLatch(0);

        @Implementation
        protected void connect() throws IOException {
            open.add(this);
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (!reachable) throw new IOException("read failed, socket might closed or timeout");
            super.connect();
        }

        @Implementation
        protected void close() throws IOException {
            open.remove(this);
            super.close();
        }
    }

    @Test
    @Config(shadows = ShadowModuleSocket.class)
    public void bluetoothConnectLeavesOneSocketOpen() throws Exception {
        ReflectionHelpers.setStaticField(BTManager.class, "connectedThread", null); // an earlier test's link
        ShadowModuleSocket.open.clear();
        pairedModule();
        // out of range: the failed socket is closed
        ShadowModuleSocket.reachable = false;
        page.connectBTDevice("HC-05");
        assertTrue(awaitTasks());
        assertTrue(ShadowModuleSocket.open.isEmpty());
        // in range, and the page writes twice while the connect still runs: one link
        ShadowModuleSocket.reachable = true;
        ShadowModuleSocket.gate = new CountDownLatch(1);
        page.connectBTDevice("HC-05");
        page.sendBTMessage("led=1");
        page.sendBTMessage("led=1");
        ShadowModuleSocket.gate.countDown();
        assertTrue(awaitTasks());
        assertTrue(page.isBTConnected());
        assertEquals(1, ShadowModuleSocket.open.size());
    }

    /** Waits until the connect tasks queued so far have run. */
    private static boolean awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        return done.await(5, TimeUnit.SECONDS);
    }
}
