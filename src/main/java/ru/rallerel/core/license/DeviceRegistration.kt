/*
 * Returns the device identity, registering the public key with the license API only when none is
 * stored yet. On success the server-assigned id is bound through the provider and the identity
 * read back; rejections and failed checks pass through unchanged.
 */
package ru.rallerel.core.license

class DeviceRegistration(
    private val licenseApi: LicenseApi,
    private val identityProvider: DeviceIdentityProvider,
) {
    suspend fun ensureRegistered(): LicenseApiResult<DeviceIdentity> {
        // A stored identity skips the network call.
        identityProvider.identity()?.let { return LicenseApiResult.Success(it) }

        val publicKey = identityProvider.publicKeySpkiBase64()
        val registered = licenseApi.registerDevice(
            RegisterDeviceRequest(
                platform = identityProvider.platform,
                publicKeySpkiBase64 = publicKey,
            ),
        )

        return when (registered) {
            is LicenseApiResult.Success -> {
                // A mismatch or a missing identity after binding throws IllegalArgumentException
                // instead of returning Rejected.
                require(registered.value.platform == identityProvider.platform) {
                    "Registered device platform mismatch"
                }
                identityProvider.bindDeviceId(registered.value.deviceId)
                val identity = identityProvider.identity()
                require(identity != null) { "Device identity was not persisted" }
                LicenseApiResult.Success(identity)
            }
            is LicenseApiResult.Rejected -> registered
            is LicenseApiResult.CheckFailed -> registered
        }
    }
}
