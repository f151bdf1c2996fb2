package ag.bot.aris;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** WebSocket client and UDP messages (the app's port 8888) from the page. */
public class NetSocketTest extends AppTestBase {
    private static final int UDP_PORT = 8888;
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private WebSocketServer ws;
    private DatagramSocket udp;

    @Before
    public void start() {
        openMain();
    }

    @After
    public void closePeers() throws Exception {
        page.wsClose();
        page.udpStopServer();
        if (ws != null) ws.stop(1000);
        if (udp != null) udp.close();
    }

    @Test
    public void webSocketTalksBothWays() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket c, ClientHandshake h) {
                got.add("open " + h.getResourceDescriptor());
            }

            public void onClose(WebSocket c, int code, String reason, boolean remote) {
                got.add("close");
            }

            public void onMessage(WebSocket c, String m) {
                got.add(m);
                c.send("{\"echo\":\"" + m + "\"}");
                c.send("plain " + m);
                c.send("table #5 " + m);
            }

            public void onError(WebSocket c, Exception e) {
            }

            public void onStart() {
                started.countDown();
            }
        };
        ws.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        page.wsConnect("ws://127.0.0.1:" + ws.getPort() + "/chat");
        awaitPage("AndroidWeb.wsOpen()", null);
        assertEquals("open /chat", got.poll(5, TimeUnit.SECONDS));
        page.wsSend("hi");
        assertEquals("hi", got.poll(5, TimeUnit.SECONDS));
        awaitPage("AndroidWeb.wsMessage({\"echo\":\"hi\"})", null);
        awaitPage("AndroidWeb.wsMessage(\"plain hi\")", null);
        awaitPage("AndroidWeb.wsMessage(\"table #5 hi\")", null);
        page.wsClose();
        awaitPage("AndroidWeb.wsClose()", null);
        assertEquals("close", got.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void webSocketToClosedPortIsAnErrorOnThePage() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        page.wsConnect("ws://127.0.0.1:" + port + "/");
        awaitPage("AndroidWeb.wsError(\"Connection refused", null);
    }

    @Test
    public void udpBroadcastAndToOneIpReachThePeer() throws Exception {
        prop("aris.udp.broadcast", "127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", UDP_PORT));
        udp.setSoTimeout(5000);
        page.udpSendMessage("to all");
        assertEquals("to all", receive());
        page.udpSendMessageIp("to one", "127.0.0.1");
        assertEquals("to one", receive());
    }

    @Test
    public void udpListenerPassesMessagesToThePageUntilStopped() throws Exception {
        page.udpStartListener();
        awaitPage("AndroidWeb.udpReceiveMessage(\"ping\")", this::sendPing);
        page.udpStopListener();
        udp = new DatagramSocket(UDP_PORT); // the port is free again
    }

    /** The page starting the listener twice at once (a reload) keeps one listener that receives. */
    @Test
    public void udpListenerRestartedAtOnceStillReceives() throws Exception {
        page.udpStartServer();
        page.udpStartServer();
        awaitPage("AndroidWeb.udpReceiveMessage(\"ping\")", this::sendPing);
    }

    private String receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        udp.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    /** A datagram from another machine to the app's port (repeated: the listener binds on its thread). */
    private void sendPing() {
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] b = "ping".getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", UDP_PORT)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
