/*
 * Hosts a full-screen WebView that shows a page bundled in the app's assets and connects its
 * scripts to native point-of-sale functions. onCreate builds the layout in code, with the WebView
 * under a thin progress bar, and then calls setupWebView, which needs both views to exist already.
 * setupWebView sets cookies and settings, exposes one bridge object to page scripts under two
 * names, and installs two clients. The chrome client drives the progress bar and logs console
 * output; the page client reinjects a promise-based JavaScript helper after every page load and
 * hands links outside the assets to other apps. Back presses walk the WebView history before
 * leaving the activity.
 */
package com.calberex.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.calberex.mobile.pos.ObtatecPosBridge;

public final class MainActivity extends AppCompatActivity {

    /**
     * Used for every Log call here; console output from page scripts is logged under TAG + "-JS".
     */
    private final String TAG = "AppMainActivity";
    /**
     * Assigned in onCreate before setupWebView runs; setupWebView and onBackPressed both
     * dereference it, so they rely on that order.
     */
    private WebView webView;
    /**
     * Shown and advanced by the chrome client while a load is below 100 percent, and hidden once
     * it reaches 100.
     */
    private ProgressBar progressBar;

    // ── Local page bundled in the app's assets ──────────────────────────────
    private final String LOCAL_URL = "file:///android_asset/www/index.html";

    // ── Remote URL (not used) ────────────────────────────────────────────────
    @SuppressWarnings({"unused"})
    private final String REMOTE_URL = "https://merchant-portal.example/mobile";

    /**
     * Inject the POS helper functions into the current page's JS context.
     * Provides a promise-based helper object on window that wraps the
     * _ObtatecNativeBridge interface. Called after every page load; the
     * helper object is only created if it does not exist yet.
     */
    private void injectPosHelperScript(WebView view) {
        // Built as one immediately invoked function so its locals stay out of the page's global
        // scope. It installs four window-level dispatch functions that native code calls with a
        // callback id: a state update leaves the entry in _ObtatecCallbacks, while approved,
        // declined and error delete it, so each transaction settles once. Approved and declined
        // payloads may arrive as JSON strings or as objects; a parse failure still calls the
        // handler, with an empty object. An unknown or already removed id is ignored.
        String js =
            "(function() {\n" +
            "    window._ObtatecCallbacks = window._ObtatecCallbacks || {};\n\n" +

            "    window._obtatecBridgeHandleState = function(callbackId, state) {\n" +
            "        var cb = window._ObtatecCallbacks[callbackId];\n" +
            "        if (cb) {\n" +
            "            if (typeof cb.onStateChanged === 'function') cb.onStateChanged(state);\n" +
            "            if (typeof cb.onState === 'function') cb.onState(state);\n" +
            "        }\n" +
            "    };\n\n" +

            "    window._obtatecBridgeHandleApproved = function(callbackId, jsonStr) {\n" +
            "        var cb = window._ObtatecCallbacks[callbackId];\n" +
            "        if (cb) {\n" +
            "            try {\n" +
            "                var data = typeof jsonStr === 'string' ? JSON.parse(jsonStr) : jsonStr;\n" +
            "                if (typeof cb.onApproved === 'function') cb.onApproved(data);\n" +
            "            } catch (e) {\n" +
            "                if (typeof cb.onApproved === 'function') cb.onApproved({});\n" +
            "            }\n" +
            "            delete window._ObtatecCallbacks[callbackId];\n" +
            "        }\n" +
            "    };\n\n" +

            "    window._obtatecBridgeHandleDeclined = function(callbackId, jsonStr) {\n" +
            "        var cb = window._ObtatecCallbacks[callbackId];\n" +
            "        if (cb) {\n" +
            "            try {\n" +
            "                var data = typeof jsonStr === 'string' ? JSON.parse(jsonStr) : jsonStr;\n" +
            "                if (typeof cb.onDeclined === 'function') cb.onDeclined(data);\n" +
            "            } catch (e) {\n" +
            "                if (typeof cb.onDeclined === 'function') cb.onDeclined({});\n" +
            "            }\n" +
            "            delete window._ObtatecCallbacks[callbackId];\n" +
            "        }\n" +
            "    };\n\n" +

            "    window._obtatecBridgeHandleError = function(callbackId, errorMsg) {\n" +
            "        var cb = window._ObtatecCallbacks[callbackId];\n" +
            "        if (cb) {\n" +
            "            if (typeof cb.onError === 'function') cb.onError(errorMsg);\n" +
            "            delete window._ObtatecCallbacks[callbackId];\n" +
            "        }\n" +
            "    };\n\n" +

            "    window.NowPosPos = window.NowPosPos || {\n" +

            "        startEmvTransaction: function(amountKobo, accountTypeOrCallbacks, maybeCallbacks) {\n" +
            "            var accountType = 'Default Account';\n" +
            "            var callbacks = null;\n" +
            "            if (typeof accountTypeOrCallbacks === 'string') {\n" +
            "                accountType = accountTypeOrCallbacks;\n" +
            "                callbacks = maybeCallbacks;\n" +
            "            } else if (typeof accountTypeOrCallbacks === 'object') {\n" +
            "                callbacks = accountTypeOrCallbacks;\n" +
            "            }\n\n" +

            "            return new Promise(function(resolve, reject) {\n" +
            "                var callbackId = 'pos_tx_' + Date.now() + '_' + Math.floor(Math.random() * 1000);\n" +
            "                window._ObtatecCallbacks[callbackId] = {\n" +
            "                    onStateChanged: function(state) {\n" +
            "                        if (callbacks && typeof callbacks.onStateChanged === 'function') {\n" +
            "                            callbacks.onStateChanged(state);\n" +
            "                        }\n" +
            "                    },\n" +
            "                    onApproved: function(data) {\n" +
            "                        if (callbacks && typeof callbacks.onApproved === 'function') {\n" +
            "                            callbacks.onApproved(data);\n" +
            "                        }\n" +
            "                        resolve(data);\n" +
            "                    },\n" +
            "                    onDeclined: function(data) {\n" +
            "                        if (callbacks && typeof callbacks.onDeclined === 'function') {\n" +
            "                            callbacks.onDeclined(data);\n" +
            "                        }\n" +
            "                        reject(new Error(data.message || 'Transaction Declined'));\n" +
            "                    },\n" +
            "                    onError: function(msg) {\n" +
            "                        if (callbacks && typeof callbacks.onError === 'function') {\n" +
            "                            callbacks.onError(msg);\n" +
            "                        }\n" +
            "                        reject(new Error(msg));\n" +
            "                    }\n" +
            "                };\n\n" +

            "                if (typeof window._ObtatecNativeBridge !== 'undefined' && typeof window._ObtatecNativeBridge.executeEmvTransactionWithAccount === 'function') {\n" +
            "                    window._ObtatecNativeBridge.executeEmvTransactionWithAccount(String(amountKobo), String(accountType), callbackId);\n" +
            "                } else {\n" +
            "                    reject(new Error('ObtaTec POS Bridge interface not detected'));\n" +
            "                }\n" +
            "            });\n" +
            "        },\n" +

            "        printReceipt: function(receiptData, copyType) {\n" +
            "            var copy = copyType || 'CUSTOMER COPY';\n" +
            "            if (typeof window._ObtatecNativeBridge !== 'undefined' && typeof window._ObtatecNativeBridge.printThermalReceiptWithCopy === 'function') {\n" +
            "                var jsonStr = typeof receiptData === 'string' ? receiptData : JSON.stringify(receiptData);\n" +
            "                return window._ObtatecNativeBridge.printThermalReceiptWithCopy(jsonStr, copy);\n" +
            "            }\n" +
            "            return JSON.stringify({ success: false, message: 'ObtaTec Printer interface unavailable' });\n" +
            "        },\n" +

            "        updatePosConfig: function(config) {\n" +
            "            if (typeof window._ObtatecNativeBridge !== 'undefined' && typeof window._ObtatecNativeBridge.updatePosConfig === 'function') {\n" +
            "                var jsonStr = typeof config === 'string' ? config : JSON.stringify(config);\n" +
            "                window._ObtatecNativeBridge.updatePosConfig(jsonStr);\n" +
            "            }\n" +
            "        },\n" +

            "        cancelEmvTransaction: function() {\n" +
            "            if (typeof window._ObtatecNativeBridge !== 'undefined' && typeof window._ObtatecNativeBridge.cancelEmvTransaction === 'function') {\n" +
            "                window._ObtatecNativeBridge.cancelEmvTransaction();\n" +
            "            }\n" +
            "        },\n" +

            "        getTerminalInfo: function() {\n" +
            "            if (typeof window._ObtatecNativeBridge !== 'undefined' && typeof window._ObtatecNativeBridge.getTerminalInfo === 'function') {\n" +
            "                try {\n" +
            "                    return JSON.parse(window._ObtatecNativeBridge.getTerminalInfo());\n" +
            "                } catch (e) {\n" +
            "                    return {};\n" +
            "                }\n" +
            "            }\n" +
            "            return { available: false };\n" +
            "        },\n" +

            "        getSerialNumber: function() {\n" +
            "            if (typeof window._ObtatecNativeBridge !== 'undefined' && typeof window._ObtatecNativeBridge.getDeviceSerialNumber === 'function') {\n" +
            "                return window._ObtatecNativeBridge.getDeviceSerialNumber();\n" +
            "            }\n" +
            "            return 'UNKNOWN_SERIAL';\n" +
            "        },\n" +

            "        encryptPayload: function(jsonPayload, sessionId) {\n" +
            "            if (typeof window._ObtatecNativeBridge !== 'undefined' && typeof window._ObtatecNativeBridge.encryptPayload === 'function') {\n" +
            "                return window._ObtatecNativeBridge.encryptPayload(String(jsonPayload), String(sessionId));\n" +
            "            }\n" +
            "            return '';\n" +
            "        },\n" +

            "        decryptPayload: function(encryptedBase64, sessionId) {\n" +
            "            if (typeof window._ObtatecNativeBridge !== 'undefined' && typeof window._ObtatecNativeBridge.decryptPayload === 'function') {\n" +
            "                return window._ObtatecNativeBridge.decryptPayload(String(encryptedBase64), String(sessionId));\n" +
            "            }\n" +
            "            return '';\n" +
            "        }\n" +
            "    };\n" +
            "})();";
        // startEmvTransaction takes either (amount, callbacks) or (amount, accountType,
        // callbacks): (5000, {...}) sends 'Default Account', while (5000, 'Savings', {...}) sends
        // 'Savings'. It stores an entry under an id such as pos_tx_<milliseconds>_<0 to 999>, and
        // the dispatch functions later resolve or reject its promise. Every other helper member
        // first checks that the native method exists and otherwise returns a fixed fallback. The
        // script runs with no result callback; reinjecting it keeps existing callback entries and
        // an existing helper object, replacing only the dispatch functions.
        view.evaluateJavascript(js, null);
    }

    /**
     * Must run after webView and progressBar are assigned, because the clients and the bridge
     * capture them. It ends by loading the bundled page, so everything it installs is in place
     * before the first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Cookie manager setup — essential for session persistence
        try {
            // Each block in this method has its own catch, so a failure in cookie setup does not
            // stop the settings, the bridge registration or the page load.
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Wrapped separately, so a failure here leaves first-party cookies, already enabled on
            // the line above, still accepted.
            try { cm.setAcceptThirdPartyCookies(webView, true); } catch (Throwable t) { 
                Log.w(TAG, "ThirdPartyCookies notice: " + t.getMessage());
            }
        } catch (Throwable t) {
            Log.w(TAG, "CookieManager notice: " + t.getMessage());
        }

        // WebView settings — configured defensively to avoid startup crashes
        try {
            WebSettings s = webView.getSettings();
            // JavaScript and DOM storage are needed by the injected helper and by the bundled
            // page's scripts. File access is on, while the two FromFileURLs flags stay off, so
            // scripts in file pages are not granted access to other file URLs or to other origins.
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setAllowFileAccess(true);
            s.setAllowContentAccess(true);
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
            s.setLoadsImagesAutomatically(true);
            s.setBlockNetworkImage(false);
            try {
                 // MIXED_CONTENT_ALWAYS_ALLOW = 0
                 s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            } catch (Throwable t) { }
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            // LOAD_DEFAULT follows normal HTTP caching. Turning off multiple-window support means
            // the chrome client is not asked to create new windows for window.open or
            // target=_blank links.
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            s.setSupportMultipleWindows(false);
        } catch (Throwable t) {
            // A failure stops the remaining settings in this block only; bridge registration, the
            // clients and the page load still follow.
            Log.e(TAG, "WebView settings notice: " + t.getMessage());
        }

        // Add JavaScript interface for Pure Native POS Bridge execution
        try {
            // The bridge receives this activity and the WebView. One instance is registered under
            // two names, so both names share its state. Interfaces added here become visible to
            // page scripts from the next page load, which the loadUrl at the end of this method
            // starts.
            ObtatecPosBridge posBridge = new ObtatecPosBridge(this, webView);
            webView.addJavascriptInterface(posBridge, "_ObtatecNativeBridge");
            // Also register the same bridge under a second name
            webView.addJavascriptInterface(posBridge, "_obtatecBridge");
        } catch (Throwable t) {
            // Reported but not rethrown, so the page still loads; the helper then finds no native
            // bridge and takes its fallbacks: a rejected promise, 'UNKNOWN_SERIAL', or empty
            // strings.
            CrashLogger.INSTANCE.logAndReport(this, "ObtatecPosBridge registration failed", t);
        }

        // Wrap ChromeClient with console capture
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Formats the message without assuming cm is non-null; returning true marks the
                // message as handled by this client.
                Log.d(TAG + "-JS", (cm != null ? cm.message() : null) + " -- line: "
                        + (cm != null ? cm.lineNumber() : null));
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Example: progress 40 shows the bar at 40 of the maximum of 100 set in onCreate;
                // progress 100 hides it until a later load reports less.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        webView.setWebChromeClient(chromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Needed after every finished load because each navigation gives the page a fresh
                // window object, which lacks the helper object and the dispatch functions.
                injectPosHelperScript(view);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failing non-local page falls back to the bundled local page;
                // a failing local page is not reloaded, to avoid a loop
                if ((failingUrl == null || !failingUrl.startsWith("file://")) && view != null) {
                    view.loadUrl(LOCAL_URL);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload forwards to the string overload, so a single rule
                // decides navigation whichever one the WebView calls.
                String url = request.getUrl().toString();
                return shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Open every link outside the bundled pages (web pages, tel:, mailto:, sms:) in system
                // apps, so that only the bundled pages get the POS bridge
                if (!url.startsWith("file:///android_asset/")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) { }
                    return true;
                }
                return false; // Keep the bundled pages inside WebView
            }
        });

        // ── Initial load — local android asset ───────────────────────────────
        webView.loadUrl(LOCAL_URL);
    }

    @Override
    public void onBackPressed() {
        // Walks WebView history first, so pressing back on a second bundled page returns to the
        // previous page instead of closing the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            // Logger failures are ignored so that logging can never stop the activity from
            // starting.
            CrashLogger.INSTANCE.logInfo(this, "MainActivity onCreate started");
        } catch (Throwable t) { /* Silence logger failures */ }
        
        // Programmatic layout
        FrameLayout container = new FrameLayout(this);
        // Layout is built in code: the container fills the window and holds the WebView and the
        // progress bar.
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // 1. Dynamically create WebView; a failure is logged and rethrown
        try {
            // Creating a WebView can fail, for example when no system WebView provider is
            // available; the failure is reported and then rethrown, so the activity never
            // continues with a null webView.
            webView = new WebView(this);
            webView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            CrashLogger.INSTANCE.logAndReport(this, "WebView Instantiation Failed", t);
            throw t;
        }

        // 2. Dynamically create ProgressBar
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        // Full width and 8 pixels tall (raw pixels, not dp); FrameLayout places it at the top by
        // default.
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 8);
        progressBar.setLayoutParams(pbParams);
        // A maximum of 100 matches the 0 to 100 range that onProgressChanged reports.
        progressBar.setMax(100);

        // Order of addView sets drawing order: the progress bar, added second, draws over the top
        // edge of the WebView.
        container.addView(webView);
        container.addView(progressBar);
        setContentView(container);

        // Called last because it uses webView and progressBar and starts the first page load.
        setupWebView();
    }
}
