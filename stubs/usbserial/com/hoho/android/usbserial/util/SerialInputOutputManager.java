// Stand-in for the usb-serial-for-android library (not served by any registry here): reads a
// port on its own thread and hands what arrives to a listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

public class SerialInputOutputManager {
    public interface Listener {
        /** Called on the reader thread with each non-empty transfer. */
        void onNewData(byte[] data);

        /** Called on the reader thread when reading fails; the thread then ends. */
        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        new Thread(() -> {
            try {
                while (port.isOpen()) {
                    byte[] data = port.read();
                    if (data.length > 0) {
                        listener.onNewData(data);
                    }
                }
            } catch (Exception e) {
                listener.onRunError(e);
            }
        }, "SerialInputOutputManager").start();
    }
}
