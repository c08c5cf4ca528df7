/*
 * Module-internal kotlinx-serializable payload with the subject and an optional supplier entry.
 */
package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackMetadata(
    val subject: String,
    val supplier: SupplierMetadata?,
)
