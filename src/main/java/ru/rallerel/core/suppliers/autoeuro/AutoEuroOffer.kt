/*
 * Holds one offer decoded from JSON by kotlinx.serialization, keeping most numeric-looking fields
 * as raw JsonElement values and exposing typed views through computed getters. Every property
 * defaults to null, so keys missing from the input still decode. The id getter returns offer_key
 * when it is non-empty, otherwise brand, code, the raw price and the delivery time joined with
 * "|".
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AutoEuroOffer(
    val offer_key: String? = null,
    val stock: JsonElement? = null,
    val cross: JsonElement? = null,
    val brand: String? = null,
    val code: String? = null,
    val name: String? = null,
    val packing: JsonElement? = null,
    val price: JsonElement? = null,
    val currency: String? = null,
    val amount: JsonElement? = null,
    val unit: String? = null,
    @SerialName("return")
    val returnValue: JsonElement? = null,
    val order_before: JsonElement? = null,
    val delivery_time: JsonElement? = null,
    val delivery_time_max: JsonElement? = null,
    val rejects: JsonElement? = null,
    val dealer: JsonElement? = null,
    val warehouse_name: String? = null,
    val warehouse_key: JsonElement? = null,
    val product_id: JsonElement? = null,
    val ttl: JsonElement? = null
) {
    /**
     * These getters run on every access and cache nothing; each yields null when its source
     * element is null.
     */
    val priceValue: Double? get() = price?.flexibleDoubleOrNull()
    val crossValue: Int? get() = cross?.flexibleIntOrNull()
    val amountValue: Int? get() = amount?.flexibleIntOrNull()
    val rejectsValue: Double? get() = rejects?.flexibleDoubleOrNull()
    val deliveryTimeValue: String? get() = delivery_time?.flexibleStringOrNull()

    // Falls back to a composite key when the offer has no offer_key of its own
    val id: String get() = offer_key?.takeIf { it.isNotEmpty() } ?: listOf(
        brand.orEmpty(),
        code.orEmpty(),
        price?.flexibleRawValue().orEmpty(),
        deliveryTimeValue.orEmpty()
    ).joinToString("|")
}
