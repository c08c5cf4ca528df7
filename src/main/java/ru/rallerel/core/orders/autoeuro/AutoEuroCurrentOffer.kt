/*
 * Holds one offer for a part; any of its fields may be null.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroCurrentOffer(
    val offerKey: String?,
    val price: Double?,
    val amount: Int?,
    val deliveryTime: String?,
    val warehouse: String?
)
