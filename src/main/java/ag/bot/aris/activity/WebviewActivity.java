/*
 * Kiosk web screen that loads the URL passed in the intent and runs the intent's script after each
 * page finishes loading. The page gets an "Android" JavaScript object that lets it close the
 * screen or store preferences under a fixed prefix. Camera and microphone requests are granted
 * only to the origin of the start URL, and all others are denied. Cookies are cleared every time
 * the screen stops, and the WebView is destroyed with the activity.
 */
package ag.bot.aris.activity;

import ag.bot.aris.R;
import ag.bot.aris.kiosk.KioskActivity;
import ag.bot.aris.kiosk.KioskTools;
import ag.bot.aris.tools.Alog;
import ag.bot.aris.tools.MyCust;
import ag.bot.aris.tools.T;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.Timer;

public class WebviewActivity extends KioskActivity {
    public static final String EXTRA_SCRIPT = "script";
    public static final String EXTRA_URL = "url";

    private Timer timerFS;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        KioskTools.keepScreenOn(this, false);
        String script = getIntent().getStringExtra(EXTRA_SCRIPT);
        // setWebView assigns webView, so it must run before loadUrl.
        setWebView(script);
        String url = getIntent().getStringExtra(EXTRA_URL);
        webView.loadUrl(url);
        setBackButton();
        handleKeyboard();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing all cookies on every stop means the next visit starts without a session;
        // passing null skips any completion callback.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check and reset keep a second destroy from touching a WebView that is already
        // destroyed.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**************************************************
     * WebView
     **************************************************/
    private void setWebView(String script) {
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null lets the WebView load every request itself.
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                w("onPageStarted: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                w("load HTML - script: " + script);
                // This runs on every finished page, including later navigations inside the view,
                // not only the first load.
                view.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        w("evaluateJavascript: " + s);
                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Alog.e(getLocalClassName(), error.toString());
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String s = consoleMessage.messageLevel() + " " + consoleMessage.message() + " " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber();
                w("onConsoleMessage: " + s);
                // Returning false leaves the default console handling in place after the message
                // is logged.
                return false;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // only the origin of the page this screen was opened with gets camera and microphone
                if (T.sameOrigin(request.getOrigin(), getIntent().getStringExtra(EXTRA_URL)))
                    request.grant(request.getResources());
                else
                    request.deny();
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the injected script and the "Android" bridge. Media may
        // autoplay without a tap, and pages can use DOM storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);

        // The page reaches these methods as a global object, for example Android.home().
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
    }

    /**************************************************
     * Functions
     **************************************************/
    private void setBackButton() {
        final ImageView button = findViewById(R.id.ib_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The click listener is always attached, but the button only becomes visible when
        // MyCust.hasWvBack is true.
        if (MyCust.hasWvBack()) {
            button.setVisibility(View.VISIBLE);
            button.setImageResource(MyCust.getWvBackImage());
        }
    }

    private void handleKeyboard() {
        final View rootView = getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Full screen is reapplied on every layout pass, for example when the soft
                // keyboard opens.
                goFullScreen();
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getHeight();
                // visible part of the window in percent
                int percent = r.height() * 100 / screenHeight;
                w("onGlobalLayout: " + percent);
            }
        });
    }

    /**************************************************
     * JavaScript Interface
     **************************************************/
    private class WebAppInterface {

        @JavascriptInterface
        public void home() {
            w("home");
            finish();
        }

        @JavascriptInterface
        public void setPref(String key, String value) {
            // Page keys are prefixed, so setPref("x", "1") stores "1" under "webview-activity-x"
            // and cannot overwrite other preferences without the prefix.
            key = "webview-activity-" + key;
            w("setPref: " + key + " " + value);
            pref.setPref(key, value);
        }
    }
}
