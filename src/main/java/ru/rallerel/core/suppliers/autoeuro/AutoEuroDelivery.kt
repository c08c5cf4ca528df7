/*
 * Serializable delivery record whose getters give its key as id and its raw JSON time shift as
 * text.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.Serializable

@Serializable
data class AutoEuroDelivery(
    val delivery_key: String,
    val delivery_name: String,
    val time_shift_msk: kotlinx.serialization.json.JsonElement? = null,
) {
    val id: String get() = delivery_key
    /**
     * Null when time_shift_msk is absent or null.
     */
    val timeShiftMskValue: String? get() = time_shift_msk?.flexibleStringOrNull()
}
