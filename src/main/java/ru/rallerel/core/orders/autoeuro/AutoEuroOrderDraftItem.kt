/*
 * One AutoEuro order line; its id is simply the offer key.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroOrderDraftItem(
    val offer_key: String,
    val quantity: Int,
    val price: Double,
    val comment: String,
) {
    val id: String
        get() = offer_key
}
