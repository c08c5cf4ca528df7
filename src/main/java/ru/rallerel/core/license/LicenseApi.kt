/*
 * Declares four suspending license-service calls, each wrapping its response in LicenseApiResult
 * so that callers branch on Success, Rejected or CheckFailed.
 */
package ru.rallerel.core.license

interface LicenseApi {
    suspend fun registerDevice(request: RegisterDeviceRequest): LicenseApiResult<RegisterDeviceResponse>

    suspend fun createChallenge(request: CreateChallengeRequest): LicenseApiResult<CreateChallengeResponse>

    /**
     * The access check returns the same SupplierContactResponse type as the supplier-contact call.
     */
    suspend fun checkAccess(request: AccessCheckRequest): LicenseApiResult<SupplierContactResponse>

    suspend fun successfulSupplierContact(request: SupplierContactRequest): LicenseApiResult<SupplierContactResponse>
}
