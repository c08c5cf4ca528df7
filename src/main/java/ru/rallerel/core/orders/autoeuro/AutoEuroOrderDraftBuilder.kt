/*
 * Turns cart items into an order preview for this supplier. It keeps only items whose supplier is
 * "autoeuro" and checks each one. Each item takes a revalidated price when one matches its cart
 * item id. The draft is then wrapped with the payer and delivery names and the totals. Any invalid
 * item stops the whole build with an AutoEuroOrderDraftException.
 */
package ru.rallerel.core.orders.autoeuro

import ru.rallerel.core.cart.CartItem

object AutoEuroOrderDraftBuilder {

    fun build(
        items: List<CartItem>,
        revalidatedPrices: List<AutoEuroRevalidatedPrice>,
        payer: AutoEuroPayerReference,
        delivery: AutoEuroDeliveryReference
    ): AutoEuroOrderPreview {
        // Items from other suppliers are dropped silently, so the cart counts as empty only after
        // this filter.
        val autoEuroItems = items.filter { it.supplierID == "autoeuro" }
        if (autoEuroItems.isEmpty()) throw AutoEuroOrderDraftException.EmptyCart

        val draftItems = mutableListOf<AutoEuroOrderDraftItem>()
        var totalQuantity = 0
        var totalAmount = 0.0

        autoEuroItems.forEach { item ->
            if (item.quantity <= 0) throw AutoEuroOrderDraftException.InvalidQuantity(item.article)
            if (item.unitPrice < 0.0) throw AutoEuroOrderDraftException.InvalidPrice(item.article)

            // A missing, empty or whitespace-only offer key is rejected, and the key is stored
            // trimmed.
            val offerKey = item.supplierOfferKey
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: throw AutoEuroOrderDraftException.MissingOfferKey(item.article)
            // Revalidated price wins over the cart price when available.
            val effectivePrice = revalidatedPrices
                .firstOrNull { it.cartItemID == item.id }
                ?.currentPrice
                ?: item.unitPrice

            draftItems.add(
                AutoEuroOrderDraftItem(
                    offer_key = offerKey,
                    quantity = item.quantity,
                    price = effectivePrice,
                    comment = ""
                )
            )
            totalQuantity += item.quantity
            // Example: price 12.5 and quantity 3 add 37.5 to totalAmount and 3 to totalQuantity.
            totalAmount += effectivePrice * item.quantity
        }

        val draft = AutoEuroOrderDraft(
            delivery_key = delivery.delivery_key,
            payer_key = payer.payer_key,
            stock_items = draftItems,
            wait_all_goods = 1,
            comment = "RalleRel",
            delivery_date = null
        )
        // itemCount counts cart lines, while totalQuantity sums their units.
        return AutoEuroOrderPreview(
            draft = draft,
            payerName = payer.payer_name,
            deliveryName = delivery.delivery_name,
            itemCount = draftItems.size,
            totalQuantity = totalQuantity,
            total = totalAmount
        )
    }
}
