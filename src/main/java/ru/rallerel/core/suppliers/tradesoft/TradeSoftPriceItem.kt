/*
 * Holds one price offer decoded from JSON by kotlinx.serialization, mapping lowercase and
 * snake_case keys onto properties and using defaults for absent keys; two computed properties turn
 * the free-text stock and return fields into typed values, or null when the text cannot be read.
 */
package ru.rallerel.core.suppliers.tradesoft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TradeSoftPriceItem(
    val code: String = "",
    val producer: String = "",
    val price: Double = 0.0,
    @SerialName("currencycode") val currencyCode: String = "RUB",
    val caption: String = "",
    val rest: String? = null,
    @SerialName("deliverydays") val deliveryDays: String? = null,
    @SerialName("deliverydays_min") val deliveryDaysMin: Int? = null,
    @SerialName("deliverydays_max") val deliveryDaysMax: Int? = null,
    val direction: String? = null,
    @SerialName("minquantity") val minimumQuantity: Int? = null,
    @SerialName("provider_rating") val providerRating: String? = null,
    @SerialName("war_provider_rating") val warProviderRating: Double? = null,
    @SerialName("itemHash") val itemHash: String = "",
    @SerialName("itemId") val itemID: String? = null,
    @SerialName("return") val returnStatus: String? = null,
    @SerialName("itemtype") val itemType: String? = null,
) {
    /**
     * Parses rest as a decimal and truncates toward zero, so " 12.7 " gives 12, while text such as
     * "10+" gives null.
     */
    val availableQuantity: Int?
        get() = rest?.trim()?.toDoubleOrNull()?.toInt()

    /**
     * Matches trimmed, lowercased text, so " Yes " gives true; unknown words or a missing field
     * give null rather than false.
     */
    val isReturnable: Boolean?
        get() = when (returnStatus?.trim()?.lowercase()) {
            "1", "yes", "true", "possible" -> true
            "0", "no", "false", "impossible" -> false
            else -> null
        }
}
