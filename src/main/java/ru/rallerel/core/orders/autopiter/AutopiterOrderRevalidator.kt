/*
 * Rechecks cart items from the "autopiter" supplier against fresh supplier prices, returning one
 * result for each such item and dropping items from other suppliers. For each item it finds the
 * offer whose detailUID matches the stored offer key, then compares price, stock and delivery
 * time, adding a Russian message for each difference. An item with no differences is Current and
 * any difference makes it Changed. A blank key or a missing offer makes it Unavailable.
 */
package ru.rallerel.core.orders.autopiter

import kotlin.math.abs

import ru.rallerel.core.cart.CartItem

class AutopiterOrderRevalidator(private val priceSource: AutopiterPriceSource) {
    suspend fun revalidate(items: List<CartItem>): List<AutopiterRevalidatedItem> =
        items.mapNotNull { item ->
            if (item.supplierID != "autopiter") return@mapNotNull null

            val offerKey = item.supplierOfferKey?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull AutopiterRevalidatedItem(item, AutopiterRevalidationState.Unavailable, null, listOf("Не удалось определить исходное предложение Autopiter."))
            // Queries by brand and article, then keeps only the exact original offer, so other
            // offers for the same part are ignored.
            val current = priceSource.prices(item.brand, item.article).firstOrNull { it.detailUID == offerKey }
                ?: return@mapNotNull AutopiterRevalidatedItem(item, AutopiterRevalidationState.Unavailable, null, listOf("Исходное предложение Autopiter больше не найдено."))

            val changes = mutableListOf<String>()
            val newPrice = current.salePrice.toDoubleOrNull()
            if (newPrice == null) changes += "Autopiter не вернул актуальную цену." else if (!samePrice(newPrice, item.unitPrice)) changes += "Цена: ${money(item.unitPrice)} → ${money(newPrice)}"

            val newAmount = current.availableQuantity
            if (newAmount == null) changes += "Autopiter не вернул актуальный остаток." else {
                // A shortage takes precedence, and a plain stock change is reported only when the
                // cart quantity still fits and a previous quantity was recorded.
                if (newAmount < item.quantity) changes += "Доступно $newAmount шт., в корзине ${item.quantity} шт."
                else if (item.availableQuantity != null && item.availableQuantity != newAmount) changes += "Остаток: ${item.availableQuantity} → $newAmount шт."
            }
            val oldDelivery = normalized(item.deliveryTime)
            val newDelivery = normalized(current.daysSupply?.let { "$it дн." })
            if (oldDelivery != newDelivery) changes += "Срок доставки: ${display(oldDelivery)} → ${display(newDelivery)}"

            AutopiterRevalidatedItem(item, if (changes.isEmpty()) AutopiterRevalidationState.Current else AutopiterRevalidationState.Changed, current, changes)
        }

    /**
     * The tolerance is under half a kopeck, so 100.004 and 100.0 count as the same price.
     */
    private fun samePrice(lhs: Double, rhs: Double) = abs(lhs - rhs) < 0.005
    private fun normalized(value: String?) = value?.trim()?.takeIf { it.isNotEmpty() }
    private fun display(value: String?) = value ?: "не указан"
    private fun money(value: Double) = "%.2f RUB".format(value)
}
