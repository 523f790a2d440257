/*
 * Sends one card authorization to an HTTP gateway and turns its JSON answer into a LuxResult. The
 * gateway address and terminal id are read from the pos_config preferences on every call, so a
 * change made through ObtatecPosBridge.updatePosConfig applies at the next payment. Any failure
 * ends as a declined result with code 96 instead of an exception, from an unset address to a body
 * without response_code.
 */
package com.calberex.mobile.pos

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import org.json.JSONObject

/**
 * Client of the LUX payment gateway: posts a card transaction as JSON to the gateway address kept
 * in the POS config and returns the gateway's decision. A gateway that can't be reached or answers
 * something unreadable gives a declined result that says why.
 */
class LuxPaymentService(context: Context) {
    private val TAG = "LuxPaymentService"
    private val config = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * isSuccess is true only for response_code "00". rrn and stan hold the gateway's values when
     * it sends them, and otherwise the ones the caller passed in.
     */
    data class LuxResult(
        val isSuccess: Boolean,
        val responseCode: String,
        val description: String,
        val rrn: String,
        val stan: String,
        val reference: String
    )

    fun authorizeCardTransaction(
        pan: String,
        stan: String,
        rrn: String,
        amountNaira: String,
        iccData: String,
        track2Data: String,
        cardExpiryDate: String,
        pinData: String,
        accountType: String
    ): LuxResult {
        // Nullable and declared outside try so that finally can disconnect it. It stays null when
        // the failure comes before the connection is opened, as with an unset gateway address.
        var connection: HttpURLConnection? = null
        try {
            val gatewayUrl = config.getString(KEY_GATEWAY_URL, null)
            // require throws IllegalArgumentException, which the catch below turns into code 96
            // with the description "LUX gateway error: LUX gateway address not configured".
            require(!gatewayUrl.isNullOrEmpty()) { "LUX gateway address not configured" }
            val request = JSONObject().apply {
                put("terminal_id", config.getString(KEY_TERMINAL_ID, ""))
                put("pan", pan)
                put("stan", stan)
                put("rrn", rrn)
                put("amount", amountNaira)
                put("icc_data", iccData)
                put("track2_data", track2Data)
                put("expiry_date", cardExpiryDate)
                put("pin_block", pinData)
                put("account_type", accountType)
            }

            connection = URL(gatewayUrl).openConnection() as HttpURLConnection
            if (connection is HttpsURLConnection) {
                connection.hostnameVerifier = LuxHostnameVerifier()
            }
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15000
                readTimeout = 30000
                doOutput = true
            }
            connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }

            val httpCode = connection.responseCode
            // Bodies of answers at 400 and above are read from errorStream, which can be null. A
            // null body becomes "", JSONObject throws on it, and the call lands in the catch.
            val body = (if (httpCode < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            val response = JSONObject(body ?: "")
            // getString throws when response_code is absent, so such an answer also ends as a code
            // 96 result. The optString fields fall back to the defaults given when their key is
            // missing.
            val responseCode = response.getString("response_code")
            return LuxResult(
                isSuccess = responseCode == "00",
                responseCode = responseCode,
                description = response.optString("description", "HTTP $httpCode"),
                rrn = response.optString("rrn", rrn),
                stan = response.optString("stan", stan),
                reference = response.optString("reference", "")
            )
        } catch (e: Exception) {
            Log.e(TAG, "LUX gateway request failed: ${e.message}")
            return LuxResult(false, "96", "LUX gateway error: ${e.message}", rrn, stan, "")
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        /** The SharedPreferences that keep the POS config sent by the page. */
        const val PREFS_NAME = "pos_config"
        const val KEY_GATEWAY_URL = "gateway_url"
        const val KEY_TERMINAL_ID = "terminal_id"

        /**
         * Answers whatever the platform's default HttpsURLConnection hostname verifier answers for
         * the given name and session.
         */
        @JvmStatic
        fun verifyHostname(hostname: String?, session: SSLSession?): Boolean =
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
