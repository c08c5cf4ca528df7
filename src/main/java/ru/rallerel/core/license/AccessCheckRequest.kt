/*
 * Serializable request carrying a device's identifiers, a challenge and its Base64 signature for
 * an access check.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class AccessCheckRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
)
