package ag.bot.aris.tools;

import ag.bot.aris.Cust;
import ag.bot.aris.G;
import ag.bot.aris.R;
import ag.bot.aris.activity.MainActivity;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Klasa zarządzająca webview.
 * Po załadowaniu strony wypełnia obiekt javascript "AndroidDevice" dotyczący urządzenia
 */
public class MyWeb {

    /**
     * Referebcja do MainActivity
     */
    private MainActivity ma;
    /**
     * Wygoda referencja do {@link MyPref}
     */
    private MyPref pref;
    /**
     * Referencja do webview którym zawiaduje klasa
     */
    public WebView wv;
    /**
     * Identyfikator OBIEKTU do testów
     */
    private double testInstance = Math.random();
    /**
     * Aktualnie załadowany url
     */
    private String url = "";
    /**
     * Aktualnie załadowane data
     */
    private String data = "";
    /**
     * Aktualnie załadowane dataJson
     */
    private String dataJson = "";
    /**
     * String gdzie jest przeczytany aktualny rozmiar okna przeglądarki *
     */
    public static String screenSize = "";
    /**
     * Znacznik zasobów z karty SD w URL
     */
    private static final String SD_CARD = "__SD_CARD__";

    /**
     * Konstruktor
     * Ustawienia i Callback przeglądarki
     *
     * @param ma {@link MainActivity}
     */
    public MyWeb(MainActivity ma) {
        w("MyWeb: " + testInstance);
        this.ma = ma;
        pref = ma.pref;
        // config webview
        wv = ma.findViewById(R.id.webview);
        // kierowanie zdarzeń dotyku do mainactivity
        wv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                ma.check4Taps(event);
                return false;
            }
        });
        // Callback zdarzeń przeglądarki
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // wywołane kiedy strona się załadowała
                w("onPageFinished: " + url);
                w("onPageFinished: " + data);
                w("onPageFinished: " + dataJson);
                w("onPageFinished: " + wv.getWidth() + "x" + wv.getHeight());

                // wypełnienie AndroidDevice w html w przeglądarce
                String js = "var AndroidDevice = { brand:'" + Build.BRAND + "', model:'" + Build.MODEL
                        + "', name:'" + jsText(pref.getDeviceName())
                        + "', aris:295, shop:'" + jsText(pref.getSKey())
                        + "', tdif:" + pref.getTdif()
                        + ", connectionOk:" + MyServer.connectionOk
                        + ", istab:" + ma.device.isTablet()
                        + ", hasSIM:" + ma.device.hasSIM()
                        + ", has5G:" + ma.device.has5G
                        + ", cfield1:'" + jsText(pref.getCField1()) + "'"
                        + ", cfield2:'" + jsText(pref.getCField2()) + "'"
                        + ", cfield3:'" + jsText(pref.getCField3()) + "'"
                        + ", cust:'" + Cust.cust + "', custl:'" + Cust.custLabel
                        + "'}";
                w("load HTML - AndroidDevice: " + js);
                wv.evaluateJavascript(js, null);

                // wypełnienie Data
                if (!T.empty(data)) {
                    js = "var Data = {" + data + "}";
                    w("load HTML - Data: " + js);
                    wv.evaluateJavascript(js, null);
                }

                // wypełnienie DataJson
                if (!T.empty(dataJson)) {
                    w(dataJson);
                    js = "try { console.log('Parse DataJson:'); DataJson = JSON.parse('" + jsText(dataJson) + "'); } catch(e) { console.log('DataJson error:'); console.log(e); }";
                    w("load HTML - DataJson: " + js);
                    wv.evaluateJavascript(js, null);
                }

                js = "if (typeof webViewPageFinished === 'function') webViewPageFinished()";
                wv.evaluateJavascript(js, null);
                js = "(function() { return window.innerWidth + 'x' + window.innerHeight })();";
                wv.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        screenSize = s.replaceAll("\"", "");
                        w("onPageFinished: screen size: " + screenSize);
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // log
                String url = request != null ? request.getUrl().toString() : "?";
                String message;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    message = "onReceivedError url=" + url + " code=" + error.getErrorCode() + " " + error.getDescription();
                } else {
                    message = "onReceivedError url=" + url + " " + error.toString();
                }
                w(message);
                pref.addError(message);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // log
                w("onReceivedSslError: " + error);
                pref.addError(error.toString());
                // niepoprawny certyfikat - przerywamy ładowanie
                handler.cancel();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // log
                String message = "onRenderProcessGone: crashed=" + detail.didCrash() + " priority=" + detail.rendererPriorityAtExit();
                w(message);
                pref.addError(message);
                // nie wykonuj metod wv
                wv.destroy();
                wv = null;
                ma.recreate();
                return true; // true, it must not call any other WebView methods
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                // obsługa plików z karty SD
                if (url.contains(SD_CARD))
                    return getSdResource(url, ext);
                // video i audio przekierowujemy do własnej obsługi z lokalnych plików
                else if (T.eq("mp4", ext) || T.eq("mp3", ext))
                    return getFileResource(url, ext);
                return null;
            }
        });
        // Callback alerts
        wv.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String message = cm.messageLevel() + " " + cm.message() + " " + cm.sourceId() + " " + cm.lineNumber();
                w("onConsoleMessage: " + message);
                // błędy zapisuję w pref
                if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR))
                    pref.addError(message);
                return false;
            }

            // przyznanie żądanych uprawnień tylko stronie z originu załadowanego url
            public void onPermissionRequest(final PermissionRequest request) {
                if (T.sameOrigin(request.getOrigin(), url))
                    request.grant(request.getResources());
                else
                    request.deny();
            }
        });
        // bg w trakcie ladowania
        wv.setBackgroundColor(Color.parseColor("#000000"));
        // zoom tekstu 100%
        wv.getSettings().setTextZoom(100);
        // typowe ustawienia aby obsługiwać js i łączyć go z andriod
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setDomStorageEnabled(true);
        // zaciąganie xmlhttp z innych stron
        s.setAllowContentAccess(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        // najpierw cache, potem sieć
        s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // identyfikator wysyłany w nagłówku
        s.setUserAgentString(G.aris + " " + s.getUserAgentString());
        // interfejs JS "Android"
        wv.addJavascriptInterface(new WebAppInterface(ma), "Android");
        loadEmpty();
    }

    public double getTestInstance() {
        return testInstance;
    }

    /**
     * Przesyła JS aplikacji do ładowanego webview
     *
     * @param js skrypt
     */
    public void evaluateJavascript(String js) {
        final String code = js;
        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                w("evaluateJavascript: " + code + " " + testInstance + " " + wv);
                if (wv == null) {
                    w("evaluateJavascript: vw is NULL - get it again");
                    wv = ma.findViewById(R.id.webview);
                    if (wv == null) {
                        w("evaluateJavascript: vw is still NULL");
                        wv = ma.findViewById(R.id.webview);
                        return;
                    }
                }
                String js = "try { " + code + " } catch(err) {}";
                wv.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Pusta strona
     */
    public void loadEmpty() {
        load("file:///android_asset/empty.html", "", "");
    }

    /**
     * Przeładowanie webview
     * Zapamiętuje data i dataJson i ładuje URL
     *
     * @param url      URL do załadowania
     * @param data     obiekt wypełniany z kategorii Data
     * @param dataJson stringified JSON z dataJson, tymczasem w postaci tekstu a nie obiektu
     */
    public void load(String url, String data, String dataJson) {
        // log
        w("load: " + url);
        w("load: " + data);
        w("load: " + dataJson);
        // zapis do pól, bo się przydadzą
        this.url = url;
        this.data = data;
        this.dataJson = dataJson;
        // przeładowanie
        wv.loadUrl(url);
    }

    /**
     * Do destroyera
     */
    public void destroy() {
        if (wv != null) {
            wv.destroy();
            wv = null;
        }
    }

    /**
     * Obsługa audio i video
     *
     * @param url url do pobrania z serwera HTTP
     * @param ext "mp3" lub "mp4"
     */
    private WebResourceResponse getFileResource(String url, String ext) {
        // definiuję mime
        String mime = "";
        if (T.eq(ext, "mp3"))
            mime = "audio/mpeg";
        else if (T.eq(ext, "mp4"))
            mime = "video/mp4";
        FileInputStream is = getFileLocal(url);
        if (is == null)
            return null;
        else {
            WebResourceResponse response = new WebResourceResponse(mime, "", is);
            // doklejam tu cache-control
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "public, max-age=31536000");
            response.setResponseHeaders(headers);
            return response;
        }
    }

    /**
     * Obsługa ścieżki na Karcie SD
     *
     * @param url url ze znacznikiem karty SD
     * @param ext rozszerzenie pliku
     */
    private WebResourceResponse getSdResource(String url, String ext) {
        // definiuję mime
        String mime = "";
        FileInputStream is = getFileSD(url);
        if (is == null)
            return null;
        else {
            WebResourceResponse response = new WebResourceResponse(mime, "", is);
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-cache");
            response.setResponseHeaders(headers);
            return response;
        }
    }

    /**
     * Plik lokalny; jeśli nie istnieje, zlecane jest pobranie
     *
     * @param url url do pobrania z serwera HTTP
     * @return null, jeśli plik jeszcze nie istnieje
     */
    private FileInputStream getFileLocal(String url) {
        FileInputStream fis = null;
        try {
            w("getFile: " + url);
            File file = MyDownload.getLocalFile(ma, url);
            // istnieje plik?
            if (file.exists()) {
                // element istnieje
                w("getFile: exists: " + file.toString() + " " + file.length());
                fis = new FileInputStream(file);
            } else {
                // element nie istnieje - zainicjuj downloader
                w("getFile: not exists - download: " + file.toString());
                MyDownload.downloadFile(ma, url, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fis;
    }

    /**
     * Plik z karty SD
     *
     * @param url url ze znacznikiem karty SD
     * @return null, jeśli plik nie istnieje
     */
    private FileInputStream getFileSD(String url) {
        FileInputStream fis = null;
        try {
            w("getFileSD: " + url);
            // usuwam wszystko do znacznika SD_CARD wraz z następnym znakiem
            String remove = url.substring(0, url.indexOf(SD_CARD) + SD_CARD.length() + 1);
            url = url.replace(remove, "");
            w("getFileSD: " + url);
            String storagePath = ma.device.getExternalStorageDirectory();
            if (storagePath == null) {
                w("getFileSD: directory is null");
                return null;
            }
            File directory = new File(storagePath);
            w("getFileSD: " + directory.toString());
            File file = new File(directory, url);
            // plik musi leżeć w katalogu karty SD
            if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator))
                return null;
            // istnieje plik?
            if (file.exists()) {
                // element istnieje
                w("getFileSD: exists: " + file.toString() + " " + file.length());
                fis = new FileInputStream(file);
            } else {
                // element nie istnieje
                w("getFileSD: not exists: " + file.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fis;
    }

    /**
     * Tekst do wstawienia w literał JS w apostrofach
     */
    private static String jsText(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    protected void w(String message) {
        Alog.w("MyWeb", message);
    }

    private void toast(final String message) {
        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ma.toast(message);
            }
        });
    }
}
