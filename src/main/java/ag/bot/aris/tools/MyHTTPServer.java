package ag.bot.aris.tools;

import ag.bot.aris.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server on the device (port {@link #PORT}) through which other machines reach the page.
 * Requests (GET query or POST form fields; a POST's raw body stands for msg / p2 when absent):
 * <ul>
 * <li>{@code /message?msg=TEXT} -> handler.message(TEXT), answers "OK"</li>
 * <li>{@code /call?name=N&p1=A&p2=B} -> handler.call(N, A, B), missing ones "", answers "OK"</li>
 * <li>{@code GET /KEY} -> the value last given by set(KEY, value), else 404</li>
 * </ul>
 * The handler is called on the UI thread.
 */
public class MyHTTPServer extends NanoHTTPD {

    public static final int PORT = 8080;

    private static MyHTTPServer server;
    private static MainActivity ma;
    private static MessageHandler handler;
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    public interface MessageHandler {
        void message(String msg);

        void call(String name, String p1, String p2);
    }

    private MyHTTPServer() {
        super(PORT);
    }

    /** Starts the server (once) and returns its address "http://ip:port/", or "Error: ..." */
    public static String connect(MainActivity activity, MessageHandler messageHandler) {
        ma = activity;
        handler = messageHandler;
        String address = "http://" + activity.device.getIp() + ":" + PORT + "/";
        if (isRunning()) return address;
        try {
            server = new MyHTTPServer();
            server.start(SOCKET_READ_TIMEOUT, true);
            w("connect: " + address);
            return address;
        } catch (Exception e) {
            w("connect: " + e);
            server = null;
            return "Error: " + e.getMessage();
        }
    }

    public static boolean isRunning() {
        return server != null && server.isAlive();
    }

    public static void set(String key, String value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        w("serve: " + session.getMethod() + " " + uri);
        Map<String, String> files = new HashMap<>();
        try {
            if (session.getMethod() == Method.POST) session.parseBody(files);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "" + e.getMessage());
        }
        Map<String, String> params = session.getParms();
        String body = files.get("postData");
        if (uri.equals("/message")) {
            String msg = params.containsKey("msg") ? params.get("msg") : body;
            ma.runOnUiThread(() -> handler.message(msg == null ? "" : msg));
        } else if (uri.equals("/call")) {
            String name = params.containsKey("name") ? params.get("name") : "";
            String p1 = params.containsKey("p1") ? params.get("p1") : "";
            String p2 = params.containsKey("p2") ? params.get("p2") : body == null ? "" : body;
            ma.runOnUiThread(() -> handler.call(name, p1, p2));
        } else {
            String value = values.get(uri.substring(1));
            if (value == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, value);
        }
        return newFixedLengthResponse("OK");
    }

    private static void w(String m) {
        Alog.w("MyHTTPServer", m);
    }
}
