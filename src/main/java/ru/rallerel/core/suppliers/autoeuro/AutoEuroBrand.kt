/*
 * Serializable brand match where name may be absent and defaults to null.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.Serializable

@Serializable
data class AutoEuroBrand(
    val brand: String,
    val code: String,
    val name: String? = null,
) {
    /**
     * Joins brand and code with a pipe, so brand "X" with code "1" gives "X|1".
     */
    val id: String get() = "$brand|$code"
}
