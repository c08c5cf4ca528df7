/*
 * Pairs a cart item with its revalidation outcome, the supplier offer if found, and change
 * messages, and reads current values from that offer.
 */
package ru.rallerel.core.orders.autoeuro

import ru.rallerel.core.cart.CartItem

data class AutoEuroRevalidatedItem(
    val cartItem: CartItem,
    val state: AutoEuroRevalidationState,
    val currentOffer: AutoEuroCurrentOffer?,
    val changes: List<String>
) {
    val id: String get() = cartItem.id
    /**
     * When no current offer exists, this falls back to the price already stored in the cart.
     */
    val currentPrice: Double get() = currentOffer?.price ?: cartItem.unitPrice
    val currentAmount: Int? get() = currentOffer?.amount
    val currentDeliveryTime: String? get() = currentOffer?.deliveryTime
    val currentWarehouse: String? get() = currentOffer?.warehouse
}
