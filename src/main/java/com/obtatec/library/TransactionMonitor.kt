/*
 * Immutable snapshot of one terminal report: the device state plus whichever card, PIN, reference
 * and error fields the device filled in. Every field except state defaults to null.
 */
package com.obtatec.library

data class TransactionMonitor(
    val state: DeviceState,
    val pan: String? = null,
    val track2Data: String? = null,
    val iccData: String? = null,
    val cardExpiryDate: String? = null,
    val sequenceNumber: String? = null,
    val pin: String? = null,
    val stan: String? = null,
    val rrn: String? = null,
    val amountKobo: String? = null,
    val accountType: String? = null,
    val cardHolderName: String? = null,
    val errorMessage: String? = null,
    val responseCode: String? = null
)
