/*
 * Broadcasts short, non-connectable Bluetooth LE advertisements. Each one carries bytes built from
 * a fixed hex prefix, the maj string given to init and a per-call uuid string. init must run first
 * to store the activity and obtain the advertiser. send then replaces any running advertisement
 * with a new one and schedules it to stop after a timeout on the activity's timer.
 */
package ag.bot.aris.tools;

import ag.bot.aris.activity.MainActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class MyBeacon {
  private static MainActivity ma;
  /**
   * Hex text placed between the fixed prefix and each uuid; together they must form an even number
   * of hex digits.
   */
  private static String maj;

  private static BluetoothManager bluetoothManager;
  private static BluetoothLeAdvertiser bluetoothLeAdvertiser;
  /**
   * Stops the current advertisement after its timeout; a new send cancels it so it cannot cut the
   * next advertisement short.
   */
  private static Timer stopTimer;

  /**
   * If Bluetooth is off, the advertiser field is not changed, so send keeps reporting "BLE not
   * enabled" after a first failed init.
   */
  public static void init(final MainActivity ma, final String maj) {
    MyBeacon.ma = ma;
    MyBeacon.maj = maj;
    bluetoothManager = (BluetoothManager) ma.getSystemService(Context.BLUETOOTH_SERVICE);
    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
      ma.toast("Bluetooth not enabled");
      return;
    }
    bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
    if (bluetoothLeAdvertiser == null) {
      ma.toast("BLE not enabled");
    } else {
      log("init");
    }
  }

  /**
   * All starts and stops pass this one callback object, which is how stopAdvertising identifies
   * the advertisement to end.
   */
  private static AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
    @Override
    public void onStartSuccess(final AdvertiseSettings settingsInEffect) {
      log("onStartSuccess: " + maj);
    }

    @Override
    public void onStartFailure(int errorCode) {
      log("onStartFailure: " + errorCode);
    }
  };

  public static void send(final String uuid) {
    if (bluetoothLeAdvertiser == null) {
      ma.toast("BLE not enabled");
      return;
    }
    ma.toastd(uuid);
    // Stopping first means only one advertisement from this class runs at a time; a new send
    // replaces the previous one.
    MyTimer.cancel(stopTimer);
    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
    final byte[] manufacturerData = hexStringToByteArray("02153878f1cd42634b71bf1da49756074a53" + maj + uuid);
    final AdvertiseData.Builder data = new AdvertiseData.Builder();
    // The bytes are sent as manufacturer-specific data under ID 76, with no other fields in the
    // advertisement.
    data.addManufacturerData(76, manufacturerData);
    final AdvertiseSettings.Builder settings = new AdvertiseSettings.Builder();
    settings.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
    settings.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
    settings.setConnectable(false);
    bluetoothLeAdvertiser.startAdvertising(settings.build(), data.build(), advertiseCallback);
    log("send: " + uuid);
    stopTimer = ma.timerTimeout(T.SEC_2, new TimerTask() {
      @Override
      public void run() {
        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        log("send: stop");
      }
    });
  }

  /**
   * Turns each pair of hex digits into one byte, high digit first: "0a1F" gives 0x0A (0<<4 + 10)
   * and 0x1F (1<<4 + 15). The input must have even length, because the last pair reads charAt(i +
   * 1).
   */
  private static byte[] hexStringToByteArray(final String s) {
    log("hexStringToByteArray: " + s);
    final int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                           + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  private static void log(final String message) {
    Alog.w("MyBeacon", message);
  }
}
