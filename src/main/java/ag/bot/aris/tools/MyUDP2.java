package ag.bot.aris.tools;

import ag.bot.aris.activity.MainActivity;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * MyUDP2: UDP messages on one port: broadcast, to one IP, and a listener whose messages reach the
 * handler on the UI thread.
 */
public class MyUDP2 {

    private static final int PORT = 8888;
    /** Default broadcast address; property aris.udp.broadcast overrides it at each send. */
    private static final String BROADCAST_IP = "255.255.255.255";

    private static UDPServer udpServer;

    // Quick start server
    public static void startServer(final MainActivity ma, final MessageHandler messageHandler) {
        log("startServer");
        // The old server is stopped and joined first, because a second socket bound to the same
        // port would fail.
        stopServer();
        log("startServer - start");
        udpServer = new UDPServer(data -> ma.runOnUiThread(() -> messageHandler.message(data)));
        udpServer.start();
    }

    public static void stopServer() {
        log("stopServer");
        if (udpServer == null) return;
        udpServer.shutdown();
        try {
            udpServer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        udpServer = null;
    }

    // Send broadcast message
    public static void sendBroadcast(String message) {
        new UDPClient().sendBroadcast(message);
    }

    // Send one message to ip, same port
    public static void sendIp(String message, String ip) {
        new UDPClient().send(message, ip);
    }

    // Log function
    private static void log(String msg) {
        Log.w("MyUDP2", msg);
    }

    // MessageHandler: callback for every received message
    public interface MessageHandler {
        void message(String data);
    }


    // UDP server to receive messages (thread)
    public static class UDPServer extends Thread {
        private volatile DatagramSocket socket;
        /**
         * Volatile so that the flag set by shutdown on another thread is seen by the loop.
         */
        private volatile boolean running = true;
        private MessageHandler messageHandler; // Receives the incoming messages

        // Constructor
        public UDPServer(MessageHandler messageHandler) {
            this.messageHandler = messageHandler;
        }

        // Main...
        public void run() {
            // Create the socket to receive messages; closed when the loop ends
            try (DatagramSocket s = socket = new DatagramSocket(PORT)) {
                // Datagrams longer than 1024 bytes are cut off at that length.
                byte[] buffer = new byte[1024];

                log("run...");
                // We will run until shutdown
                while (running) {
                    // Create the datagram packet
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    // UDP receive method
                    socket.receive(packet);
                    // Convert the data to string
                    String message = new String(packet.getData(), 0, packet.getLength());
                    log("received: " + message);
                    // Called on the server thread, not the UI thread.
                    messageHandler.message(message);

                }
            } catch (Exception e) {
                // Closing the socket during receive throws here, which is how a shutdown ends the
                // loop.
                e.printStackTrace();
            }
        }

            // Shutdown server
            public void shutdown () {
              running = false;
              // Closing is needed to unblock receive; setting the flag alone leaves the thread
              // waiting for the next packet.
              if (socket != null && !socket.isClosed()) {
                  socket.close();
              }
        }
    }

    //MyUDP Client to send broadcast messages
    public static class UDPClient {

        public void sendBroadcast(String message) {
            send(message, System.getProperty("aris.udp.broadcast", BROADCAST_IP));
        }

        public void send(String message, String ip) {
            try {
                // A new socket is opened and closed for every message.
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);  // Allow broadcast
                    // Encoded with the platform default charset; the receiver decodes the same
                    // way.
                    byte[] data = message.getBytes();
                    InetAddress address = InetAddress.getByName(ip);

                    // Sending packet UDP
                    DatagramPacket packet = new DatagramPacket(data, data.length, address, PORT);
                    socket.send(packet);
                    log("sent to " + ip + ": " + message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
