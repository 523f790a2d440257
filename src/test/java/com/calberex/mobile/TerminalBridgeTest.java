/*
 * Runs each test on a Robolectric-built MainActivity and calls the native bridge directly, the
 * same object the activity's WebView exposes to page scripts under "_ObtatecNativeBridge". The
 * bridge methods answer with strings, mostly JSON, which the tests parse and check. Printing is
 * checked through the lines that ApplicationHandler's printer has recorded.
 */
package com.calberex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.calberex.mobile.pos.ObtatecPosBridge;
import com.posdevice.ApplicationHandler;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TerminalBridgeTest {

    /**
     * Each call goes through the full activity lifecycle, so a second call in the same test gets a
     * new activity and a new bridge.
     */
    private static ObtatecPosBridge openBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (ObtatecPosBridge) shadowOf(StartApp.webView(activity)).getJavascriptInterface("_ObtatecNativeBridge");
    }

    @Test
    public void receiptIsPrintedUnderItsCopyLabel() throws Exception {
        // The test expects the copy label as the first line, then one "key: value" line for each
        // receipt field, in the order the fields appear in the JSON.
        String answer = openBridge().printThermalReceiptWithCopy(
                "{\"merchant\":\"Ade Stores\",\"amount\":\"1500.00\",\"status\":\"APPROVED\"}", "MERCHANT COPY");

        assertTrue(new JSONObject(answer).getBoolean("success"));
        assertEquals(List.of("MERCHANT COPY", "merchant: Ade Stores", "amount: 1500.00", "status: APPROVED"),
                ApplicationHandler.getPrinter().printedLines);
    }

    @Test
    public void unreadableReceiptIsRefusedAndNothingPrinted() throws Exception {
        // The receipt text is cut off partway, so it cannot be parsed. The refusal must come
        // before any line reaches the printer.
        JSONObject answer = new JSONObject(openBridge().printThermalReceiptWithCopy("{amount: ", "CUSTOMER COPY"));

        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getString("message").startsWith("Invalid receipt data"));
        assertEquals(List.of(), ApplicationHandler.getPrinter().printedLines);
    }

    @Test
    public void posConfigIsKeptAcrossRestartsAndUnreadableConfigChangesNothing() throws Exception {
        ObtatecPosBridge bridge = openBridge();
        bridge.updatePosConfig("{\"gateway_url\":\"http://gateway.example/authorize\",\"terminal_id\":\"2LUX0042\"}");
        // This config is also cut off, so it cannot be parsed. The bridge must drop it and keep
        // the terminal_id saved by the call above.
        bridge.updatePosConfig("{\"terminal_id\":");

        // The value is read from a newly opened bridge, so it must come from storage and not from
        // the first bridge's memory.
        JSONObject info = new JSONObject(openBridge().getTerminalInfo());
        assertEquals("2LUX0042", info.getString("terminal_id"));
    }

    @Test
    public void terminalInfoAndSerialDescribeTheTerminal() throws Exception {
        // The serial is set before the bridge is opened, so both getDeviceSerialNumber and
        // getTerminalInfo report this value.
        ShadowBuild.setSerial("PX7-000123");
        ObtatecPosBridge bridge = openBridge();

        assertEquals("PX7-000123", bridge.getDeviceSerialNumber());
        JSONObject info = new JSONObject(bridge.getTerminalInfo());
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("android_version"));
        assertEquals("PX7-000123", info.getString("serial"));
        assertEquals("1.0", info.getString("app_version"));
        // No config is saved in this test, so terminal_id is expected to be an empty string rather
        // than missing.
        assertEquals("", info.getString("terminal_id"));
    }

    @Test
    public void payloadRoundTripsThroughEncryptionAndBadInputAnswersEmpty() {
        ObtatecPosBridge bridge = openBridge();
        String payload = "{\"amount_kobo\":\"150000\",\"rrn\":\"000123456789\"}";

        String encrypted = bridge.encryptPayload(payload, "session-42");
        // Only checks that the text changed, not what form the ciphertext takes.
        assertNotEquals(payload, encrypted);
        assertEquals(payload, bridge.decryptPayload(encrypted, "session-42"));
        // Input that does not decrypt must give an empty string rather than throw.
        assertEquals("", bridge.decryptPayload("c2hvcnQ=", "session-42"));
    }
}
