/*
 * Declares the suspending license-management calls, each wrapping its reply in LicenseApiResult.
 * Requesting an email recovery code and confirming email recovery are each overloaded for two
 * request types, and the compiler picks the overload from the argument's static type.
 */
package ru.rallerel.core.license

interface LicenseManagementApi {
    suspend fun requestEmailRecoveryCode(request: LicenseEmailCodeRequest): LicenseApiResult<LicenseEmailCodeResponse>

    suspend fun confirmEmailRecovery(request: LicenseEmailRecoveryRequest): LicenseApiResult<SupplierContactResponse>

    suspend fun requestEmailRecoveryCode(request: EmailRecoveryCodeRequest): LicenseApiResult<EmailRecoveryCodeResponse>

    suspend fun confirmEmailRecovery(request: EmailRecoveryConfirmationRequest): LicenseApiResult<SupplierContactResponse>

    suspend fun createRobokassaCheckout(request: RobokassaCheckoutRequest): LicenseApiResult<RobokassaCheckoutResponse>

    suspend fun robokassaPaymentStatus(request: RobokassaPaymentStatusRequest): LicenseApiResult<RobokassaPaymentStatusResponse>

    suspend fun confirmPurchase(request: PurchaseConfirmationRequest): LicenseApiResult<PurchaseConfirmationResponse>

    /**
     * Returns the same SupplierContactResponse type as both email recovery confirmations, license
     * restoration and device transfer.
     */
    suspend fun activateLicense(request: LicenseActivationRequest): LicenseApiResult<SupplierContactResponse>

    suspend fun restoreLicense(request: LicenseRecoveryRequest): LicenseApiResult<SupplierContactResponse>

    suspend fun transferDevice(request: DeviceTransferRequest): LicenseApiResult<SupplierContactResponse>
}
