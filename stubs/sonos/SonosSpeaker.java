/*
 * STAND-IN for a Sonos speaker (a device), for SonosClient / SSDPClient / SonosDevice.
 * Plain JDK 17, no other dependency. Run:
 *     java stubs/sonos/SonosSpeaker.java [SSDP_PORT [HTTP_PORT]]      (defaults 1900 and 1400)
 * and start the app with -Daris.ssdp.address=127.0.0.1:SSDP_PORT
 * Tests start it in-process: SonosSpeaker.start(ssdpPort, httpPort) (0 = any free port).
 *
 * Both sockets are on 127.0.0.1. SSDP: answers an M-SEARCH whose ST is
 * urn:schemas-upnp-org:device:ZonePlayer:1 or ssdp:all with a 200 OK datagram to the sender
 * (ST, USN, LOCATION http://127.0.0.1:HTTP_PORT/xml/device_description.xml).
 * HTTP: the device description, and the SOAP actions AVTransport SetAVTransportURI, Play, Pause at
 * /MediaRenderer/AVTransport/Control and RenderingControl SetVolume at
 * /MediaRenderer/RenderingControl/Control (action from the SOAPACTION header). It keeps the current
 * URI, the play state (STOPPED, PLAYING, PAUSED_PLAYBACK) and the volume, and prints each change.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SonosSpeaker {

    private static final String ZONE_PLAYER = "urn:schemas-upnp-org:device:ZonePlayer:1";
    private static final String UDN = "uuid:RINCON_STANDIN000001400";

    private final DatagramSocket ssdp;
    private final HttpServer http;
    private volatile String uri = "";
    private volatile String state = "STOPPED";
    private volatile int volume = 0;

    public static void main(String[] args) throws IOException {
        SonosSpeaker s = start(args.length > 0 ? Integer.parseInt(args[0]) : 1900, args.length > 1 ? Integer.parseInt(args[1]) : 1400);
        System.out.println("SonosSpeaker: SSDP on 127.0.0.1:" + s.ssdpPort() + ", HTTP on http://127.0.0.1:" + s.httpPort() + "/");
    }

    /** Starts the speaker: SSDP (UDP) and HTTP on 127.0.0.1, each port 0 = any free port. The app's SonosDevice posts to port 1400. */
    public static SonosSpeaker start(int ssdpPort, int httpPort) throws IOException {
        return new SonosSpeaker(ssdpPort, httpPort);
    }

    private SonosSpeaker(int ssdpPort, int httpPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(lo, ssdpPort));
        Thread t = new Thread(this::ssdpLoop, "SonosSpeaker-ssdp");
        t.setDaemon(true);
        t.start();
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** The URI last set by SetAVTransportURI, "" before. */
    public String uri() {
        return uri;
    }

    /** STOPPED (at start and after SetAVTransportURI), PLAYING or PAUSED_PLAYBACK. */
    public String state() {
        return state;
    }

    public int volume() {
        return volume;
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private void ssdpLoop() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(p);
                String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String st = header(m, "ST");
                if (!m.startsWith("M-SEARCH") || !(ZONE_PLAYER.equalsIgnoreCase(st) || "ssdp:all".equalsIgnoreCase(st))) continue;
                String a = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + httpPort() + "/xml/device_description.xml\r\n"
                        + "SERVER: Linux UPnP/1.0 Sonos/stand-in\r\nST: " + ZONE_PLAYER + "\r\n"
                        + "USN: " + UDN + "::" + ZONE_PLAYER + "\r\n\r\n";
                byte[] b = a.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                System.out.println("SonosSpeaker: answered M-SEARCH from " + p.getSocketAddress());
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String header(String m, String name) {
        for (String line : m.split("\r?\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) return line.substring(i + 1).trim();
        }
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/xml/device_description.xml")) {
            reply(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + ZONE_PLAYER
                    + "</deviceType><friendlyName>127.0.0.1 - Sonos stand-in</friendlyName><manufacturer>Sonos, Inc.</manufacturer>"
                    + "<modelName>Sonos stand-in</modelName><UDN>" + UDN + "</UDN></device></root>");
            return;
        }
        String sa = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        String service = sa.replaceAll(".*:service:(\\w+):1#.*", "$1"), action = sa.substring(sa.indexOf('#') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!path.equals("/MediaRenderer/" + service + "/Control")) {
            reply(ex, 404, "Not found: " + path);
            return;
        }
        switch (service + "#" + action) {
            case "AVTransport#SetAVTransportURI" -> {
                uri = arg(body, "CurrentURI");
                state = "STOPPED";
            }
            case "AVTransport#Play" -> state = "PLAYING";
            case "AVTransport#Pause" -> state = "PAUSED_PLAYBACK";
            case "RenderingControl#SetVolume" -> {
                try {
                    volume = Math.max(0, Math.min(100, Integer.parseInt(arg(body, "DesiredVolume").trim())));
                } catch (NumberFormatException e) {
                    fault(ex, 402, "Invalid Args");
                    return;
                }
            }
            default -> {
                fault(ex, 401, "Invalid Action");
                return;
            }
        }
        System.out.println("SonosSpeaker: " + action + " -> uri=" + uri + " state=" + state + " volume=" + volume);
        reply(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + service + ":1\"></u:" + action + "Response>"));
    }

    /** The unescaped text of the first element named name, "" when absent. */
    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(body);
        return !m.find() ? "" : m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner + "</s:Body></s:Envelope>";
    }

    private static void fault(HttpExchange ex, int code, String text) throws IOException {
        System.out.println("SonosSpeaker: fault " + code + " " + text);
        reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static void reply(HttpExchange ex, int code, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
