/*
 * Reports a successful supplier contact to the license server through a challenge-response
 * exchange. The inputs are validated first, then a challenge is fetched for the registered device,
 * the device signs the proof payload, and the contact request is sent. A successful reply is
 * returned only if its access decision signature verifies; otherwise the caller receives
 * CheckFailed.
 */
package ru.rallerel.core.license

class LicenseSupplierContact(
    private val licenseApi: LicenseApi,
    private val deviceIdentityProvider: DeviceIdentityProvider,
    private val requestIdProvider: RequestIdProvider,
    private val accessDecisionVerifier: AccessDecisionVerifier
) {
    suspend fun successfulContact(
        supplierId: String,
        identityDigestHex: String
    ): LicenseApiResult<SupplierContactResponse> {
        require(supplierId.isNotBlank()) { "supplierId must not be blank" }
        // The digest must be exactly 64 lowercase hex characters, so an uppercase digest such as
        // one containing "A" fails here.
        require(identityDigestHex.length == 64 && identityDigestHex.all { it in '0'..'9' || it in 'a'..'f' }) {
            "identityDigestHex must be lowercase SHA-256 hex"
        }
        val identity = deviceIdentityProvider.identity()
            ?: throw IllegalArgumentException("Device identity is not registered")
        val requestId = requestIdProvider.newRequestId()
        require(requestId.isNotBlank()) { "requestId must not be blank" }
        // A rejected or failed challenge returns early, before anything is signed or sent.
        val challenge = when (
            val challengeResult = licenseApi.createChallenge(CreateChallengeRequest(identity.deviceId))
        ) {
            is LicenseApiResult.Success -> challengeResult.value
            is LicenseApiResult.Rejected -> return challengeResult
            is LicenseApiResult.CheckFailed -> return challengeResult
        }
        val payload = DeviceProof.payload(
            deviceId = identity.deviceId,
            challengeId = challenge.challengeId,
            challenge = challenge.challenge
        )
        val signature = deviceIdentityProvider.sign(payload)
        val contactResult = licenseApi.successfulSupplierContact(
            SupplierContactRequest(requestId, identity.deviceId, challenge.challengeId, challenge.challenge, signature, supplierId, identityDigestHex)
        )
        if (contactResult is LicenseApiResult.Success) {
            // The verified payload is built from this call's requestId and deviceId together with
            // the response, so the signature is checked against this specific request.
            val decisionPayload = AccessDecision.payload(requestId, identity.deviceId, contactResult.value)
            if (!accessDecisionVerifier.verify(decisionPayload, contactResult.value.decisionSignatureBase64)) {
                return LicenseApiResult.CheckFailed(IllegalStateException("Invalid access decision signature"))
            }
        }
        return contactResult
    }
}
