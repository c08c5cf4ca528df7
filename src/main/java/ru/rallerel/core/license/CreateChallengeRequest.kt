/*
 * Serializable request body asking for a challenge for one device.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class CreateChallengeRequest(
    val deviceId: String,
)
