/*
 * Robolectric tests of app startup and the page host. They cover the application and crash log at
 * start, the bundled page with its registered bridge, the injected helper script, the progress bar
 * and console log, and how navigation errors, outside links and the back key are handled. Each
 * test starts from a MainActivity driven through its whole setup, with the WebView found by
 * StartApp.webView.
 */
package com.calberex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.calberex.mobile.pos.ObtatecPosBridge;
import com.obtatec.library.TopApplication;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String LOCAL_URL = "file:///android_asset/www/index.html";
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the WebView is built and
        // its first page load requested before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = StartApp.webView(activity);
        page = shadowOf(webView);
    }

    @Test
    public void startRunsTheApplicationAndOpensTheBundledPageWithTheBridge() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TopApplication);
        // The crash log exists here although no test wrote to it, so app startup itself writes the
        // initialized line.
        String log = Files.readString(new File(activity.getFilesDir(), "acme_crash.log").toPath());
        assertTrue(log.contains("INFO: CrashLogger initialized"));
        assertTrue(ShadowLog.getLogsForTag("TopApplication").stream()
                .anyMatch(item -> item.msg.equals("ObtaTec ApplicationHandler initialized successfully")));

        assertEquals(LOCAL_URL, page.getLastLoadedUrl());
        try (InputStream asset = activity.getAssets().open("www/index.html")) {
            assertTrue(new String(asset.readAllBytes()).contains("pos().startEmvTransaction(kobo"));
        }
        // Both names resolve to the same object, so the page reaches one bridge and one callbackId
        // through either.
        Object bridge = page.getJavascriptInterface("_ObtatecNativeBridge");
        assertTrue(bridge instanceof ObtatecPosBridge);
        assertSame(bridge, page.getJavascriptInterface("_obtatecBridge"));
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void finishedPageGetsTheHelperAndTheProgressBarFollowsLoading() {
        // The shadow does not call the WebViewClient itself, so page finish is driven by hand to
        // trigger the helper injection.
        page.getWebViewClient().onPageFinished(webView, LOCAL_URL);
        String helper = page.getLastEvaluatedJavascript();
        assertTrue(helper.contains("window.NowPosPos = window.NowPosPos ||"));
        assertTrue(helper.contains("window._obtatecBridgeHandleApproved = function(callbackId, jsonStr)"));

        WebChromeClient chrome = page.getWebChromeClient();
        // The progress bar is the second child of the WebView's parent. It shows while progress is
        // below 100 and hides at 100.
        ProgressBar progressBar = (ProgressBar) ((ViewGroup) webView.getParent()).getChildAt(1);
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        // onConsoleMessage returns true and logs the message with its line number under
        // AppMainActivity-JS.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("page ready", LOCAL_URL, 7, ConsoleMessage.MessageLevel.LOG)));
        assertTrue(ShadowLog.getLogsForTag("AppMainActivity-JS").stream()
                .anyMatch(item -> item.msg.equals("page ready -- line: 7")));
    }

    @Test
    public void navigationFallsBackToTheLocalPageAndHandsOtherLinksToTheSystem() {
        WebViewClient client = page.getWebViewClient();
        webView.loadUrl("https://merchant.example/pos");
        // An error for the remote page falls back to LOCAL_URL, while an error for a bundled file
        // leaves the loaded URL unchanged.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://merchant.example/pos");
        assertEquals(LOCAL_URL, page.getLastLoadedUrl());
        webView.loadUrl("file:///android_asset/www/missing.html");
        client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "missing", "file:///android_asset/www/missing.html");
        assertEquals("file:///android_asset/www/missing.html", page.getLastLoadedUrl());

        for (String link : new String[] {"tel:08001234567", "mailto:help@merchant.example", "sms:08001234567",
                "https://merchant.example/next"}) {
            // Each of these links is taken over and opened as an ACTION_VIEW intent carrying the
            // link. LOCAL_URL stays in the WebView and starts nothing.
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, LOCAL_URL));
        assertNull(shadowOf(activity).getNextStartedActivity());

        page.setCanGoBack(true);
        // Back goes back in WebView history while there is any, and finishes the activity once
        // there is none.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
