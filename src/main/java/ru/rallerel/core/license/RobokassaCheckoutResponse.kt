/*
 * Holds a Robokassa checkout result: order and transaction IDs, payment URL, method, and string
 * parameters.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * No field has a default, so kotlinx.serialization requires all five when decoding.
 */
@Serializable
data class RobokassaCheckoutResponse(
    val orderId: String,
    val transactionId: String,
    val paymentUrl: String,
    val method: String,
    val parameters: Map<String, String>
)
