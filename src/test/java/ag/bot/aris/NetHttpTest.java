package ag.bot.aris;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * HTTP calls from the page, against a peer on 127.0.0.1, and the app's own HTTP server on port
 * 8080, which the app cannot stop: only one test starts it.
 */
public class NetHttpTest extends AppTestBase {
    /** Each request the peer got: "METHOD URI [Authorization|X-Id|Content-Type] body". */
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private HttpServer peer;
    private String url;

    @Before
    public void startPeer() throws Exception {
        openMain();
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            Headers h = ex.getRequestHeaders();
            got.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " [" + h.getFirst("Authorization") + "|"
                    + h.getFirst("X-Id") + "|" + h.getFirst("Content-Type") + "] "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/slow")) sleep(1500);
            byte[] b = ("answer " + path).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        peer.start();
        url = "http://127.0.0.1:" + peer.getAddress().getPort();
    }

    @After
    public void stopPeer() {
        page.http2ConfigureTimeout(5);
        peer.stop(0);
    }

    @Test
    public void httpCallsFromThePageReachThePeer() throws Exception {
        assertEquals("answer /a\n", page.httpCall("GET", url + "/a", "q=1 2", "Bearer t"));
        assertEquals("GET /a?q=1+2 [Bearer t|null|null] ", got.poll());
        assertEquals("answer /b\n", page.httpCall("POST", url + "/b", "x=1&y=2", ""));
        assertEquals("POST /b [null|null|application/x-www-form-urlencoded] x=1&y=2", got.poll());
        assertEquals("answer /c\n", page.httpGetH2(url + "/c", "Authorization: Bearer t", "X-Id: 7"));
        assertEquals("GET /c [Bearer t|7|null] ", got.poll());
        assertEquals("answer /d\n", page.httpPostHD(url + "/d", "Authorization: Bearer t", "{\"k\":1}"));
        assertEquals("POST /d [Bearer t|null|application/x-www-form-urlencoded] {\"k\":1}", got.poll());
        assertEquals("answer /e", page.http2Get(url + "/e"));
        assertEquals("GET /e [null|null|null] ", got.poll());
        page.http2GetAsync(url + "/f");
        assertEquals("GET /f [null|null|null] ", got.poll(5, TimeUnit.SECONDS));
        prop("aris.service", url);
        assertEquals("answer /g", page.http2PostJson("/g", "{\"k\":1}"));
        assertEquals("POST /g [null|null|application/json] {\"k\":1}", got.poll());
    }

    @Test
    public void httpCallsTellThePageWhenThePeerFails() throws Exception {
        assertEquals("answer /fail\n", page.httpCall("GET", url + "/fail", "", null));
        assertEquals("Error: HTTP 500", page.http2Get(url + "/fail"));
        assertEquals("Error: HTTP 500", page.http2PostJson(url + "/fail", "{}"));
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertNull(page.httpCall("POST", "http://127.0.0.1:" + closed + "/", "x=1", null));
        assertTrue(page.http2Get("http://127.0.0.1:" + closed + "/").startsWith("Exception: "));
        page.http2ConfigureTimeout(1);
        assertEquals("Exception: Read timed out", page.http2Get(url + "/slow"));
    }

    /** Port 8080 taken at first: the page is told the error; once free, connect starts the server. */
    @Test
    public void localServerPassesMessagesAndCallsToThePage() throws Exception {
        try (ServerSocket busy = new ServerSocket(8080)) {
            assertTrue(page.httpConnect().startsWith("Error: "));
            assertFalse(page.httpIsRunning());
        }
        assertTrue(page.httpConnect().matches("http://[0-9.]*:8080/"));
        assertTrue(page.httpIsRunning());
        page.httpSet("temp", "21.5");
        assertEquals("200 21.5", local("GET", "/temp", null));
        assertEquals("404 Not found", local("GET", "/none", null));
        assertEquals("200 OK", local("GET", "/message?msg=hello%20there", null));
        awaitPage("AndroidWeb.httpMessage(\"hello there\")", null);
        assertEquals("200 OK", local("POST", "/call?name=open&p1=door", "line1\r\nline2"));
        awaitPage("AndroidWeb.httpCall(\"open\",\"door\",\"line1line2\")", null);
    }

    /** A request from another machine to the app's server: "status body". */
    private static String local(String method, String path, String body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path));
        r.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> res = HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
        return res.statusCode() + " " + res.body();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
