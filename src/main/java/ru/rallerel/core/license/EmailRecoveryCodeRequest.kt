package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * Kept apart from LicenseEmailCodeRequest, since LicenseManagementApi overloads on the two.
 */
@Serializable
data class EmailRecoveryCodeRequest(
    val email: String,
)
