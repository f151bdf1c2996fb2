/*
 * Keeps one Bluetooth LE link to a device and writes text commands to it. init stores the context
 * and, if MyCust reports Bluetooth support, starts a scan filtered on two service UUIDs. The first
 * device found is connected and the scan stops; once the link is up, service discovery runs. write
 * sends a command as UTF-8 bytes to one characteristic, or starts a new scan if there is no link.
 * A disconnect closes the link and scans again, and the static fields bleGatt and isConnecting
 * together keep at most one scan or connection going at a time.
 */
package ag.bot.aris.tools;

import ag.bot.aris.G;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MyBLE {
  /**
   * Stays null until init runs; initConnection and both toast methods do nothing while it is null.
   */
  private static Context context;

  /**
   * Set as soon as connectGatt is called in onScanResult, before the link is actually up, and
   * cleared only by close; a non-null value blocks new scans.
   */
  private static BluetoothGatt bleGatt;

  private static BluetoothLeScanner bleScanner;
  /**
   * Ends the current scan after its timeout; cancelled by stopScanning so it cannot cut a later
   * scan short.
   */
  private static Timer scanTimer;
  /**
   * True from the start of a scan until stopScanning runs, so repeated calls to initConnection
   * during a scan return early.
   */
  private static boolean isConnecting = false;

  /**
   * Requested from the device once services are found; the granted value is only logged in
   * onMtuChanged.
   */
  private static final int MTU = 150;

  public static void init(final Context context) {
    MyBLE.context = context;
    // Without Bluetooth support, any existing link is released instead of scanning.
    if (!MyCust.hasBle()) {
      close();
    } else {
      initConnection();
    }
  }

  public static void close() {
    if (bleGatt == null) {
      return;
    }
    bleGatt.close();
    bleGatt = null;
  }

  public static void write(final String command) {
    if (!MyCust.hasBle()) {
      return;
    }
    // The command is dropped, not queued: a missing link only starts a new scan, and the caller
    // must write again once connected.
    if (bleGatt == null) {
      toast("No BLE Connection");
      log("No BLE Connection");
      initConnection();
    } else {
      writeCommand(command);
    }
  }

  private static void initConnection() {
    // Each guard stops a second scan or connection from starting: no context yet, a scan already
    // running, or a link already held.
    if (context == null || isConnecting || bleGatt != null) {
      return;
    }
    isConnecting = true;
    log("initConnection: ");
    final BluetoothManager bleManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    final BluetoothAdapter bleAdapter = bleManager.getAdapter();
    // stopScanning here also clears isConnecting, which was set just above, so a later call can
    // try again once Bluetooth is on.
    if (bleAdapter == null || !bleAdapter.isEnabled()) {
      toast("Bluetooth not enabled");
      stopScanning();
      return;
    }
    final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    final ArrayList<ScanFilter> scanFilters = new ArrayList<>();
    // A device matches if it advertises either service UUID. Both strings come from MyCust, which
    // returns null for keys without Bluetooth, so this path relies on the hasBle check made by
    // init and write.
    scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(MyCust.getBleUuidService())).build());
    scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(MyCust.getBleUuidService2())).build());
    bleScanner = bleAdapter.getBluetoothLeScanner();
    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
    log("startScan: " + scanSettings);
    // Ends the scan after a timeout whether or not a device was found, and clears isConnecting so
    // a later call can scan again.
    scanTimer = MyTimer.timeout(T.SEC_10, new TimerTask() {
      @Override
      public void run() {
        stopScanning();
      }
    });
  }

  private static void stopScanning() {
    log("stopScanning: ");
    MyTimer.cancel(scanTimer);
    if (bleScanner != null) {
      bleScanner.stopScan(scanCallback);
    }
    isConnecting = false;
  }

  private static ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
      log("onScanResult: " + callbackType + " " + result);
      final BluetoothDevice bleDevice = result.getDevice();
      log("onScanResult: " + bleDevice);
      log("onScanResult: " + bleDevice.getUuids());
      final ScanRecord record = result.getScanRecord();
      log("onScanResult: " + record.getServiceUuids());
      // Only the first result while no link is held is connected; later results from the same scan
      // are only logged.
      if (bleGatt == null) {
        // autoConnect is false, so a direct connection attempt is made to this device.
        bleGatt = bleDevice.connectGatt(context, false, gattCallback);
        stopScanning();
      }
    }

    @Override
    public void onScanFailed(final int errorCode) {
      log("onScanFailed: " + errorCode);
    }
  };

  private static BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
      log("onConnectionStateChange: " + gatt + " " + status + " " + newState);
      switch (newState) {
        case BluetoothProfile.STATE_CONNECTED:
          log("onConnectionStateChange.Connected");
          // Services must be discovered before writeCommand can find the service and
          // characteristic.
          gatt.discoverServices();
          break;
        case BluetoothProfile.STATE_DISCONNECTED:
          log("onConnectionStateChange.Disconnected");
          // Releasing the old handle first lets initConnection pass its bleGatt check and scan
          // again, which makes reconnection automatic. This callback runs on a binder thread
          // without a looper, so initConnection, which may toast, runs on the main thread.
          close();
          MyHandler.delay(0, MyBLE::initConnection);
          break;
      }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
      log("onServicesDiscovered: " + status);
      // The MTU request is made here, after discovery; the service lookup below is only logged.
      gatt.requestMtu(MTU);
      BluetoothGattService service = gatt.getService(UUID.fromString(MyCust.getBleUuidService()));
      log("onServicesDiscovered: " + service);
      final List<BluetoothGattService> services = gatt.getServices();
      for (final BluetoothGattService s: services) {
        log("onServicesDiscovered: service: " + s.getUuid());
      }
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
      log("onCharacteristicRead: " + gatt + " " + characteristic + " " + status);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
      log("onCharacteristicWrite: " + gatt + " " + characteristic + " " + status);
      // Logs the value set before the write, read back as a string from offset 0.
      log("onCharacteristicWrite: " + characteristic.getStringValue(0));
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
      log("onMtuChanged: " + mtu + " " + status);
    }

  };

  private static void writeCommand(final String command) {
    log("writeCommand: " + command);
    // The service is looked up on every write. Until discovery finishes after a connect,
    // getService gives null and the write stops at the "No BLE Service" toast.
    if (bleGatt == null) {
      toast("No BLE Server");
      return;
    }
    final BluetoothGattService service = bleGatt.getService(UUID.fromString(MyCust.getBleUuidService()));
    if (service == null) {
      toast("No BLE Service");
      return;
    }
    final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(MyCust.getBleUuidCharact()));
    if (characteristic == null) {
      toast("No BLE Characteristic");
      return;
    }
    final byte[] data = getData(command);
    log("writeCommand: " + data.length);
    // setValue only stores the bytes in the characteristic object; writeCharacteristic then sends
    // them. Its return value only says whether the write was started; the outcome arrives in
    // onCharacteristicWrite.
    log("writeCommand: " + characteristic.setValue(data));
    final boolean ok = bleGatt.writeCharacteristic(characteristic);
    log("writeCommand: " + ok);
    if (!ok) {
      toastd("Could not write command");
    }
  }

  /**
   * Encodes the command as UTF-8, so "on" gives two bytes; if encoding throws, an empty array is
   * returned and an empty value is still written.
   */
  private static byte[] getData(final String data) {
    try {
      return data.getBytes("UTF-8");
    } catch (Exception ex) {
      log("getData: ERROR: " + ex);
      return new byte[0];
    }
  }

  /**
   * Same as toast, but shown only when G.isAppDebug is true.
   */
  public static void toastd(final String message) {
    if (context == null) {return;}
    if (!G.isAppDebug) {return;}
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  public static void toast(final String message) {
    if (context == null) {return;}
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  private static void log(final String message) {
    Alog.w("MyBLE", message);
  }

}
