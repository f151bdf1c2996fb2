/*
 * STAND-IN for the app's backend server (MyServer's URL_BOT), which cannot be had here.
 * Plain JDK 17, no other dependency. Run:
 *     java stubs/backend/ArisBackend.java PORT [DATAFILE]      (DATAFILE defaults to stubs/backend/data.json)
 * and start the app with -Daris.server=http://127.0.0.1:PORT/
 * Tests start it in-process: ArisBackend.start(port, dataFile) (port 0 = any free port).
 *
 * Serves what MyServer asks for, answering from the data file and from what devices sent:
 *   aris/service_con     the ping: checks skey (shop) and akey (app), keeps the posted fields per dkey,
 *                        answers the app's settings and the device's pending push requests (sent once)
 *   aris/service_apps    c=<cust>: {"list":[{"name","folder","akey","cfields"}]}
 *   aris/service_time    the clock in ms, plain text
 *   aris/service_scr/<dkey>, aris/service_scr2   keep screenshots
 *   log                  keeps messages
 *   GET aris/aris.apk    the app's APK: the file that "apk" in the data file names, beside the data file;
 *                        404 when none is named or the file is missing
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArisBackend {

    /** One uploaded screenshot: the device key, its time (the device's, or the server's for service_scr), the bytes. */
    public record Screenshot(String dkey, String time, byte[] data) {}

    private static final String[] PUSH_KEYS = {"push-akey", "push-skey", "push-restart", "push-reboot", "push-stop", "push-screenshots"};
    private static final String[] APP_KEYS = {"uver", "content", "url", "data", "data-json", "param"};

    private final HttpServer server;
    private final Path dataFile;
    private final Map<String, Object> shops, apps, devices;
    private final Map<String, List<Map<String, String>>> pings = new LinkedHashMap<>();
    private final Map<String, Boolean> uninstalled = new LinkedHashMap<>();
    private final List<Screenshot> screenshots = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        ArisBackend b = start(port, Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json"));
        System.out.println("ArisBackend: listening on http://127.0.0.1:" + b.port() + "/");
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the data file (null = empty data). */
    public static ArisBackend start(int port, Path dataFile) throws IOException {
        return new ArisBackend(port, dataFile);
    }

    @SuppressWarnings("unchecked")
    private ArisBackend(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        Map<String, Object> d = dataFile == null ? new LinkedHashMap<>()
                : (Map<String, Object>) new Json(Files.readString(dataFile)).value();
        shops = map(d.get("shops"));
        apps = map(d.get("apps"));
        devices = map(d.get("devices"));
        String apk = (String) d.get("apk");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, apk);
            } catch (RuntimeException e) {
                e.printStackTrace();
                text(ex, 500, "Server error: " + e);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The fields of the device's last ping (service_con), or null when it never pinged. */
    public synchronized Map<String, String> lastPing(String dkey) {
        List<Map<String, String>> l = pings.get(dkey);
        return l == null ? null : l.get(l.size() - 1);
    }

    /** All pings of the device, oldest first (the uninstall ping included). */
    public synchronized List<Map<String, String>> pings(String dkey) {
        return new ArrayList<>(pings.getOrDefault(dkey, List.of()));
    }

    /** True after a ping marked "uninstall", until the device's next ordinary ping. */
    public synchronized boolean isUninstalled(String dkey) {
        return uninstalled.getOrDefault(dkey, false);
    }

    public synchronized List<Screenshot> screenshots() {
        return new ArrayList<>(screenshots);
    }

    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** Queues a push request (key one of push-restart, push-reboot, push-stop, push-screenshots, push-akey, push-skey) for the device's next ping. */
    public synchronized void push(String dkey, String key, String value) {
        device(dkey).put(key, value);
    }

    private synchronized void handle(HttpExchange ex, String apk) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        System.out.println("ArisBackend: " + ex.getRequestMethod() + " " + path + " " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
        if (path.equals("/aris/service_con")) {
            Map<String, String> f = form(text);
            String dkey = f.getOrDefault("dkey", "");
            pings.computeIfAbsent(dkey, k -> new ArrayList<>()).add(f);
            uninstalled.put(dkey, f.containsKey("uninstall"));
            json(ex, f.containsKey("uninstall") ? new LinkedHashMap<>() : ping(f, dkey));
        } else if (path.equals("/aris/service_apps")) {
            String cust = form(text).getOrDefault("c", "");
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Object> e : apps.entrySet()) {
                Map<String, Object> a = map(e.getValue());
                if (!cust.equals(a.getOrDefault("cust", cust))) continue;
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("name", a.getOrDefault("name", e.getKey()));
                o.put("folder", a.getOrDefault("folder", ""));
                o.put("akey", e.getKey());
                o.put("cfields", a.getOrDefault("cfields", ""));
                list.add(o);
            }
            json(ex, Map.of("list", list));
        } else if (path.equals("/aris/service_time")) {
            text(ex, 200, String.valueOf(System.currentTimeMillis()));
        } else if (path.startsWith("/aris/service_scr/")) {
            screenshots.add(new Screenshot(path.substring(18), String.valueOf(System.currentTimeMillis()), body));
            text(ex, 200, "OK");
        } else if (path.equals("/aris/service_scr2")) {
            Map<String, String> f = form(text);
            screenshots.add(new Screenshot(f.get("dkey"), f.get("time"), f.getOrDefault("data", "").getBytes(StandardCharsets.UTF_8)));
            text(ex, 200, "OK");
        } else if (path.equals("/log")) {
            // The app sends "msg=" + the URL-encoded message.
            logs.add(form(text).getOrDefault("msg", text));
            text(ex, 200, "OK");
        } else if (path.equals("/aris/aris.apk")) {
            Path p = apk == null || apk.isEmpty() ? null : dataFile.resolveSibling(apk);
            if (p == null || !Files.isRegularFile(p)) {
                text(ex, 404, p == null ? "No APK named in the data file" : "No APK file: " + p);
            } else {
                reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(p));
            }
        } else {
            text(ex, 404, "Not found: " + path);
        }
    }

    /** The reply to an ordinary ping; the device's push requests are answered once, then cleared. */
    private Map<String, Object> ping(Map<String, String> f, String dkey) {
        Map<String, Object> r = new LinkedHashMap<>();
        String skey = f.getOrDefault("skey", ""), akey = f.getOrDefault("akey", "");
        if (!shops.containsKey(skey)) {
            r.put("error", "Unknown Shop ID: " + skey);
            return r;
        }
        if (!apps.containsKey(akey)) {
            r.put("error", "Unknown App ID: " + akey);
            return r;
        }
        Map<String, Object> app = map(apps.get(akey)), dev = device(dkey);
        for (String k : APP_KEYS) {
            Object v = app.getOrDefault(k, "");
            r.put(k, v instanceof String ? v : Json.write(v));
        }
        r.put("shop", map(shops.get(skey)).getOrDefault("name", skey));
        r.put("appName", app.getOrDefault("name", akey));
        r.put("deviceName", dev.getOrDefault("name", ""));
        for (String k : PUSH_KEYS) {
            Object v = dev.remove(k);
            r.put(k, v == null ? "" : String.valueOf(v));
        }
        return r;
    }

    private Map<String, Object> device(String dkey) {
        return map(devices.computeIfAbsent(dkey, k -> new LinkedHashMap<String, Object>()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** Form fields; values the app left unencoded (and so not decodable) are kept as sent. A bare name has an empty value. */
    private static Map<String, String> form(String s) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String p : s.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            String v = i < 0 ? "" : p.substring(i + 1);
            try {
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
            f.put(i < 0 ? p : p.substring(0, i), v);
        }
        return f;
    }

    private static void json(HttpExchange ex, Object o) throws IOException {
        String s = Json.write(o);
        System.out.println("ArisBackend:   -> " + s);
        reply(ex, 200, "application/json", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, int code, String s) throws IOException {
        reply(ex, code, "text/plain", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** A minimal JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (ws() != '}') {
                    String k = (String) value();
                    ws();
                    expect(':');
                    m.put(k, value());
                    if (ws() == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (ws() != ']') {
                    l.add(value());
                    if (ws() == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c != '\\') {
                        b.append(c);
                        continue;
                    }
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u' -> {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                        }
                        default -> b.append(c);
                    }
                }
                return b.toString();
            }
            int st = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(st, i);
            return switch (w) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "null" -> null;
                default -> w.matches("-?\\d+") ? (Object) Long.parseLong(w) : (Object) Double.parseDouble(w);
            };
        }

        private char ws() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
        }

        static String write(Object o) {
            if (o instanceof Map<?, ?> m) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(b.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (o instanceof List<?> l) {
                StringBuilder b = new StringBuilder("[");
                for (Object v : l) b.append(b.length() > 1 ? "," : "").append(write(v));
                return b.append(']').toString();
            }
            if (!(o instanceof String str)) return String.valueOf(o);
            StringBuilder b = new StringBuilder("\"");
            for (char c : str.toCharArray()) {
                switch (c) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return b.append('"').toString();
        }
    }
}
