/*
 * Immutable device id, platform and public key; construction throws IllegalArgumentException when
 * the id or key is blank.
 */
package ru.rallerel.core.license

data class DeviceIdentity(
    val deviceId: String,
    val platform: DevicePlatform,
    val publicKeySpkiBase64: String,
) {
    init {
        require(deviceId.isNotBlank()) { "deviceId must not be blank" }
        require(publicKeySpkiBase64.isNotBlank()) { "publicKeySpkiBase64 must not be blank" }
    }
}
