/*
 * Serializable reply pairing a transaction id with its state, kept as a plain string.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class RobokassaPaymentStatusResponse(
    val transactionId: String,
    val state: String,
)
