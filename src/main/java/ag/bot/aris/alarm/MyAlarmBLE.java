/*
 * Runs a connectable BLE peripheral that advertises one service UUID and hosts a GATT server with
 * a single writable characteristic in that service. init stores the context and handler, then
 * initConnection checks the adapter and advertiser, starts advertising and the server, and sets
 * isConnected. Each write to the characteristic is decoded to a String, handed to Handler.onWrite
 * and answered with GATT_SUCCESS echoing the written bytes. close stops the server and advertising
 * and clears isConnected, so a later init can start again. All state is static and shared with the
 * callback objects below.
 */
package ag.bot.aris.alarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import java.util.UUID;

public class MyAlarmBLE {
    private static UUID UUID_SERVICE = UUID.fromString("941e5750-ac9e-11ea-bb37-0242ac130002");
    private static UUID UUID_CHARACT = UUID.fromString("abf820d6-ac9e-11ea-bb37-0242ac130002");

    /**
     * Set only after both advertising and the server have been started. An early return for a
     * disabled adapter or a missing advertiser leaves it false, so the next init tries again.
     */
    private static boolean isConnected = false;
    private static Context context;
    private static Handler handler;
    private static BluetoothManager bluetoothManager;
    private static BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private static BluetoothGattServer bluetoothGattServer;

    /**
     * Receives each written value as decoded by getData(byte[]); it is called before the GATT
     * response is sent, and it gets null when decoding fails.
     */
    public interface Handler {
        void onWrite(String value);
    }

    public static void init(Context context_, Handler handler_) {
        context = context_;
        handler = handler_;
        initConnection();
    }

    /**
     * Stops the server before the advertisement; resetting isConnected lets initConnection run its
     * full setup again.
     */
    public static void close() {
        stopServer();
        stopAdvertising();
        isConnected = false;
    }

    private static void initConnection() {
        logWarning("initConnection: " + isConnected);
        // Prevents a second server and advertisement from being opened while one is active.
        if (isConnected)
            return;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            toast("Bluetooth not enabled");
            return;
        }
        // The name is set before advertising starts because the advertisement data includes the
        // device name.
        bluetoothAdapter.setName("Aris BLE");
        bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (bluetoothLeAdvertiser == null) {
            toast("BLE not enabled");
            return;
        }
        startAdvertising();
        startServer();
        isConnected = true;
    }

    private static void startAdvertising() {
        // A timeout of 0 advertises with no time limit, and connectable mode lets centrals reach
        // the GATT server opened right after.
        AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(new ParcelUuid(UUID_SERVICE))
                .build();
        // The outcome arrives later on advertiseCallback, the same object stopAdvertising passes
        // to identify this advertisement.
        bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
    }

    /**
     * Both branches only log or toast, and neither changes isConnected.
     */
    private static AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            logWarning("BLE Advertise Started");
            toast("BLE Started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            logWarning("BLE Advertise Failed: " + errorCode);
        }
    };

    private static void startServer() {
        BluetoothGattService service = new BluetoothGattService(UUID_SERVICE,BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic is declared with the write property and write permission only.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID_CHARACT, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        // openGattServer can return null, in which case no service is added even though
        // initConnection still sets isConnected.
        bluetoothGattServer = bluetoothManager.openGattServer(context, gattServerCallback);
        if (bluetoothGattServer == null) {
            logWarning("Unable to create GATT server");
            return;
        }
        // addService only queues the service; the final status is reported later through
        // onServiceAdded.
        boolean result = bluetoothGattServer.addService(service);
        logWarning("startServer: " + result);
    }

    private static BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {

        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logWarning("onConnectionStateChange CONNECTED: " + device);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logWarning("onConnectionStateChange DISCONNECTED: " + device);
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            logWarning("onServiceAdded: " + status + " " + service);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            logWarning("onCharacteristicReadRequest: " + characteristic.getUuid());
            if (UUID_CHARACT.equals(characteristic.getUuid())) {
                logWarning("onCharacteristicReadRequest - UUID match");
                byte[] value = getData("Robin");
                bluetoothGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        value);
            } else {
                logWarning("onCharacteristicReadRequest - UUID not match");
                bluetoothGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_FAILURE,
                        0,
                        null);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                 int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean prepareWrite,
                                                 boolean responseNeeded,
                                                 int offset,
                                                 byte[] value) {
            logWarning("onCharacteristicWriteRequest: " + characteristic.getUuid() + " " + getData(value));
            if (UUID_CHARACT.equals(characteristic.getUuid())) {
                logWarning("onCharacteristicWriteRequest - UUID match");
                // The handler runs synchronously, so the response below is sent only after it
                // returns. In MyAlarm this toasts the value and calls alarm.
                handler.onWrite(getData(value));
                bluetoothGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        value);
            } else {
                logWarning("onCharacteristicWriteRequest - UUID not match");
                bluetoothGattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_FAILURE,
                        0,
                        null);
            }
        }

        // This and the remaining callbacks only log; descriptor reads get no response from this
        // code.
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            logWarning("onDescriptorReadRequest: " + device);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            logWarning("onExecuteWrite: " + device);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            logWarning("onNotificationSent: " + device);
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            logWarning("onMtuChanged: " + device + " " + mtu);
        }

        @Override
        public void onConnectionUpdated(BluetoothDevice device, int interval, int latency, int timeout, int status) {
            logWarning("onConnectionUpdated: " + device);
        }
    };

    /**
     * Nulling the field makes a repeated close a no-op for the server.
     */
    private static void stopServer() {
        logWarning("stopServer: ");
        if (bluetoothGattServer == null)
            return;
        bluetoothGattServer.close();
        bluetoothGattServer = null;
    }

    private static void stopAdvertising() {
        logWarning("stopAdvertising: ");
        if (bluetoothLeAdvertiser == null)
            return;
        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        bluetoothLeAdvertiser = null;
    }

    /**
     * Returns an empty array when encoding throws, and a null argument also ends up as empty after
     * its exception is logged, so callers never get null.
     */
    private static byte[] getData(String value) {
        byte[] data = new byte[0];
        try {
            data = value.getBytes("UTF-8");
        } catch (Exception e) {
            logWarning("getData: ERROR: " + e);
        }
        return data;
    }

    /**
     * Decodes with the platform default charset. A null array throws inside the try and yields
     * null.
     */
    private static String getData(byte[] value) {
        String data = null;
        try {
            data = new String(value);
        } catch (Exception e) {
            logWarning("getData: ERROR: " + e);
        }
        return data;
    }

    /**
     * Does nothing until init has set context.
     */
    public static void toast(String msg) {
        if (context == null)
            return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private static void logWarning(String msg) {
        Log.w("MyBLE", msg);
    }
}
