/*
 * Serializable result tying a purchase ID to a license ID, with verification state as a plain
 * string.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseConfirmationResponse(
    val purchaseId: String,
    val licenseId: String,
    val verificationState: String,
)
