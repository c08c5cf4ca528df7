/*
 * Records the result of rechecking one cart item: its state, current offer, optional item ID and
 * listed changes.
 */
package ru.rallerel.core.suppliers.tradesoft

import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.offers.SupplierOffer

data class AutoligaRevalidatedItem(
    val cartItem: CartItem,
    val state: AutoligaRevalidationState,
    val currentOffer: SupplierOffer?,
    val itemID: String?,
    val changes: List<String>,
) {
    /**
     * Reuses the wrapped cart item's ID.
     */
    val id: String get() = cartItem.id
}
