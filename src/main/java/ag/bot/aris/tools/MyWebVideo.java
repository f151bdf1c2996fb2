package ag.bot.aris.tools;

import ag.bot.aris.BuildConfig;
import ag.bot.aris.R;
import ag.bot.aris.activity.MainActivity;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Klasa zarządzająca przełączaniem między webview a video.
 * Zapamiętuje ostatnio ładowane parametry i przeładowuje webview tylko jeśli są zmienione
 */
public class MyWebVideo {

    private MainActivity ma;
    private MyPref pref;
    // layout z przełączanymi dziecmi
    private RelativeLayout rlView;
    // Element WEB do obsługi HTML, CSS, JS
    public MyWeb mw;
    // Element VIDEO do obsługi wideo
    public MyVideoImg4 mvi;
    // element audio zarządzający playerem
    public MyAudio2 mau;
    // Identyfikator OBIEKTU do testów
    private double testInstance = Math.random();
    // Ostatnio załadowane url
    private String existingUrl = "";
    // Ostatnio załadowane data
    private String existingData = "";
    // Ostatnio załadowane dataJson
    private String existingDataJson = "";
    // Ostatnio załadowane kategorie
    private String existingApp = "";

    /**
     * Konstruktor
     *
     * @param ma {@link MainActivity}
     */
    public MyWebVideo(MainActivity ma) {
        // test chrom debugger, tylko w wersji debug
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        log("MyWebVideo: " + testInstance);
        // definiujemy main activity
        this.ma = ma;
        // definiujemy wygodną referencję do obiektu preferencji
        pref = ma.pref;
        // obsługa rl z widokami
        rlView = ma.findViewById(R.id.rl_web_video);
        // obsługa wv
        mw = new MyWeb(ma);
        mvi = new MyVideoImg4(ma, mw);
        mau = new MyAudio2(ma, mw);
    }

    /**
     * Pomocnicza funkcja đo testów
     *
     * @return testInstance który służy jako random +0...<1)
     */
    public double getTestInstance() {
        return testInstance;
    }

    /**
     * Wyłączenie obu widoków
     */
    public void showEmpty() {
        log("showEmpty " + testInstance + " xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        // reset pamięci HTML
        existingData = "";
        existingUrl = "";
        existingApp = "";
        // ukrywam webview
        mw.loadEmpty();
        // pokazuj empty dla pewności
        mvi.empty();
    }

    /**
     * Wstawianie adresu z pref do przełączanego widoku
     */
    public void show() {
        log("show " + testInstance + " xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        // pobranie z pref
        String app = pref.getContent();
        String url = pref.getUrl();
        String data = pref.getDataFormated();
        String dataJson = pref.getDataJson();
        // log
        log("show:url: " + url);
        log("show:data: " + data);
        log("show:dataJson: " + dataJson);
        log("show:app: " + app);
        // nie ma URL
        if (T.empty(url))
            return;
            // jeśli nie ma Internetu pozostaje ostatni ładowany URL
        else if (!ma.device.isNetworkConnected()) {
            log("show: no Network - load last");
            url = pref.getLastUrl();
        }
        // zapisuj ostatni bieżący URL do pref
        pref.setLastUrl(url);
        // update "tdif" w JS
        mw.evaluateJavascript("AndroidDevice.tdif=" + pref.getTdif());
        // istnieje ostatnio załadowane dane?
        if (T.eq(existingApp, app) && T.eq(existingUrl, url) && T.eq(existingData, data) && T.eq(existingDataJson, dataJson)) {
            log("same data - return");
            return;
        }
        // zapamiętanie załadowanych danych
        existingApp = app;
        existingUrl = url;
        existingData = data;
        existingDataJson = dataJson;
        // log
        log("show: " + url + " xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        // obsługa video?
        if (isVideo(url)) {
            mw.loadEmpty();
            mvi.loadVideo(url, true, true);
        } else {
            mvi.empty();
            mw.load(url, data, dataJson);
        }
    }

    /**
     * Do destroyer
     */
    public void destroy() {
        // elementy nie tworzone
        if (rlView != null) {
            rlView.removeAllViews();
            rlView = null;
            mw.destroy();
            mvi.destroy();
            mau.destroy();
        }
    }

    public View getView() {
        return rlView;
    }

    /**
     * Zwróć true jeśli nie masz nic załadowane.
     * @return true jeśli brak załadowanego URL
     */
    public boolean isEmpty() {
        return T.empty(existingUrl);
    }

    /**
     * Czy video w celu uruchomienia jako video? - sprawdź końcówkę
     *
     * @param url URL do załadowania lub plik
     * @return true jeśli to musi być odpalone jako video
     */
    private boolean isVideo(String url) {
        return (url != null && url.endsWith(".mp4"));
    }

    private void log(String message) {
        Alog.w(getClass().getSimpleName(), message);
    }
}
