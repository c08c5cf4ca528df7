/*
 * Holds one boolean as a kotlinx-serializable data class, read and written under the property name
 * accepted.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class LicenseEmailCodeResponse(
    val accepted: Boolean,
)
