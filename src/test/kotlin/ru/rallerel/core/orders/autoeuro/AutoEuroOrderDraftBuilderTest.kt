/*
 * Checks AutoEuroOrderDraftBuilder.build, which turns cart items into an order draft plus preview
 * totals. Only items of supplier "autoeuro" are kept, and offer keys are trimmed. A revalidated
 * price replaces the offer price unless it is null. An empty cart, a blank key, a zero quantity or
 * a negative price throws.
 */
package ru.rallerel.core.orders.autoeuro

import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.testOffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AutoEuroOrderDraftBuilderTest {
    private val payer = AutoEuroPayerReference("p1", "ООО Ромашка")
    private val delivery = AutoEuroDeliveryReference("d1", "Челябинск")

    /**
     * Builds a cart item from a test offer priced 100.0 by default and then sets its quantity, one
     * unless the caller gives another.
     */
    private fun item(key: String, price: String = "100.0", quantity: Int = 1, supplierID: String = "autoeuro") =
        CartItem.supplierOffer(testOffer(key, supplierID = supplierID, price = price), 0L).apply { this.quantity = quantity }

    private fun build(vararg items: CartItem) = AutoEuroOrderDraftBuilder.build(items.toList(), emptyList(), payer, delivery)

    @Test
    fun previewTakesTheRevalidatedPriceAndSumsTheCart() {
        val first = item(" k1 ", quantity = 2)
        val second = item("k2", price = "50.0")
        val preview = AutoEuroOrderDraftBuilder.build(
            listOf(first, second, item("x", supplierID = "autoliga")),
            listOf(AutoEuroRevalidatedPrice(first.id, 120.0), AutoEuroRevalidatedPrice(second.id, null)),
            payer,
            delivery,
        )

        assertEquals(
            listOf(AutoEuroOrderDraftItem("k1", 2, 120.0, ""), AutoEuroOrderDraftItem("k2", 1, 50.0, "")),
            preview.draft.stock_items,
        )
        assertEquals(listOf("p1", "d1"), listOf(preview.draft.payer_key, preview.draft.delivery_key))
        // Two AutoEuro items with quantities 2 and 1 give 2 × 120.0 + 1 × 50.0 = 290.0; the
        // autoliga item counts toward neither figure.
        assertEquals(Triple(2, 3, 290.0), Triple(preview.itemCount, preview.totalQuantity, preview.total))
        assertEquals("Челябинск", preview.deliveryName)
    }

    @Test
    fun invalidCartsThrow() {
        assertFailsWith<AutoEuroOrderDraftException.EmptyCart> { build(item("x", supplierID = "autoliga")) }
        assertFailsWith<AutoEuroOrderDraftException.MissingOfferKey> { build(item("k1"), item("  ")) }
        assertFailsWith<AutoEuroOrderDraftException.InvalidQuantity> { build(item("k1", quantity = 0)) }
        assertFailsWith<AutoEuroOrderDraftException.InvalidPrice> { build(item("k1", price = "-0.01")) }
        // A price of zero passes, so only a price below zero is InvalidPrice.
        assertEquals(0.0, build(item("k1", price = "0")).total)
    }
}
