package ag.bot.aris;

import ag.bot.aris.alarm.MyAlarmBLE;
import ag.bot.aris.tools.MyBLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth LE beacon, BLE write, the alarm's BLE server and Quuppa tag. */
public class DeviceBleTest extends AppTestBase {
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        RuntimeEnvironment.getApplication(); // the app starts first, as on a device
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(adapter.getBluetoothLeAdvertiser());
    }

    @Test
    public void beaconSendAdvertisesIBeaconFrame() {
        openMain();
        page.beaconInit("0001");
        page.beaconSend("0002C5");

        // Apple's company ID, iBeacon type 0x02 0x15, the app's UUID, major 0x0001, minor 0x0002, power 0xC5
        assertArrayEquals(hex("02153878f1cd42634b71bf1da49756074a530001" + "0002C5"),
                advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(76));
    }

    private static final UUID SERVICE = UUID.fromString("57e940a8-6bbc-4ecd-9ef5-79d599210e29");

    /** The device advertises the service the app scans for; the main screen's start finds and connects it. */
    private BluetoothDevice tvFoundByScan() {
        BluetoothDevice tv = adapter.getRemoteDevice("00:11:22:33:44:66");
        byte[] ad = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(tv, ScanRecord.parseFromBytes(ad), -50, 0));
        // The app key of the variant that has a BLE device
        MainApplication.pref.setKeys("1", "o2.tv", "", "", "", "");
        MyBLE.close();
        openMain();
        return tv;
    }

    @Test
    public void bleWriteReachesTheScannedDevice() {
        BluetoothDevice tv = tvFoundByScan();

        BluetoothGatt gatt = shadowOf(tv).getBluetoothGatts().get(0);
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("7df11b94-8f43-4061-9f65-d4b54627ef4a"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(tv).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        page.bleWrite("on");
        assertArrayEquals("on".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void bluetoothTurnedOffDuringLinkIsReportedWithoutCrash() throws Exception {
        BluetoothDevice tv = tvFoundByScan();
        shadowOf(tv).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setEnabled(false);
        // The link drops: the callback comes on a binder thread, which has no looper
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread binder = new Thread(() -> {
            try {
                shadowOf(tv).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            } catch (Throwable e) {
                crash.set(e);
            }
        });
        binder.start();
        binder.join();
        assertNull(crash.get());
        idle();
        assertEquals("Bluetooth not enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmAdvertisesBleServerThenQuuppaTag() {
        MyAlarmBLE.close(); // the server a previous init left running
        openMain();

        page.alertInit();
        AdvertiseData server = advertiser().getLastAdvertisingData();
        assertEquals(Collections.singletonList(ParcelUuid.fromString("941e5750-ac9e-11ea-bb37-0242ac130002")), server.getServiceUuids());
        assertTrue(server.getIncludeDeviceName());

        // Again: the server is already up, so only the Quuppa tag starts advertising anew
        page.alertInit();
        byte[] tag = advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0x00C7);
        assertEquals(24, tag.length);
        // Quuppa DF packet, header: device MAC tag, line 2, rssi 3
        assertArrayEquals(hex("01212e"), java.util.Arrays.copyOf(tag, 3));
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
