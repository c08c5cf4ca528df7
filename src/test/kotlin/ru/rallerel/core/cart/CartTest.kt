/*
 * Tests Cart and PersistentCart: duplicate adds, quantity bounds, supplier grouping with totals,
 * and persistence through a CartStore. MemoryStore keeps the last written string in a field, so a
 * second PersistentCart built on the same store reads back what the first one wrote.
 */
package ru.rallerel.core.cart

import ru.rallerel.core.testOffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CartTest {
    private class MemoryStore(var value: String? = null) : CartStore {
        override fun read() = value
        override fun write(value: String) { this.value = value }
    }

    @Test
    fun sameOfferIsAddedOnce() {
        val cart = Cart()
        assertTrue(cart.add(testOffer("a"), 1L))
        // The second add of key "a" returns false, and the unit price stays 100.0 rather than 5.0.
        assertFalse(cart.add(testOffer("a", price = "5.0"), 2L))
        assertEquals(listOf(100.0), cart.items.map { it.unitPrice })
        assertTrue(cart.contains(testOffer("a")))
    }

    @Test
    fun quantityStaysBetweenOneAndStock() {
        val cart = Cart()
        val id = testOffer("a", available = 3).also { cart.add(it, 0L) }.id
        // The stock is 3. setQuantity(5) followed by increment leaves 3; setQuantity(0) followed
        // by decrement leaves 1; one more increment gives 2.
        cart.setQuantity(id, 5)
        cart.increment(id)
        assertEquals(3, cart.items.single().quantity)
        cart.setQuantity(id, 0)
        cart.decrement(id)
        assertEquals(1, cart.items.single().quantity)
        cart.increment(id)
        assertEquals(2, cart.totalItemCount)
        cart.remove(id)
        assertTrue(cart.items.isEmpty())
    }

    @Test
    fun groupsAreSortedBySupplierNameIgnoringCaseWithTotals() {
        val cart = Cart()
        cart.add(testOffer("b", supplierID = "s2", supplierName = "Bravo", price = "10.0"), 0L)
        cart.add(testOffer("a", supplierID = "s1", supplierName = "alpha", price = "2.5"), 0L)
        val a2 = testOffer("a2", supplierID = "s1", supplierName = "alpha", price = "4.0").also { cart.add(it, 0L) }
        cart.setQuantity(a2.id, 2)

        // alpha totals 2.5 + 4.0 × 2 = 10.5 and holds 1 + 2 = 3 pieces. It sorts before "Bravo"
        // only because case is ignored, since "B" precedes "a" in a case-sensitive order.
        assertEquals(listOf("alpha" to 10.5, "Bravo" to 10.0), cart.groups.map { it.supplierName to it.total })
        assertEquals(3, cart.groups.first().itemCount)
        // removeSupplier takes the supplier id, and group ids are supplier ids, not names.
        cart.removeSupplier("s1")
        assertEquals(listOf("s2"), cart.groups.map { it.id })
    }

    @Test
    fun persistentCartReadsBackWhatItWrote() {
        val store = MemoryStore()
        val cart = PersistentCart(store)
        val id = testOffer("a").also { cart.add(it, 7L) }.id
        cart.setQuantity(id, 4)

        val reloaded = PersistentCart(store)
        assertEquals(cart.items, reloaded.items)
        assertEquals(4, reloaded.items.single().quantity)
        // The removal on the reloaded cart is written back to the store, so a third cart reads
        // nothing.
        reloaded.removeSupplier("autoeuro")
        assertTrue(PersistentCart(store).items.isEmpty())
    }

    @Test
    fun unreadableDataStartsAnEmptyCart() {
        val store = MemoryStore("{not a cart")
        val cart = PersistentCart(store)
        assertTrue(cart.items.isEmpty())
        // The first change overwrites the unreadable text, so a new cart on the same store finds
        // one item.
        cart.add(testOffer("a"), 0L)
        assertEquals(1, PersistentCart(store).items.size)
    }
}
