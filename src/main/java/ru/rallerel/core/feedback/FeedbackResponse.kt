/*
 * Serializable feedback reply; a missing createdAt field decodes as null.
 */
package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackResponse(
    val id: String,
    val status: String,
    val createdAt: String? = null
)
