/*
 * Serializable order status that keeps status_id as raw JSON and converts it only when id is read.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AutoEuroOrderStatus(
    val status_id: JsonElement,
    val group: String,
    val name: String,
    val description: String,
) {
    /**
     * Throws IllegalArgumentException when status_id yields no Int.
     */
    val id: Int get() = requireNotNull(status_id.flexibleIntOrNull())
}
