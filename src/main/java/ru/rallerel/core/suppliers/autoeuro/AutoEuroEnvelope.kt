/*
 * Generic serializable wrapper that pairs an optional META block with a DATA payload of type T; a
 * missing key decodes as null.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AutoEuroEnvelope<T>(
    @SerialName("META") val meta: AutoEuroMeta? = null,
    @SerialName("DATA") val data: T? = null,
)
