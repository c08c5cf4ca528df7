/*
 * Gates search behind license access by registering the device first and only then running the
 * access check. checkAccess folds every exception except cancellation into CheckFailed.
 * requireSearchAccess accepts only an active trial or an active license and throws for every other
 * outcome.
 */
package ru.rallerel.core.license

import java.util.concurrent.CancellationException

/**
 * Thin search-side adapter over the shared license domain.
 */
class LicenseSearchGate(
    private val deviceRegistration: DeviceRegistration,
    private val accessCheck: LicenseAccessCheck
) {
    suspend fun checkAccess(): LicenseApiResult<SupplierContactResponse> {
        return try {
            // A Rejected or CheckFailed registration is returned unchanged, so the access check
            // never runs for an unregistered device.
            when (val registration = deviceRegistration.ensureRegistered()) {
                is LicenseApiResult.Success -> accessCheck.check()
                is LicenseApiResult.Rejected -> registration
                is LicenseApiResult.CheckFailed -> registration
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being reported as a failed check.
            throw cause
        } catch (cause: Throwable) {
            LicenseApiResult.CheckFailed(cause)
        }
    }

    suspend fun requireSearchAccess() {
        when (val result = checkAccess()) {
            is LicenseApiResult.Success -> when (result.value.accessState) {
                LicenseAccessState.TRIAL_ACTIVE,
                LicenseAccessState.LICENSE_ACTIVE -> Unit
                LicenseAccessState.NO_TRIAL -> {
                    throw IllegalStateException("Trial is not active. Connect a supplier first.")
                }
                LicenseAccessState.ACCESS_REQUIRED -> {
                    throw IllegalStateException("Active RalleRel access is required.")
                }
            }
            is LicenseApiResult.Rejected -> {
                // If the server sent no error text, the message falls back to the status code, for
                // example "(403)".
                throw IllegalStateException(
                    result.error ?: "License server rejected access check (${result.statusCode})."
                )
            }
            is LicenseApiResult.CheckFailed -> {
                throw result.cause
            }
        }
    }
}
