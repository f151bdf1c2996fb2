// Stand-in for the usb-serial-for-android library (not served by any registry here): a CDC-ACM
// port over UsbDeviceConnection (class control requests, bulk transfers).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UsbSerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int REQTYPE_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    /** The CDC communication interface, or null when the device has none. */
    private final UsbInterface control;
    private final UsbInterface data;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    /** Set once open has claimed the interfaces; null while closed. */
    private UsbDeviceConnection connection;
    /** The IN endpoint's request, set up by open so incoming data has somewhere to go at once. */
    private UsbRequest request;
    private boolean dtr, rts;

    UsbSerialPort(UsbInterface control, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
        this.control = control;
        this.data = data;
        this.in = in;
        this.out = out;
    }

    /** Claims the interfaces; on failure closes the connection and the port stays closed. */
    public void open(UsbDeviceConnection c) throws IOException {
        UsbRequest r = new UsbRequest();
        if ((control != null && !c.claimInterface(control, true)) || !c.claimInterface(data, true) || !r.initialize(c, in)) {
            c.close();
            throw new IOException("Could not open USB port");
        }
        request = r;
        connection = c;
    }

    public boolean isOpen() {
        return connection != null;
    }

    /** Releases the connection; a port already closed throws, as in the library. */
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        connection.close();
        connection = null;
    }

    /** CDC SET_LINE_CODING: baud (little endian), stop bits (1 or 2), parity, data bits. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] coding = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate)
                .put((byte) (stopBits == STOPBITS_1 ? 0 : 2)).put((byte) parity).put((byte) dataBits).array();
        controlRequest(SET_LINE_CODING, 0, coding);
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
        controlRequest(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    public void setRTS(boolean value) throws IOException {
        rts = value;
        controlRequest(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    /** Sends the bytes on the bulk OUT endpoint; timeout in ms, 0 waits without limit. */
    public void write(byte[] src, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("USB port not open");
        }
        if (connection.bulkTransfer(out, src, src.length, timeout) < src.length) {
            throw new IOException("USB write failed");
        }
    }

    /** Waits for one transfer of up to a packet on the bulk IN endpoint and returns its bytes. */
    public byte[] read() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(in.getMaxPacketSize());
        if (!request.queue(buf, buf.capacity()) || connection.requestWait() != request) {
            throw new IOException("USB read failed");
        }
        return Arrays.copyOf(buf.array(), buf.position());
    }

    private void controlRequest(int req, int value, byte[] buf) throws IOException {
        int index = (control != null ? control : data).getId();
        if (connection.controlTransfer(REQTYPE_CLASS_INTERFACE, req, value, index, buf, buf == null ? 0 : buf.length, 5000) < 0) {
            throw new IOException("USB control request 0x" + Integer.toHexString(req) + " failed");
        }
    }
}
