package ag.bot.aris.sonos;

import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.T;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One Sonos speaker, driven by UPnP SOAP POSTs to http://ip:1400 (AVTransport and
 * RenderingControl, InstanceID 0). Failures are logged, not thrown.
 */
public class SonosDevice {

    private static final int PORT = 1400;
    private static final String AV = "AVTransport";
    private static final String RC = "RenderingControl";

    private final String ip;

    public SonosDevice(String ip) {
        this.ip = ip;
    }

    public void load(String url) {
        soap(AV, "SetAVTransportURI", "<CurrentURI>" + esc(url) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
    }

    public void play() {
        soap(AV, "Play", "<Speed>1</Speed>");
    }

    public void pause() {
        soap(AV, "Pause", "");
    }

    public void volume(String volume) {
        soap(RC, "SetVolume", "<Channel>Master</Channel><DesiredVolume>" + esc(volume) + "</DesiredVolume>");
    }

    /** POSTs action of service with InstanceID 0 and args; returns the HTTP status, or -1. */
    private int soap(String service, String action, String args) {
        String urn = "urn:schemas-upnp-org:service:" + service + ":1";
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + urn + "\"><InstanceID>0</InstanceID>" + args
                + "</u:" + action + "></s:Body></s:Envelope>";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + ip + ":" + PORT + "/MediaRenderer/" + service + "/Control").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(T.SEC_5);
            conn.setReadTimeout(T.SEC_5);
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("SOAPACTION", "\"" + urn + "#" + action + "\"");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            w(action + ": " + code);
            conn.disconnect();
            return code;
        } catch (Exception e) {
            w(action + ": " + e);
            return -1;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void w(String m) {
        Alog.w("SonosDevice", m);
    }
}
