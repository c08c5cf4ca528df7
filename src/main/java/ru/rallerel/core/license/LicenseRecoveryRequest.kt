package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * Recovery request payload sent by the app.
 */
@Serializable
public data class LicenseRecoveryRequest(
    /** Identifier of this request. */
    val requestId: String,
    /** Device identifier. */
    val deviceId: String,
    /** Identifier of the challenge being answered. */
    val challengeId: String,
    /** Challenge value. */
    val challenge: String,
    /** Base64-encoded signature. */
    val signatureBase64: String,
    /** Purchase channel. */
    val channel: PurchaseChannel,
    /** Purchase transaction identifier. */
    val transactionId: String,
    /** Supplier identifier. */
    val supplierId: String,
    /** Hex-encoded identity digest. */
    val identityDigestHex: String
)
