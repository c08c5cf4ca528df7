/*
 * Serializable request carrying device, challenge, signature, email and code fields, plus which
 * recovery operation the confirmation applies to.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class EmailRecoveryConfirmationRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val email: String,
    val code: String,
    val operation: EmailRecoveryOperation,
)
