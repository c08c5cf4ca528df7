package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/** Ответ на регистрацию устройства. */
@Serializable
data class RegisterDeviceResponse(
    val deviceId: String,
    val platform: DevicePlatform,
    val status: String,
)
