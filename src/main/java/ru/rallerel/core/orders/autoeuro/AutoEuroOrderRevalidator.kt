/*
 * Rechecks AutoEuro cart items against fresh offers and reports, for each item, whether its offer
 * is current, changed or gone. Each item's offers are fetched by brand and article for the
 * delivery key. The code then picks the one with the saved offer key and compares price, stock and
 * delivery time. It gathers Russian change messages, and whether any exist decides the state.
 */
package ru.rallerel.core.orders.autoeuro

import ru.rallerel.core.cart.CartItem

class AutoEuroOrderRevalidator(
    private val offersSource: AutoEuroOffersSource,
) {
    /**
     * Only items whose supplier ID is exactly "autoeuro" are checked and returned, so the result
     * can be shorter than the input. A null or blank offer key throws MissingOfferKey and aborts
     * the whole call.
     */
    suspend fun revalidate(
        items: List<CartItem>,
        deliveryKey: String,
    ): List<AutoEuroRevalidatedItem> = items
        .filter { it.supplierID == "autoeuro" }
        .map { item ->
            val offerKey = item.supplierOfferKey
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: throw AutoEuroOrderDraftException.MissingOfferKey(item.article)

            // Items are looked up one after another, one offers call per item.
            val offers = offersSource.offers(
                brand = item.brand,
                code = item.article,
                deliveryKey = deliveryKey,
            )

            // Matches on the exact offer key; with duplicates, the first wins. A null list finds
            // no offer.
            val current = offers?.firstOrNull { it.offerKey == offerKey }
            if (current == null) {
                return@map AutoEuroRevalidatedItem(
                    cartItem = item,
                    state = AutoEuroRevalidationState.Unavailable,
                    currentOffer = null,
                    changes = listOf("Исходное предложение AutoEuro больше не найдено."),
                )
            }

            val changes = mutableListOf<String>()
            // A missing price or stock also adds a message, so such an item is never Current.
            current.price?.let { price ->
                if (!samePrice(price, item.unitPrice)) {
                    changes += "Цена: ${money(item.unitPrice)} → ${money(price)}"
                }
            } ?: changes.add("AutoEuro не вернул актуальную цену.")

            // A shortfall is reported instead of a stock change: with 3 in the cart and 2 in
            // stock, only "Доступно 2 шт." appears.
            current.amount?.let { amount ->
                if (amount < item.quantity) {
                    changes += "Доступно $amount шт., в корзине ${item.quantity} шт."
                } else if (item.availableQuantity != null && item.availableQuantity != amount) {
                    changes += "Остаток: ${item.availableQuantity} → $amount шт."
                }
            } ?: changes.add("AutoEuro не вернул актуальный остаток.")

            // Null and blank delivery times both become null, so "" versus null is no change.
            val oldDelivery = item.deliveryTime.normalized()
            val newDelivery = current.deliveryTime.normalized()
            if (oldDelivery != newDelivery) {
                changes += "Срок доставки: ${display(oldDelivery)} → ${display(newDelivery)}"
            }

            AutoEuroRevalidatedItem(
                cartItem = item,
                state = if (changes.isEmpty()) {
                    AutoEuroRevalidationState.Current
                } else {
                    AutoEuroRevalidationState.Changed
                },
                currentOffer = current,
                changes = changes,
            )
        }

    /**
     * A difference under half a kopeck counts as equal: 100.004 matches 100.0, but 100.006 does
     * not.
     */
    private fun samePrice(lhs: Double, rhs: Double): Boolean =
        kotlin.math.abs(lhs - rhs) < 0.005

    private fun String?.normalized(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    private fun display(value: String?): String = value ?: "не указан"

    private fun money(value: Double): String = "%.2f RUB".format(value)
}
