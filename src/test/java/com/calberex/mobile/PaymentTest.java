/*
 * Robolectric tests that run whole card payments against a local LuxGatewayServer holding a card
 * balance of 200000 kobo, from the bridge call to the page callback. Each test starts a payment,
 * drives the main looper with StartApp.pageCalls until the expected handler appears, and checks
 * the page calls made for its callbackId. The cases are approval, a decline from the gateway, a
 * decline when the gateway cannot be reached, user cancellation, and card data without a PIN.
 */
package com.calberex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.calberex.mobile.pos.LuxPaymentService;
import com.calberex.mobile.pos.ObtaTecPaymentService;
import com.calberex.mobile.pos.ObtatecPosBridge;
import com.obtatec.library.DeviceState;
import com.obtatec.library.TransactionMonitor;

import lux.LuxGatewayServer;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private LuxGatewayServer gateway;
    private ShadowWebView page;
    private MainActivity activity;
    private ObtatecPosBridge bridge;

    @Before
    public void start() throws Exception {
        gateway = new LuxGatewayServer(200000L);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = shadowOf(StartApp.webView(activity));
        bridge = (ObtatecPosBridge) page.getJavascriptInterface("_ObtatecNativeBridge");
        // Goes through the page's own config call, so LuxPaymentService reads this address and
        // terminal id from the shared preferences at payment time.
        bridge.updatePosConfig("{\"gateway_url\":\"" + gateway.url() + "\",\"terminal_id\":\"2LUX0001\"}");
    }

    @After
    public void stop() {
        gateway.stop();
    }

    private static String state(String callbackId, String state) {
        return "window._obtatecBridgeHandleState(\"" + callbackId + "\", \"" + state + "\");";
    }

    /** The JSON that a page call hands over as its second argument. */
    private static JSONObject result(String js, String function, String callbackId) throws Exception {
        String prefix = "window." + function + "(\"" + callbackId + "\", ";
        assertTrue(js, js.startsWith(prefix));
        // The script ends in ");", so cutting two characters leaves a quoted string literal.
        // JSONTokener reads that literal back to plain JSON text, so "{\"status\":\"APPROVED\"}"
        // gives {"status":"APPROVED"}.
        return new JSONObject((String) new JSONTokener(js.substring(prefix.length(), js.length() - 2)).nextValue());
    }

    @Test
    public void approvedPaymentReachesThePageForItsCallback() throws Exception {
        bridge.executeEmvTransactionWithAccount("150000", "SAVINGS", "pos_tx_1");
        List<String> calls = StartApp.pageCalls(page, 20000, "_obtatecBridgeHandleApproved");

        // PROCESSING appears three times, twice in a row. pageCalls still counts both because it
        // tracks each newly evaluated script.
        assertEquals(List.of(state("pos_tx_1", "WAITING_FOR_CARD"), state("pos_tx_1", "READING_CARD"),
                state("pos_tx_1", "PROCESSING"), state("pos_tx_1", "INPUT_PIN"), state("pos_tx_1", "PROCESSING"),
                state("pos_tx_1", "PROCESSING")), calls.subList(0, calls.size() - 1));
        JSONObject approved = result(calls.get(calls.size() - 1), "_obtatecBridgeHandleApproved", "pos_tx_1");
        assertEquals("APPROVED", approved.getString("status"));
        assertEquals("00", approved.getString("response_code"));
        assertEquals(12, approved.getString("rrn").length());
        assertEquals(6, approved.getString("stan").length());
        assertTrue(approved.getString("reference").startsWith("LUX"));
        assertFalse(approved.getString("session_id").isEmpty());
        assertEquals("150000", approved.getString("amount_kobo"));
        assertEquals("SAVINGS", approved.getString("account_type"));
    }

    @Test
    public void paymentAboveTheBalanceIsDeclinedWith51() throws Exception {
        // 250000 kobo is above the 200000 balance, so the test expects code 51 with the gateway's
        // own message.
        bridge.executeEmvTransactionWithAccount("250000", "CURRENT", "pos_tx_2");
        List<String> calls = StartApp.pageCalls(page, 20000, "_obtatecBridgeHandleDeclined");

        JSONObject declined = result(calls.get(calls.size() - 1), "_obtatecBridgeHandleDeclined", "pos_tx_2");
        assertEquals("DECLINED", declined.getString("status"));
        assertEquals("51", declined.getString("response_code"));
        assertEquals("Insufficient funds", declined.getString("message"));
        assertEquals("250000", declined.getString("amount_kobo"));
    }

    @Test
    public void unreachableGatewayDeclinesWithItsReason() throws Exception {
        // The server is stopped before the call, so the connection fails and LuxPaymentService's
        // catch produces code 96.
        gateway.stop();
        bridge.executeEmvTransactionWithAccount("150000", "SAVINGS", "pos_tx_3");
        List<String> calls = StartApp.pageCalls(page, 20000, "_obtatecBridgeHandleDeclined");

        JSONObject declined = result(calls.get(calls.size() - 1), "_obtatecBridgeHandleDeclined", "pos_tx_3");
        assertEquals("96", declined.getString("response_code"));
        assertTrue(declined.getString("message").startsWith("LUX gateway error: "));
    }

    @Test
    public void cancelStopsTheFlowWithTheCancelError() throws Exception {
        bridge.executeEmvTransactionWithAccount("150000", "SAVINGS", "pos_tx_4");
        assertEquals(List.of(state("pos_tx_4", "WAITING_FOR_CARD")), StartApp.pageCalls(page, 5000, "WAITING_FOR_CARD"));

        bridge.cancelEmvTransaction();
        // Checked before the looper runs again, so the error call has already been made by the
        // time cancelEmvTransaction returns.
        assertEquals("window._obtatecBridgeHandleError(\"pos_tx_4\", \"Transaction cancelled by user\");",
                page.getLastEvaluatedJavascript());
        // 4.5 seconds with no page calls at all shows that nothing of the cancelled flow reaches
        // the page afterwards.
        assertEquals(List.of(), StartApp.pageCalls(page, 4500, null));
    }

    @Test
    public void cardDataWithoutPinIsNotSubmitted() throws Exception {
        ObtaTecPaymentService service = new ObtaTecPaymentService(activity, new LuxPaymentService(activity), bridge);
        // Fed a CARD_DATA monitor directly, so no card is read. This bridge never started a
        // payment, so its callbackId is still "" and the error reaches the page with an empty id.
        ObtaTecPaymentService.onTransactionMonitor(service, new TransactionMonitor(DeviceState.CARD_DATA,
                "5399123456789012", "5399123456789012=28122010000000000", "9F2608AB", "2812", "001", null,
                "000001", "000000000001", "150000", "SAVINGS", null, null, null));
        List<String> calls = StartApp.pageCalls(page, 5000, "_obtatecBridgeHandleError");

        assertEquals("window._obtatecBridgeHandleError(\"\", \"Unable to read card data. Please try again.\");",
                calls.get(calls.size() - 1));
    }
}
