/*
 * Broadcasts a fixed-layout 24-byte manufacturer-data advertisement that carries a 6-byte tag id,
 * a flags byte and an 8-bit CRC. start takes the tag id from the device MAC when one is returned
 * and builds the payload with line id 2 and rssi id 3. It then stops any earlier advertisement and
 * advertises at low latency and high power under manufacturer id 0x00C7. init must be called
 * first, because start, toastd and the CRC error path use ma. Results are reported only as toasts
 * from advertiseCallback.
 */
package ag.bot.aris.alarm;

import ag.bot.aris.activity.MainActivity;
import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.MyDevice2;
import ag.bot.aris.tools.T;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MyAlarmDigetyQuupa {
  /**
   * Fallback id used when no MAC is returned. getTagId overwrites it, and the success toast shows
   * the current value.
   */
  private static String tagID = "123456789012";
  private static BluetoothLeAdvertiser bluetoothLeAdvertiser;
  private static MainActivity ma;

  public static void init(MainActivity ma_) {
    ma = ma_;
  }

  public static void start() {
    final BluetoothManager bluetoothManager = (BluetoothManager) ma.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter == null) {
      ma.toast("Bluetooth not supported");
      return;
    }
    bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
    if (bluetoothLeAdvertiser == null) {
      ma.toast("Bluetooth LE not supported");
      return;
    }
    int lineId = 2;
    int rssiId = 3;
    byte[] addressPayload = createBytesWithQuuppaDFPacket(new TagID(getTagId(), true), lineId, rssiId);
    if (addressPayload == null) {
      toastd("Alarm: Failed to create Address Payload!");
      return;
    }
    // Stopping first lets a repeated start replace the running advertisement, because the same
    // advertiseCallback object is reused.
    stop();
    startAdvertising(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, addressPayload, advertiseCallback);
  }

  /**
   * The advertiser field is kept, so stop can be called repeatedly and start can follow it.
   */
  public static void stop() {
    if (bluetoothLeAdvertiser == null)
      return;
    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
    toastd("Alarm: Stopped");
  }

  public static void toastd(String msg) {
    if (ma == null)
      return;
    ma.toastd(msg);
  }

  private static void logWarning(String msg) {
    Alog.w("MyAlarmDigetyQuupa", msg);
  }

  /**
   * For example, a MAC "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", the 12 hex characters that
   * createQuuppaAddress parses.
   */
  private static String getTagId() {
    String mac = MyDevice2.getMacAddress();
    if (!T.empty(mac))
      tagID = mac.replaceAll(":", "");
    logWarning("Tag ID: " + tagID);
    return tagID;
  }

  private static void startAdvertising(int advertiseMode, int txPowerLevel, byte[] addrPayload, AdvertiseCallback advertiseCallback) {
    AdvertiseSettings settings = new AdvertiseSettings.Builder()
      .setAdvertiseMode(advertiseMode)
      .setTxPowerLevel(txPowerLevel)
      .setConnectable(true)
      .build();
    AdvertiseData data = new AdvertiseData.Builder()
      .setIncludeTxPowerLevel(false)
      .addManufacturerData(0x00C7, addrPayload)
      .build();
    bluetoothLeAdvertiser.startAdvertising(settings, data, advertiseCallback);
  }

  private static final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
      toastd("Alarm: Advertise started: " + tagID);
    }

    @Override
    public void onStartFailure(int errorCode) {
      toastd("Alarm: Advertise failed: " + errorCode);
    }
  };

  private static byte[] createBytesWithQuuppaDFPacket(TagID tagID, int lineID, int rssiID) {
    byte[] addrBytes = createQuuppaAddress(tagID.id); // 6 bytes

    // build advertising flags
    // target device MAC
    byte addrTypeFlags = tagID.isDeviceMac ? (byte) 0x20 : 0x10;

    // With start's arguments, a device MAC gives 0x20, rssiID 3 ORs in 0x0c to make 0x2c, and
    // lineID 2 ORs in 0x02 to make 0x2e. Ids outside 0..3 and 0..2 add no bits.
    if (rssiID == 0) // use default id
      addrTypeFlags = (byte) (addrTypeFlags);
    else if (rssiID == 1)
      addrTypeFlags = (byte) (0x04 | addrTypeFlags);
    else if (rssiID == 2)
      addrTypeFlags = (byte) (0x08 | addrTypeFlags);
    else if (rssiID == 3)
      addrTypeFlags = (byte) (0x0c | addrTypeFlags);

    if (lineID == 0)
      addrTypeFlags = (byte) (addrTypeFlags);
    else if (lineID == 1)
      addrTypeFlags = (byte) (0x01 | addrTypeFlags);
    else if (lineID == 2)
      addrTypeFlags = (byte) (0x02 | addrTypeFlags);

    // Bytes 3 to 8 of this template are overwritten by the address and byte 9 by the CRC; the
    // other bytes are sent unchanged.
    byte[] result = new byte[]{
      0x01, 0x21, addrTypeFlags, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, (byte) 0xb4, 0x67, (byte) 0xf7, (byte) 0xdb, 0x34, (byte) 0xc4, 0x03, (byte) 0x8e, 0x5c, 0x0b, (byte) 0xaa, (byte) 0x97, 0x30, 0x56, (byte) 0xe6};
    System.arraycopy(addrBytes, 0, result, 3, 6);

    byte crc = 0;
    try {
      // The CRC covers indices 1 to 8: the 0x21 byte, the flags and the six address bytes, but not
      // index 0.
      crc = simpleCRC(Arrays.copyOfRange(result, 1, 9));
    } catch (Exception e) {
      ma.toast("CRC failed");
      return null;
    }
    result[9] = crc;
    return result;
  }

  private static class TagID {

    private TagID() {
    }

    public TagID(String tagID, boolean isDeviceMac) {
      this.id = tagID;
      this.isDeviceMac = isDeviceMac;
    }

    public String id;
    public boolean isDeviceMac;
  }

  /**
   * Reads two hex characters per byte from the first 12 characters, so "123456789012" gives 0x12
   * 0x34 0x56 0x78 0x90 0x12. A shorter string makes substring throw, and non-hex text makes
   * parseInt throw. Neither exception is inside the caller's try.
   */
  private static byte[] createQuuppaAddress(String address) {
    byte[] addrBytes = new byte[6];

    // prepare the ble address from the first 12 hex characters
    int byteCount = 0;
    for (int i = 0; i < 12; i += 2) {
      addrBytes[byteCount++] = (byte) Integer.parseInt(address.substring(i, i + 2), 16);
    }
    return addrBytes;
  }

  /**
   * Only the low 8 bits take part, because the register is a byte.
   */
  private static final int CRC_POLYNOMIAL = 0x97;
  public static final byte INITIAL_REGISTER_VALUE = (byte) (0xFF & 0x00);

  /**
   * Computes an MSB-first CRC-8 with no reflection and no final XOR. Each input byte is XORed into
   * the register, then for 8 rounds the register shifts left and is XORed with 0x97 whenever the
   * bit shifted out was 1. Empty input returns the starting register unchanged, and passing a
   * register continues a CRC across calls.
   */
  public static byte simpleCRC(InputStream in, byte register) throws IOException {
    boolean highestOneInRegister = false;
    int data = in.read();
    while (data != -1) {
      // read byte and xor it with register
      register = (byte) (register ^ (byte) (0xff & data));
      // loop trough 8 bits
      for (int i = 0; i < 8; i++) {
        // is highest one set
        highestOneInRegister = (register & 0xff) >> 7 != 0;
        // shift register one bit to the left
        register = (byte) (register << 1);
        // check if the shifted bit was one == >
        if (highestOneInRegister) {
          // if highest was one then xor lower 8 bits with poly
          register = (byte) (register ^ (byte) (0xff & CRC_POLYNOMIAL));
        }
      }

      data = in.read();
    }
    return (byte) (0xff & register);
  }

  public static byte simpleCRC(byte[] data, byte register) throws IOException {
    InputStream in = new ByteArrayInputStream(data);
    return simpleCRC(in, register);
  }

  /**
   * Starts from INITIAL_REGISTER_VALUE, which is 0. Example: the single byte 0x01 shifts up to
   * 0x80 in seven rounds, and the eighth shifts out the 1 and XORs in 0x97, giving 0x97.
   */
  public static byte simpleCRC(byte[] data) throws IOException {
    return simpleCRC(data, INITIAL_REGISTER_VALUE);
  }
}
