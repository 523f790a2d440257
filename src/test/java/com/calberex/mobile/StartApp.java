/*
 * Drives the app from the command line. run builds the gateway and crash-log servers, starts
 * MainActivity, and fires page finish by hand so the helper script is injected. It then replays
 * the calls from the calls property in order. Bridge methods are found by reflection among the
 * @JavascriptInterface methods, and after each call the main looper is run so the page calls it
 * causes are printed. webView and pageCalls are shared with AppTest and PaymentTest.
 */
package com.calberex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import crashlog.CrashLogServer;
import lux.LuxGatewayServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, the Android host here: TopApplication and MainActivity from the
 * manifest, with the stand-ins of stubs/ (the LUX gateway and the crash-log endpoint on loopback).
 * The page's calls given in -Dcalls ("method|arg|...;wait|ms;crash|message") go to the registered
 * bridge as the page makes them; "{gateway}" in an argument stands for the gateway stand-in's
 * address. Every call the app makes back into the page is printed. Not a test: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Card balance for the gateway server: 500000 kobo unless -DbalanceKobo gives another.
        long balanceKobo = Long.getLong("balanceKobo", 500000L);
        LuxGatewayServer gateway = new LuxGatewayServer(balanceKobo);
        CrashLogServer crashLog = new CrashLogServer();
        System.setProperty("crash.report.url", crashLog.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        ShadowWebView page = shadowOf(webView);
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName() + " and "
                + activity.getClass().getName() + "; page " + page.getLastLoadedUrl());
        System.out.println("LUX gateway stand-in: " + gateway.url() + " (card balance "
                + balanceKobo + " kobo); crash-log stand-in: " + crashLog.url());
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        System.out.println("page finished; helper injected: " + page.getLastEvaluatedJavascript().contains("window.NowPosPos"));
        Object bridge = page.getJavascriptInterface("_ObtatecNativeBridge");

        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) {
                continue;
            }
            // The -1 limit keeps empty trailing arguments, so "updatePosConfig|" gives one empty
            // argument. No argument can contain ';' or '|', since both split the text.
            String[] parts = call.trim().split("\\|", -1);
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            for (int i = 0; i < args.length; i++) {
                args[i] = args[i].replace("{gateway}", gateway.url());
            }
            System.out.println("> " + String.join(" | ", parts));
            if (parts[0].equals("wait")) {
                pageCalls(page, Long.parseLong(args[0]), null).forEach(js -> System.out.println("page <- " + js));
            } else if (parts[0].equals("crash")) {
                // Thrown on its own thread so it reaches the default uncaught exception handler.
                // join waits for that handler, and the poll waits up to 15 seconds for the report.
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException(args.length > 0 ? args[0] : "crash");
                }, "crash-thread");
                thread.start();
                thread.join();
                JSONObject report = crashLog.reports.poll(15, TimeUnit.SECONDS);
                System.out.println("crash report at the stand-in: " + (report == null ? "none" : report.toString(2)));
            } else {
                String before = page.getLastEvaluatedJavascript();
                // Every argument goes in as a String, which matches the bridge methods. A void
                // method answers null, so nothing is printed for it.
                Object answer = method(bridge, parts[0], args.length).invoke(bridge, (Object[]) args);
                if (answer != null) {
                    System.out.println("answer: " + answer);
                }
                // Compared by identity, not equals, so a new script with the same text still
                // counts as a page call.
                if (page.getLastEvaluatedJavascript() != before) {
                    System.out.println("page <- " + page.getLastEvaluatedJavascript());
                }
                // Runs what the call posted to the main looper for 100 ms more.
                pageCalls(page, 100, null).forEach(js -> System.out.println("page <- " + js));
            }
        }
        gateway.stop();
        crashLog.stop();
    }

    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is a layout whose first child is the WebView; AppTest
        // finds the progress bar as its second child.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Runs the main looper's tasks for up to {@code millis} and answers each script the app evaluated
     * in the page, stopping early after one that contains {@code until}.
     */
    static List<String> pageCalls(ShadowWebView page, long millis, String until) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        List<String> calls = new ArrayList<>();
        String seen = page.getLastEvaluatedJavascript();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                // Sleeping while idle lets background threads, such as the payment flow, post
                // work. The loop ends on the wall clock, so with until null it always lasts the
                // whole period.
                Thread.sleep(5);
                continue;
            }
            // Runs one task at a time because the shadow keeps only the last evaluated script, so
            // running several at once would lose all but the last.
            main.runOneTask();
            String js = page.getLastEvaluatedJavascript();
            if (js != seen) {
                calls.add(js);
                seen = js;
                if (until != null && js.contains(until)) {
                    break;
                }
            }
        }
        return calls;
    }

    private static Method method(Object bridge, String name, int argumentCount) {
        // Only @JavascriptInterface methods count, the same ones the page can reach. The first
        // match by name and argument count wins.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argumentCount
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("The page can call no " + name + " with " + argumentCount + " arguments");
    }
}
