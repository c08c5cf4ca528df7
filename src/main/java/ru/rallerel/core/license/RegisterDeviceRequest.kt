package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * Запрос на регистрацию публичного ключа устройства.
 */
@Serializable
data class RegisterDeviceRequest(
    val platform: DevicePlatform,
    /** Публичный ключ устройства в формате SPKI, base64. */
    val publicKeySpkiBase64: String,
)
