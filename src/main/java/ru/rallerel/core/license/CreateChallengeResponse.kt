/*
 * Serializable holder for a challenge string and the id naming it.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class CreateChallengeResponse(
    val challengeId: String,
    val challenge: String,
)
