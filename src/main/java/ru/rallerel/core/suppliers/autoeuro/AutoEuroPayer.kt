/*
 * Serializable payer record whose id returns payer_key unchanged.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.Serializable

@Serializable
data class AutoEuroPayer(
    val payer_key: String,
    val payer_name: String,
) {
    val id: String get() = payer_key
}
