/*
 * Connects the page's JavaScript calls to the terminal. Payments go to an ObtaTecPaymentService
 * built with a LuxPaymentService, and the service reports back through the PaymentFlowListener
 * methods here. Those reports are queued onto the UI thread with runOnUi and end in callPage,
 * which calls a window function with the callbackId stored by the latest payment start. Config
 * settings share the pos_config preferences with LuxPaymentService, so updatePosConfig decides
 * which gateway and terminal id the next payment uses.
 */
package com.calberex.mobile.pos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript interface the page reaches as {@code _ObtatecNativeBridge} (and {@code _obtatecBridge}):
 * card payments, receipt printing, POS config, terminal info and payload encryption. Payment
 * progress and results reach the page through the {@code window._obtatecBridgeHandle*} functions of
 * the injected helper script, for the callbackId of the transaction under way.
 */
public final class ObtatecPosBridge implements ObtaTecPaymentService.PaymentFlowListener {
    private final String TAG = "ObtatecPosBridge";
    private final Activity activity;
    private final WebView webView;
    private final SharedPreferences config;
    private final ObtaTecPaymentService paymentService;
    /**
     * Volatile because the page's calls write it on the WebView's JavaScript thread while callPage
     * reads it on the UI thread. It is "" until the first payment starts, so reports made before
     * that carry an empty id.
     */
    private volatile String currentCallbackId = "";

    public ObtatecPosBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.config = activity.getSharedPreferences(LuxPaymentService.PREFS_NAME, Context.MODE_PRIVATE);
        this.paymentService = new ObtaTecPaymentService(activity, new LuxPaymentService(activity), this);
    }

    @JavascriptInterface
    public void executeEmvTransactionWithAccount(String amountKobo, String accountType, String callbackId) {
        // Stored before the start so that even the earliest state report carries this id. A second
        // start replaces it for the reports of any flow still running.
        currentCallbackId = callbackId;
        paymentService.startPayment(amountKobo, accountType, callbackId);
    }

    @JavascriptInterface
    public void cancelEmvTransaction() {
        paymentService.cancelPayment();
    }

    /** Prints the receipt's fields, one line each, under the copy label on the terminal's printer. */
    @JavascriptInterface
    public String printThermalReceiptWithCopy(String receiptJson, String copyType) {
        JSONObject receipt;
        try {
            receipt = new JSONObject(receiptJson);
        } catch (JSONException e) {
            return answer(false, "Invalid receipt data: " + e.getMessage());
        }
        Object printer = null;
        try {
            // Looked up by reflection, so any failure, including the class being absent, only logs
            // and leaves printer null.
            printer = Class.forName("com.posdevice.ApplicationHandler").getMethod("getPrinter").invoke(null);
        } catch (Throwable t) {
            Log.w(TAG, "ObtaTec printer lookup: " + t.getMessage());
        }
        if (printer == null) {
            return answer(false, "Printer not available");
        }
        try {
            Method printText = printer.getClass().getMethod("printText", String.class);
            // The copy label prints first, then one "key: value" line per receipt key, in the
            // order the keys iterator gives. A nested object prints as its JSON text.
            printText.invoke(printer, copyType);
            for (Iterator<String> keys = receipt.keys(); keys.hasNext(); ) {
                String key = keys.next();
                printText.invoke(printer, key + ": " + receipt.opt(key));
            }
            return answer(true, "Receipt printed");
        } catch (Throwable t) {
            // Method.invoke wraps the printer's own exception in InvocationTargetException, so the
            // cause carries the readable message. Lines printed before the failure stay printed.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            return answer(false, "Print failed: " + cause.getMessage());
        }
    }

    /** Keeps each setting of the config; unreadable JSON changes nothing. */
    @JavascriptInterface
    public void updatePosConfig(String configJson) {
        try {
            JSONObject json = new JSONObject(configJson);
            SharedPreferences.Editor editor = config.edit();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is stored as text, so {"terminal_id":2} keeps "2". Keys absent from
                // the JSON keep their earlier values.
                editor.putString(key, json.optString(key));
            }
            editor.apply();
        } catch (JSONException e) {
            Log.w(TAG, "POS config not updated: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getTerminalInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("android_version", Build.VERSION.RELEASE);
        info.put("sdk_int", Build.VERSION.SDK_INT);
        info.put("serial", getDeviceSerialNumber());
        try {
            info.put("app_version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (Exception e) {
            info.put("app_version", "");
        }
        info.put("terminal_id", config.getString(LuxPaymentService.KEY_TERMINAL_ID, ""));
        return new JSONObject(info).toString();
    }

    /** The hardware serial, or the Android id where the platform refuses the serial. */
    @JavascriptInterface
    public String getDeviceSerialNumber() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    @JavascriptInterface
    public String encryptPayload(String json, String sessionId) {
        try {
            return EncryptionUtil.INSTANCE.encryptToBase64(json, sessionId);
        } catch (Exception e) {
            Log.w(TAG, "encryptPayload failed: " + e.getMessage());
            // An empty string is the page's only sign that encryption failed.
            return "";
        }
    }

    @JavascriptInterface
    public String decryptPayload(String base64, String sessionId) {
        try {
            return EncryptionUtil.INSTANCE.decryptFromBase64(base64, sessionId);
        } catch (Exception e) {
            Log.w(TAG, "decryptPayload failed: " + e.getMessage());
            return "";
        }
    }

    @Override
    public void onStateChanged(String state) {
        // Each listener call hands its argument and a distinct kind number to ObtatecPosBridgeTask
        // and queues it for the UI thread: 2 for state, 3 for approved, 1 for declined, 0 for
        // error.
        runOnUi(new ObtatecPosBridgeTask(this, state, 2));
    }

    @Override
    public void onApproved(JSONObject data) {
        runOnUi(new ObtatecPosBridgeTask(this, data.toString(), 3));
    }

    @Override
    public void onDeclined(JSONObject data) {
        runOnUi(new ObtatecPosBridgeTask(this, data.toString(), 1));
    }

    @Override
    public void onError(String message) {
        runOnUi(new ObtatecPosBridgeTask(this, message, 0));
    }

    /**
     * WebView calls belong on the UI thread. runOnUiThread runs the task at once when already
     * there and posts it otherwise, so reports from worker threads reach the page in order.
     */
    private void runOnUi(Function0<Object> task) {
        activity.runOnUiThread(new PaymentServiceRunnable(task, 1));
    }

    /**
     * Invokes the task on the calling thread and returns its result; it switches no thread itself.
     */
    public static Object invokeOnMainThread(Function0<Object> task) {
        return task.invoke();
    }

    /**
     * Each static helper takes the bridge explicitly and calls callPage with one page handler
     * name.
     */
    public static Object evaluateStateJs(ObtatecPosBridge bridge, String state) {
        return bridge.callPage("_obtatecBridgeHandleState", state);
    }

    public static Object evaluateApprovedJs(ObtatecPosBridge bridge, String json) {
        return bridge.callPage("_obtatecBridgeHandleApproved", json);
    }

    public static Object evaluateDeclinedJs(ObtatecPosBridge bridge, String json) {
        return bridge.callPage("_obtatecBridgeHandleDeclined", json);
    }

    public static Object evaluateErrorJs(ObtatecPosBridge bridge, String message) {
        return bridge.callPage("_obtatecBridgeHandleError", message);
    }

    private Object callPage(String function, String argument) {
        // JSONObject.quote turns both values into string literals, escaping quotes and
        // backslashes. For id pos_tx_1 and state PROCESSING this evaluates
        // window._obtatecBridgeHandleState("pos_tx_1", "PROCESSING");. Approved and declined JSON
        // also arrive as strings, which the page must parse.
        webView.evaluateJavascript("window." + function + "(" + JSONObject.quote(currentCallbackId) + ", "
                + JSONObject.quote(argument) + ");", null);
        return Unit.INSTANCE;
    }

    private static String answer(boolean success, String message) {
        // For answer(false, "Printer not available") the page gets
        // {"success":false,"message":"Printer not available"}.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("message", message);
        return new JSONObject(result).toString();
    }
}
