/*
 * Contacts a supplier only after device registration: ensureRegistered runs first, and only a
 * Success leads to the supplier call, while a Rejected or CheckFailed registration result is
 * returned unchanged in place of a contact result.
 */
package ru.rallerel.core.license

class SupplierLicenseCoordinator(
    private val deviceRegistration: DeviceRegistration,
    private val supplierContact: LicenseSupplierContact,
) {
    suspend fun successfulContact(
        supplierId: String,
        identityDigestHex: String,
    ): LicenseApiResult<SupplierContactResponse> =
        when (val registration = deviceRegistration.ensureRegistered()) {
            is LicenseApiResult.Success -> supplierContact.successfulContact(supplierId, identityDigestHex)
            is LicenseApiResult.Rejected -> registration
            is LicenseApiResult.CheckFailed -> registration
        }
}
