/*
 * Coordinates license management calls to the server: email recovery codes, email recovery,
 * website checkout and payment status, purchase confirmation, activation, restore and device
 * transfer. Every call except the two code requests goes through withProof. withProof registers
 * the device, fetches a fresh challenge, signs it and gives the resulting AccessCheckRequest to
 * the call. Calls that return SupplierContactResponse are then passed through verify, so a success
 * counts only if its decision signature matches that same request. Failures are returned as
 * LicenseApiResult values rather than thrown, except for coroutine cancellation.
 */
package ru.rallerel.core.license

import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Holds no mutable state of its own, so each call builds its own proof and calls do not depend on
 * one another's order.
 */
class LicenseManagementCoordinator(
    private val api: LicenseApi,
    private val managementApi: LicenseManagementApi,
    private val registration: DeviceRegistration,
    private val identityProvider: DeviceIdentityProvider,
    private val requestIds: RequestIdProvider,
    private val verifier: AccessDecisionVerifier
) {
    /**
     * Does not register the device or fetch a challenge; it only sends the email with surrounding
     * whitespace removed.
     */
    suspend fun requestEmailCode(email: String): LicenseApiResult<LicenseEmailCodeResponse> {
        return managementApi.requestEmailRecoveryCode(
            LicenseEmailCodeRequest(email.trim())
        )
    }

    /**
     * The Boolean is mapped to the wire string, so true sends "TRANSFER" and false sends
     * "RESTORE". Email and code are trimmed before sending.
     */
    suspend fun recoverByEmail(
        email: String,
        code: String,
        transfer: Boolean
    ): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        managementApi.confirmEmailRecovery(
            LicenseEmailRecoveryRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                email = email.trim(),
                code = code.trim(),
                operation = if (transfer) "TRANSFER" else "RESTORE"
            )
        ).verify(proof)
    }

    /**
     * Like requestEmailCode this sends no device proof, but it builds an EmailRecoveryCodeRequest
     * instead of a LicenseEmailCodeRequest.
     */
    suspend fun requestEmailRecoveryCode(email: String): LicenseApiResult<EmailRecoveryCodeResponse> {
        return managementApi.requestEmailRecoveryCode(
            EmailRecoveryCodeRequest(email.trim())
        )
    }

    /**
     * Same flow as the Boolean overload, but the operation is passed through as an
     * EmailRecoveryOperation value instead of a string.
     */
    suspend fun recoverByEmail(
        email: String,
        code: String,
        operation: EmailRecoveryOperation
    ): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        managementApi.confirmEmailRecovery(
            EmailRecoveryConfirmationRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                email = email.trim(),
                code = code.trim(),
                operation = operation
            )
        ).verify(proof)
    }

    suspend fun checkoutWebsite(buyerEmail: String): LicenseApiResult<RobokassaCheckoutResponse> =
        withProof { proof ->
            managementApi.createRobokassaCheckout(
                RobokassaCheckoutRequest(
                    requestId = proof.requestId,
                    deviceId = proof.deviceId,
                    challengeId = proof.challengeId,
                    challenge = proof.challenge,
                    signatureBase64 = proof.signatureBase64,
                    buyerEmail = buyerEmail.trim().lowercase(Locale.ROOT)
                )
            )
        }

    /**
     * The transaction id is sent as given, without trimming, and the status response is not
     * signature-checked.
     */
    suspend fun websitePaymentStatus(transactionId: String): LicenseApiResult<RobokassaPaymentStatusResponse> =
        withProof { proof ->
            managementApi.robokassaPaymentStatus(
                RobokassaPaymentStatusRequest(
                    requestId = proof.requestId,
                    deviceId = proof.deviceId,
                    challengeId = proof.challengeId,
                    challenge = proof.challenge,
                    signatureBase64 = proof.signatureBase64,
                    transactionId = transactionId
                )
            )
        }

    /**
     * The result carries PurchaseConfirmationResponse rather than SupplierContactResponse, so
     * verify does not apply here.
     */
    suspend fun confirm(
        channel: PurchaseChannel,
        transactionId: String
    ): LicenseApiResult<PurchaseConfirmationResponse> = withProof { proof ->
        managementApi.confirmPurchase(
            PurchaseConfirmationRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                channel = channel,
                transactionId = transactionId
            )
        )
    }

    /**
     * The activation result is accepted only after verify checks it against this call's request
     * and device ids.
     */
    suspend fun activate(purchaseId: String): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        managementApi.activateLicense(
            LicenseActivationRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                purchaseId = purchaseId
            )
        ).verify(proof)
    }

    /**
     * The channel, transaction id, supplier id and identity digest are sent unchanged alongside
     * the new device's proof.
     */
    suspend fun restore(
        channel: PurchaseChannel,
        transactionId: String,
        supplierId: String,
        identityDigestHex: String
    ): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        managementApi.restoreLicense(
            LicenseRecoveryRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                channel = channel,
                transactionId = transactionId,
                supplierId = supplierId,
                identityDigestHex = identityDigestHex
            )
        ).verify(proof)
    }

    /**
     * deviceId in the proof is the current device, while fromDeviceId names the device the license
     * is moved from. Both go in one signed request.
     */
    suspend fun transfer(
        channel: PurchaseChannel,
        transactionId: String,
        supplierId: String,
        identityDigestHex: String,
        fromDeviceId: String
    ): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        managementApi.transferDevice(
            DeviceTransferRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                channel = channel,
                transactionId = transactionId,
                supplierId = supplierId,
                identityDigestHex = identityDigestHex,
                fromDeviceId = fromDeviceId
            )
        ).verify(proof)
    }

    // A successful response is only accepted if its access decision signature matches the request proof.
    private fun LicenseApiResult<SupplierContactResponse>.verify(
        proof: AccessCheckRequest
    ): LicenseApiResult<SupplierContactResponse> {
        // Rejected and CheckFailed results pass through unchanged, because only a success carries
        // a decision signature.
        if (this !is LicenseApiResult.Success) return this
        val response = value
        // The payload is rebuilt from this call's own requestId and deviceId, so a signed response
        // meant for another request or device fails the check.
        val signedPayload = AccessDecision.payload(
            requestId = proof.requestId,
            deviceId = proof.deviceId,
            response = response
        )
        return if (verifier.verify(signedPayload, response.decisionSignatureBase64)) {
            this
        } else {
            LicenseApiResult.CheckFailed(
                IllegalStateException("Invalid access decision signature")
            )
        }
    }

    // Registers the device, fetches a server challenge, signs it and passes the signed proof to the action.
    private suspend fun <T> withProof(
        action: suspend (AccessCheckRequest) -> LicenseApiResult<T>
    ): LicenseApiResult<T> = try {
        // Registration runs before every proof-backed call. If it is not a success, that Rejected
        // or CheckFailed result is returned as is and no challenge is requested.
        val deviceId = when (val registered = registration.ensureRegistered()) {
            is LicenseApiResult.Success -> registered.value.deviceId
            is LicenseApiResult.Rejected -> return registered
            is LicenseApiResult.CheckFailed -> return registered
        }
        // The challenge is requested for the registered deviceId, and a failure here also ends the
        // call with the server's result.
        val challenge = when (val result = api.createChallenge(CreateChallengeRequest(deviceId))) {
            is LicenseApiResult.Success -> result.value
            is LicenseApiResult.Rejected -> return result
            is LicenseApiResult.CheckFailed -> return result
        }
        // A new request id is generated on each call, and the signature covers deviceId,
        // challengeId and challenge as built by DeviceProof.payload.
        action(
            AccessCheckRequest(
                requestId = requestIds.newRequestId(),
                deviceId = deviceId,
                challengeId = challenge.challengeId,
                challenge = challenge.challenge,
                signatureBase64 = identityProvider.sign(
                    DeviceProof.payload(deviceId, challenge.challengeId, challenge.challenge)
                )
            )
        )
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine still stops instead of being
        // reported as a CheckFailed result.
        throw cancelled
    } catch (error: Throwable) {
        // Any other throwable from registration, the challenge request, signing or the action
        // itself becomes CheckFailed carrying that error.
        LicenseApiResult.CheckFailed(error)
    }
}
