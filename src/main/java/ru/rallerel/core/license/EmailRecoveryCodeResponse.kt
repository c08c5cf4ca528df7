/*
 * Serializable reply to an email recovery code request, holding one accepted flag.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class EmailRecoveryCodeResponse(
    val accepted: Boolean,
)
