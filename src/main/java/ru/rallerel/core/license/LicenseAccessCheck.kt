/*
 * Runs a challenge-response license check for the registered device. It fetches a challenge, signs
 * it with the device identity, then sends that signature with a fresh request id. A successful
 * answer is kept only if its decision signature verifies against a payload built from that request
 * id and device id. Rejected and failed results from either server call are returned unchanged.
 */
package ru.rallerel.core.license

class LicenseAccessCheck(
    private val licenseApi: LicenseApi,
    private val deviceIdentityProvider: DeviceIdentityProvider,
    private val requestIdProvider: RequestIdProvider,
    private val accessDecisionVerifier: AccessDecisionVerifier,
) {
    suspend fun check(): LicenseApiResult<SupplierContactResponse> {
        // A missing identity or a blank request id throws here instead of yielding CheckFailed.
        val identity = requireNotNull(deviceIdentityProvider.identity()) { "Device identity is not registered" }
        val requestId = requestIdProvider.newRequestId()
        require(requestId.isNotBlank()) { "requestId must not be blank" }

        val challenge = when (val result = licenseApi.createChallenge(CreateChallengeRequest(identity.deviceId))) {
            is LicenseApiResult.Success -> result.value
            is LicenseApiResult.Rejected -> return result
            is LicenseApiResult.CheckFailed -> return result
        }
        val signature = deviceIdentityProvider.sign(
            DeviceProof.payload(
                deviceId = identity.deviceId,
                challengeId = challenge.challengeId,
                challenge = challenge.challenge,
            ),
        )
        val response = licenseApi.checkAccess(
            AccessCheckRequest(
                requestId = requestId,
                deviceId = identity.deviceId,
                challengeId = challenge.challengeId,
                challenge = challenge.challenge,
                signatureBase64 = signature,
            ),
        )
        return when (response) {
            is LicenseApiResult.Success -> {
                // The payload ties the decision to this requestId and deviceId, so a decision
                // signed for another request does not verify.
                val payload = AccessDecision.payload(
                    requestId = requestId,
                    deviceId = identity.deviceId,
                    response = response.value,
                )
                if (accessDecisionVerifier.verify(payload, response.value.decisionSignatureBase64)) {
                    response
                } else {
                    // A bad signature turns a server Success into CheckFailed, so callers never
                    // receive an unverified decision.
                    LicenseApiResult.CheckFailed(IllegalStateException("Invalid access decision signature"))
                }
            }
            is LicenseApiResult.Rejected -> response
            is LicenseApiResult.CheckFailed -> response
        }
    }
}
