/*
 * Static blocking HTTP helpers that send GET or POST requests and return the response body as a
 * string, or null when anything throws. Each public method times the call, builds a connection
 * through connection, which adds a User-Agent made from fields of G and timeouts of T.SEC_10, then
 * reads the body with readString and logs it. Parameter maps become URL-encoded query or form
 * strings through param. The HD and H2 variants also take raw "Name: value" header strings and
 * reset the default HTTPS socket factory first. timeDuration and timeStart are shared static
 * fields, so timeDuration holds the time of whichever call last finished.
 */
package ag.bot.aris.tools;

import ag.bot.aris.G;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpClient {

    /**
     * Milliseconds taken by the latest request that completed, read by callers after a call; it
     * stays 0 when that request throws.
     */
    public static long timeDuration;
    private static long timeStart;

    private static void w(String m) {
        Alog.w("HttpClient", m);
    }
    private static void e(String m) {
        Alog.e("HttpClient", m);
    }


    public static String get(String url, String params) {
        return get(url, params, null);
    }

    /**
     * authorization, when not null, is sent unchanged as the Authorization header value, so it
     * must already contain any scheme prefix.
     */
    public static String get(String url, String params, String authorization) {
        try {
            timeStart();
            HttpURLConnection conn = connectGet(url, params, authorization);
            String responseStr = readString(conn);
            conn.disconnect();
            timeStop();
            w("get: " + timeDuration + "ms " + url + ": " + params + " " + authorization + ": " + responseStr);
            return responseStr;
        } catch (Exception e) {
            e.printStackTrace();
            e("Get: " + url);
            return null;
        }
    }

    public static String getH2(String url, String header1, String header2) {
        try {
            timeStart();
            HttpURLConnection conn = connectGetH2(url, header1, header2);
            String responseStr = readString(conn);
            conn.disconnect();
            timeStop();
            w("get: " + timeDuration + "ms " + url + ": " + header1 + " " + header2 + ": " + responseStr);
            return responseStr;
        } catch (Exception e) {
            e.printStackTrace();
            e("Get: " + url);
            return null;
        }
    }

    /**
     * The map is encoded by param and appended as the query string.
     */
    public static String get(String url, HashMap<String, String> params) {
        try {
            timeStart();
            String strParam = param(params);
            HttpURLConnection conn = connectGet(url, strParam);
            String responseStr = readString(conn);
            conn.disconnect();
            timeStop();
            w("get: " + timeDuration + "ms " + url + ": " + strParam + ": " + responseStr);
            return responseStr;
        } catch (Exception e) {
            e.printStackTrace();
            e("Get: " + url);
            return null;
        }
    }

    /**
     * Sends the map as a URL-encoded form body, e.g. a map of q to "a b" is sent as q=a+b.
     */
    public static String post(final String url, final HashMap<String, String> params) {
        return post(url, param(params));
    }

    public static String post(final String url, final String params) {
        try {
            timeStart();
            HttpURLConnection conn = connectPost(url, params);
            String responseStr = readString(conn);
            conn.disconnect();
            timeStop();
            w("post: " + timeDuration + "ms " + url + ": " + params + ": " + responseStr);
            return responseStr;
        } catch (Exception e) {
            e("Post: " + url);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The byte array is written to the body unchanged.
     */
    public static String post(final String url, final byte[] params) {
        try {
            timeStart();
            HttpURLConnection conn = connectPost(url, params);
            String responseStr = readString(conn);
            conn.disconnect();
            timeStop();
            w("post: " + timeDuration + "ms " + url + ": " + responseStr);
            return responseStr;
        } catch (Exception e) {
            e("Post: " + url);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * header is one "Name: value" string, and params is sent as the body in the platform default
     * charset.
     */
    public static String postHD(final String url, final String header, final String params) {
        try {
            w("postHD: " + url + " - " + header + " - " + params);
            timeStart();
            HttpURLConnection conn = connectPostHD(url, header, params);
            String responseStr = readString(conn);
            conn.disconnect();
            timeStop();
            w("postHD: " + timeDuration + "ms " + url + ": " + responseStr);
            return responseStr;
        } catch (Exception e) {
            e("Post: " + url);
            e.printStackTrace();
            return null;
        }
    }

    private static String param(HashMap<String, String> params) {
        StringBuilder param = new StringBuilder();
        // i counts the pairs already written, so an ampersand goes only between pairs, as in
        // a=1&b=2; an empty map gives an empty string. Keys are written as they are and only
        // values are encoded as UTF-8, in the HashMap's unspecified order, and values must not be
        // null.
        int i = 0;
        for (String key : params.keySet()) {
            try {
                if (i != 0){
                    param.append("&");
                }
                param.append(key).append("=")
                        .append(URLEncoder.encode(params.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            i++;
        }
        return param.toString();
    }

    private static HttpURLConnection connectPost(String url, String params) throws  Exception {
        HttpURLConnection conn = connection(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.connect();
        //Send request
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        // writeBytes keeps only the low byte of each char, so params must be ASCII, as URL-encoded
        // text from param is.
        wr.writeBytes(params);
        wr.flush();
        wr.close();
        return conn;
    }

    private static HttpURLConnection connectPost(String url, byte[] params) throws  Exception {
        HttpURLConnection conn = connection(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.connect();
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.write(params);
        wr.flush();
        wr.close();
        return conn;
    }

    private static HttpURLConnection connectPostHD(String url, String header, String params) throws  Exception {
        useDefaultTrustStore();
        HttpURLConnection conn = connection(url);
        conn.setRequestMethod("POST");
        // The split must give exactly two parts: "Authorization: Bearer abc" gives Authorization
        // and Bearer abc after trimming, while a value that contains a colon, or a header without
        // one, is skipped.
        String[] headers = header.split(":");
        if (headers.length == 2) {                          // authorization
            conn.setRequestProperty(headers[0].trim(), headers[1].trim()); // authorization: value
        }
        conn.setDoOutput(true);
        // getOutputStream connects on its own, so no explicit connect call is needed here.
        try(OutputStream os = conn.getOutputStream()) {
            byte[] input = params.getBytes();
            os.write(input);
            os.flush();
        }
        return conn;
    }

    private static HttpURLConnection connectGet(String url, String params) throws  Exception {
        return connectGet(url, params, null);
    }

    private static HttpURLConnection connectGet(String url, String params, String authorization) throws  Exception {
        if (params != null && params.length() != 0) {
            // Only spaces become plus signs, so any other special characters must already be
            // encoded, e.g. "q=a b" turns the URL into url?q=a+b.
            url += "?" + params.replaceAll(" ", "+");
        }
        HttpURLConnection conn = connection(url);
        conn.setRequestMethod("GET");
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization); // authorization: token
        }
        conn.connect();
        return conn;
    }

    private static HttpURLConnection connectGetH2(String url, String header1, String header2) throws  Exception {
        useDefaultTrustStore();
        HttpURLConnection conn = connection(url);
        conn.setRequestMethod("GET");
        String[] headers1 = header1.split(":");
        String[] headers2 = header2.split(":");
        if (headers1.length == 2) {                          // authorization
            conn.setRequestProperty(headers1[0].trim(), headers1[1].trim()); // authorization: value
        }
        if (headers2.length == 2) {                          // authorization
            conn.setRequestProperty(headers2[0].trim(), headers2[1].trim()); // authorization: value
        }
        conn.connect();
        return conn;
    }

    private static HttpURLConnection connectGet(String url) throws  Exception {
        return connectGet(url, null);
    }

    private static String readString(HttpURLConnection conn) throws Exception {
        BufferedInputStream inputStream = null;
        StringBuilder result = new StringBuilder();

        // getResponseCode sends the request if needed and blocks until the status line arrives.
        int statusCode = conn.getResponseCode();
        w("readString: " + statusCode);
        if (statusCode >= 200 && statusCode < 300) {
            inputStream = new BufferedInputStream(conn.getInputStream());
        } else {
            // A non-2xx status still yields its body, read from the error stream, and the status
            // itself is only logged; if that response has no body, getErrorStream returns null and
            // the read throws, so the caller's catch returns null.
            inputStream = new BufferedInputStream(conn.getErrorStream());
        }
        // The reader is closed also when a read fails.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, gets a trailing newline, so a body of "ok"
                // comes back as "ok\n".
                result.append(line + "\n");
            }
        }
        return result.toString();
    }

    private static HttpURLConnection connection(String url) throws  Exception {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();

        conn.setRequestProperty("Accept-Charset", "UTF-8");
        // Every request made through this class carries the same User-Agent, built from fields of
        // G.
        String ua = G.aris + " " + G.device + " " + G.androidVersion +
            " aid." + G.infoAndroidId;
        conn.setRequestProperty("User-Agent", ua);
        conn.setConnectTimeout(T.SEC_10);
        conn.setReadTimeout(T.SEC_10);
        return conn;
    }

    private static void timeStart() {
        // Cleared first so that a request that throws leaves timeDuration at 0.
        timeDuration = 0;
        timeStart = System.currentTimeMillis();
    }

    private static void timeStop() {
        timeDuration = System.currentTimeMillis() - timeStart;
        timeStart = 0;
    }

    private static void useDefaultTrustStore() {
        try {
            // Create TrustManagers backed by the platform's default trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default certificate
            // authorities.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            // Install the TrustManager
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
            // Sets the process-wide default, so it applies to every later HttpsURLConnection, not
            // only this request; if setup throws, the previous default is kept.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
