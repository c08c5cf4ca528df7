/*
 * Serializable request body carrying device and challenge identifiers, a Base64 signature, an
 * email address, a code and an operation name.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class LicenseEmailRecoveryRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val email: String,
    val code: String,
    val operation: String,
)
