/*
 * Holds one device transfer request as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates the serializer, so PurchaseChannel must also be serializable
 * for this to compile.
 */
@Serializable
public data class DeviceTransferRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val channel: PurchaseChannel,
    val transactionId: String,
    val supplierId: String,
    val identityDigestHex: String,
    val fromDeviceId: String,
)
