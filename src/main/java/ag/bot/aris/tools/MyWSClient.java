package ag.bot.aris.tools;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The page's one WebSocket connection. A new connect closes the previous one. Listener calls
 * come on the socket's thread.
 */
public class MyWSClient {

    private static WebSocketClient client;

    public interface Listener {
        void onOpen();

        void onMessage(String text);

        void onClose();

        void onError(String err);
    }

    public static void connect(String url, final Listener listener) {
        w("connect: " + url);
        close();
        try {
            client = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    listener.onOpen();
                }

                @Override
                public void onMessage(String text) {
                    listener.onMessage(text);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    w("onClose: " + code + " " + reason);
                    listener.onClose();
                }

                @Override
                public void onError(Exception e) {
                    w("onError: " + e);
                    listener.onError("" + e.getMessage());
                }
            };
            client.connect();
        } catch (Exception e) {
            client = null;
            listener.onError("" + e.getMessage());
        }
    }

    /** Dropped (logged) when not connected. */
    public static void send(String text) {
        if (client == null || !client.isOpen()) {
            w("send: not connected");
            return;
        }
        client.send(text);
    }

    public static void close() {
        if (client != null) client.close();
        client = null;
    }

    private static void w(String m) {
        Alog.w("MyWSClient", m);
    }
}
