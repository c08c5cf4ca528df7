/*
 * Serializable body of a supplier contact request: a challenge with its Base64 signature, plus
 * device, supplier and identity digest.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class SupplierContactRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val supplierId: String,
    val identityDigestHex: String,
)
