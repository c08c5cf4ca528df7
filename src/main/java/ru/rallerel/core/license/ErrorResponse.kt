/*
 * Serializable error body whose two fields are both optional and default to null.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorResponse(
    val error: String? = null,
    val currentDeviceId: String? = null,
)
