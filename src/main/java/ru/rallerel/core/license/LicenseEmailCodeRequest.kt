/*
 * Holds one email string as a kotlinx-serializable data class, serialized under the property name
 * email.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class LicenseEmailCodeRequest(
    val email: String,
)
