/*
 * Two blocking HTTP helpers, each returning a string on every path: on status 200 the body lines
 * joined without separators, "Error: HTTP " plus the code for any other status, or "Exception: "
 * plus the message appended to whatever had been read when something throws. Both take connect and
 * read timeouts from the shared TIMEOUT, and postJson sends a JSON body.
 */
package ag.bot.aris.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient2 {

    /**
     * Public and mutable, so a new value applies to every later request made by either method.
     */
    public static int TIMEOUT = T.SEC_5;

    public static String get(String targetURL) {
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(targetURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        // Line breaks are dropped, e.g. a body of a, newline, b is returned as
                        // "ab".
                        response.append(inputLine);
                    }
                }
            } else {
                response.append("Error: HTTP ").append(responseCode);
            }
            conn.disconnect();
        } catch (Exception e) {
            response.append("Exception: ").append(e.getMessage());
            e.printStackTrace();
        }
        return response.toString();
    }

    public static String postJson(String targetURL, String jsonInputString) {
        StringBuilder response = new StringBuilder();
        try {
            // A target starting with a slash is put after the aris.service system property, or
            // after the built-in base URL when that property is unset.
            String baseUrl = System.getProperty("aris.service", "https://www.service.example");
            if (targetURL != null && targetURL.startsWith("/")) {
                targetURL = baseUrl + targetURL;
            }
            URL url = new URL(targetURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            w("timeout: " + TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                // The JSON is sent as UTF-8, with the Content-Type set to application/json above.
                byte[] input = jsonInputString.getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            // The response is read only after the body has been written and its stream closed.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
            } else {
                response.append("Error: HTTP ").append(responseCode);
            }
            conn.disconnect();
        } catch (Exception e) {
            response.append("Exception: ").append(e.getMessage());
            e.printStackTrace();
        }
        return response.toString();
    }

    private static void w(String m) {
        Alog.w("HttpClient2", m);
    }
}
