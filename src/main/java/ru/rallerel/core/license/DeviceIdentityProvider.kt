package ru.rallerel.core.license

/** Platform-owned device key. */
interface DeviceIdentityProvider {
    val platform: DevicePlatform

    suspend fun publicKeySpkiBase64(): String

    /**
     * Null means unregistered: DeviceRegistration then registers the key and binds the returned
     * id.
     */
    suspend fun identity(): DeviceIdentity?

    /** Persists the server-assigned device id. */
    suspend fun bindDeviceId(deviceId: String)

    /**
     * Signs [payload] with the local private key and returns the signature as a string.
     */
    suspend fun sign(payload: ByteArray): String
}
