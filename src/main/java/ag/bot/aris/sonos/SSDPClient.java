package ag.bot.aris.sonos;

import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.T;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Minimal SSDP discovery: one M-SEARCH to the multicast address, then the answers are read until
 * one carries the wanted ST.
 */
public class SSDPClient {

    /** "host:port"; property aris.ssdp.address overrides it at each discovery. */
    private static final String SSDP_ADDRESS = "239.255.255.250:1900";

    /** The first device answering for serviceType, or null after timeoutMs. */
    public static SSDPDevice discoverOne(int timeoutMs, String serviceType) throws IOException {
        String address = System.getProperty("aris.ssdp.address", SSDP_ADDRESS);
        int i = address.lastIndexOf(':');
        String msg = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + address + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + Math.max(1, timeoutMs / T.SEC) + "\r\n"
                + "ST: " + serviceType + "\r\n\r\n";
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        long end = System.currentTimeMillis() + timeoutMs;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length,
                    InetAddress.getByName(address.substring(0, i)), Integer.parseInt(address.substring(i + 1))));
            byte[] buffer = new byte[2048];
            while (true) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    return null;
                }
                String answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                w("answer: " + answer);
                if (serviceType.equalsIgnoreCase(header(answer, "ST"))) {
                    return new SSDPDevice(packet.getAddress().getHostAddress(), header(answer, "LOCATION"), serviceType);
                }
            }
        }
    }

    /** Value of the named header line (case-insensitive), or null. */
    private static String header(String answer, String name) {
        for (String line : answer.split("\r?\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) return line.substring(i + 1).trim();
        }
        return null;
    }

    private static void w(String m) {
        Alog.w("SSDPClient", m);
    }
}
