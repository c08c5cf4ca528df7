/*
 * Response metadata decoded with kotlinx.serialization; every field is optional and defaults to
 * null.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AutoEuroMeta(
    val result: String? = null,
    val results_count: JsonElement? = null,
    val client_state: String? = null,
) {
    /**
     * Accepts a number or numeric string; null when absent or unparseable.
     */
    val resultsCountValue: Int? get() = results_count?.flexibleIntOrNull()
}
