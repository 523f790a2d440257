/*
 * Runs a card payment on an ObtaTec terminal and sends the card read to the LUX gateway for
 * authorization. startPayment records the amount, account type and callback id, then starts an EMV
 * transaction on the lazily built terminal handler. The terminal reports each step as a
 * TransactionMonitor. handleTransactionMonitor turns each report into a state string, an approval,
 * a decline or an error. Every outcome reaches the listener through runOnMain, so the listener is
 * called on the main thread.
 */
package com.calberex.mobile.pos

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obtatec.library.DeviceState
import com.obtatec.library.TransactionMonitor
import com.obtatec.library.emv.TransactionHandler
import org.json.JSONObject
import java.util.UUID

class ObtaTecPaymentService(
    private val activity: Activity,
    private val luxPaymentService: LuxPaymentService,
    private val listener: PaymentFlowListener
) {
    private val TAG = "ObtaTecPaymentService"
    private val mainHandler = Handler(Looper.getMainLooper())

    interface PaymentFlowListener {
        fun onStateChanged(state: String)
        fun onApproved(data: JSONObject)
        fun onDeclined(data: JSONObject)
        fun onError(message: String)
    }

    /**
     * Built on first use by startPayment or cancelPayment. The result of invoke is cast, so
     * anything other than a TransactionHandler throws ClassCastException at that point.
     */
    private val posDevice: TransactionHandler by lazy {
        PaymentServiceCallback(this).invoke() as TransactionHandler
    }

    /**
     * Set by startPayment and read later on the authorization thread. A second startPayment before
     * CARD_DATA arrives therefore changes the amount and account type sent for the first card.
     */
    private var currentAmountKobo: String = "0"
    private var currentAccountType: String = "SAVINGS"
    private var currentCallbackId: String = ""

    private fun handleTransactionMonitor(monitor: TransactionMonitor) {
        when (monitor.state) {
            DeviceState.WAITING_FOR_CARD, DeviceState.INSERT_CARD -> {
                Log.i(TAG, "Hardware State: WAITING_FOR_CARD / INSERT_CARD")
                postState("WAITING_FOR_CARD")
            }
            DeviceState.READING_CARD -> {
                Log.i(TAG, "Hardware State: READING_CARD")
                postState("READING_CARD")
            }
            DeviceState.PROCESSING -> {
                Log.i(TAG, "Hardware State: PROCESSING")
                postState("PROCESSING")
            }
            DeviceState.INPUT_PIN -> {
                Log.i(TAG, "Hardware State: INPUT_PIN on terminal secure PIN pad")
                postState("INPUT_PIN")
            }
            // A finished PIN entry is reported to the listener as PROCESSING, the same as the
            // processing state.
            DeviceState.PIN_DATA -> {
                Log.i(TAG, "Hardware State: PIN_DATA received")
                postState("PROCESSING")
            }
            DeviceState.CARD_DATA -> {
                Log.i(TAG, "Hardware State: CARD_DATA available. Submitting to LUX payment gateway...")
                postState("PROCESSING")

                // Converts kobo to naira by dividing by 100. For example, "15000" becomes 150.0
                // and is sent as the string "150.0".
                val amountNaira = (currentAmountKobo.toLongOrNull() ?: 100L) / 100.0
                val amountStr = amountNaira.toString()

                // The gateway call and result building run on a new thread, not on the thread that
                // delivered the monitor. Results return to the main thread through the post
                // helpers.
                Thread {
                    val cardPan = monitor.pan
                    val cardIccData = monitor.iccData
                    val cardTrack2Data = monitor.track2Data
                    val cardPin = monitor.pin
                    // PAN, ICC data, track 2 and PIN must all be non-empty. Otherwise the listener
                    // gets an error and nothing is sent to the gateway.
                    if (cardPan.isNullOrEmpty() || cardIccData.isNullOrEmpty() || cardTrack2Data.isNullOrEmpty() || cardPin.isNullOrEmpty()) {
                        Log.w(TAG, "Card data incomplete from terminal; transaction not submitted")
                        postError("Unable to read card data. Please try again.")
                        return@Thread
                    }
                    // When the terminal gives no value, STAN is the current Unix seconds modulo
                    // 1,000,000, padded to six digits. For example, 1700000123 s gives "000123".
                    // RRN is the current milliseconds modulo 10^12, padded to twelve digits.
                    val stan = monitor.stan ?: (System.currentTimeMillis() / 1000 % 1000000).toString().padStart(6, '0')
                    val rrn = monitor.rrn ?: (System.currentTimeMillis() % 1000000000000L).toString().padStart(12, '0')

                    // Falls back to the first four characters after '=' in the track 2 data, so
                    // "…=2712…" yields "2712". With no '=', the result is empty.
                    val cardExpiryDate = monitor.cardExpiryDate ?: cardTrack2Data.substringAfter('=', "").take(4)

                    val luxResult = luxPaymentService.authorizeCardTransaction(
                        pan = cardPan,
                        stan = stan,
                        rrn = rrn,
                        amountNaira = amountStr,
                        iccData = cardIccData,
                        track2Data = cardTrack2Data,
                        cardExpiryDate = cardExpiryDate,
                        pinData = cardPin,
                        accountType = currentAccountType
                    )

                    // Approvals and declines carry the same gateway fields, but only an approval
                    // gets a fresh random session_id.
                    if (luxResult.isSuccess) {
                        Log.i(TAG, "✅ Real LUX Card Payment APPROVED! RRN: ${luxResult.rrn}, STAN: ${luxResult.stan}")
                        val successObj = JSONObject().apply {
                            put("status", "APPROVED")
                            put("response_code", luxResult.responseCode)
                            put("message", luxResult.description)
                            put("rrn", luxResult.rrn)
                            put("stan", luxResult.stan)
                            put("reference", luxResult.reference)
                            put("session_id", UUID.randomUUID().toString())
                            put("amount_kobo", currentAmountKobo)
                            put("account_type", currentAccountType)
                        }
                        postApproved(successObj)
                    } else {
                        Log.w(TAG, "❌ Real LUX Card Payment DECLINED: [${luxResult.responseCode}] ${luxResult.description}")
                        val failObj = JSONObject().apply {
                            put("status", "DECLINED")
                            put("response_code", luxResult.responseCode)
                            put("message", luxResult.description)
                            put("rrn", luxResult.rrn)
                            put("stan", luxResult.stan)
                            put("reference", luxResult.reference)
                            put("amount_kobo", currentAmountKobo)
                            put("account_type", currentAccountType)
                        }
                        postDeclined(failObj)
                    }
                }.start()
            }
            // A decline reported by the terminal itself, not by the gateway. Missing fields get
            // defaults, and unlike a gateway decline there is no amount_kobo or account_type.
            DeviceState.DECLINED -> {
                val declineObj = JSONObject().apply {
                    put("status", "DECLINED")
                    put("response_code", monitor.responseCode ?: "05")
                    put("message", monitor.errorMessage ?: "Transaction declined by card issuer")
                    put("rrn", monitor.rrn ?: "")
                    put("stan", monitor.stan ?: "")
                }
                postDeclined(declineObj)
            }
            // Without a terminal message, the lowercased state name is used, so TIMEOUT gives
            // "Transaction timeout".
            DeviceState.FAILED, DeviceState.CANCELLED, DeviceState.TIMEOUT -> {
                val message = monitor.errorMessage ?: "Transaction ${monitor.state.name.lowercase()}"
                postError(message)
            }
            else -> {
                Log.d(TAG, "State: ${monitor.state}")
            }
        }
    }

    /**
     * States and errors share one task type, with flag 0 for a state and 1 for an error. Approvals
     * and declines share the JSON task with the same 0/1 split.
     */
    private fun postState(state: String) {
        runOnMain(PaymentServiceStringTask(this, state, 0))
    }

    private fun postApproved(data: JSONObject) {
        runOnMain(PaymentServiceJsonTask(this, data, 0))
    }

    private fun postDeclined(data: JSONObject) {
        runOnMain(PaymentServiceJsonTask(this, data, 1))
    }

    private fun postError(message: String) {
        runOnMain(PaymentServiceStringTask(this, message, 1))
    }

    /**
     * Runs the block at once when already on the main looper, and otherwise posts it to
     * mainHandler. Either way it runs on the main thread, and posted blocks run in post order.
     */
    private fun runOnMain(block: () -> Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(PaymentServiceRunnable(block, 0))
        }
    }

    fun cancelPayment() {
        posDevice.cancel()
    }

    /**
     * These fields must be set before startEmvTransaction, because the terminal's later CARD_DATA
     * report reads them.
     */
    fun startPayment(amountKobo: String, accountType: String, callbackId: String) {
        this.currentAmountKobo = amountKobo
        this.currentAccountType = accountType
        this.currentCallbackId = callbackId

        Log.i(TAG, "Starting ObtaTec payment flow. AmountKobo: $amountKobo, Account: $accountType")
        posDevice.startEmvTransaction(amountKobo, accountType)
    }

    companion object {
        @JvmStatic
        fun createTransactionHandler(service: ObtaTecPaymentService): Any =
            TransactionHandler(service.activity, PaymentServiceCallback(service))

        @JvmStatic
        fun onTransactionMonitor(service: ObtaTecPaymentService, monitor: TransactionMonitor): Any =
            service.handleTransactionMonitor(monitor)

        @JvmStatic
        fun notifyStateChanged(service: ObtaTecPaymentService, state: String): Any = service.listener.onStateChanged(state)

        @JvmStatic
        fun notifyError(service: ObtaTecPaymentService, message: String): Any = service.listener.onError(message)

        @JvmStatic
        fun notifyApproved(service: ObtaTecPaymentService, data: JSONObject): Any = service.listener.onApproved(data)

        @JvmStatic
        fun notifyDeclined(service: ObtaTecPaymentService, data: JSONObject): Any = service.listener.onDeclined(data)

        @JvmStatic
        fun runTask(task: () -> Any?) {
            task()
        }
    }
}
