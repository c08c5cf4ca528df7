/*
 * Wraps a Cart so that its contents survive restarts. The init block loads the items from the
 * CartStore once, and every mutating call forwards to the Cart and then writes the whole item list
 * back as JSON.
 */
package ru.rallerel.core.cart

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.rallerel.core.offers.SupplierOffer

class PersistentCart(
    private val store: CartStore,
    private val json: Json = Json,
) {
    private val cart: Cart

    val items: List<CartItem>
        get() = cart.items

    val totalItemCount: Int
        get() = cart.totalItemCount

    val groups: List<SupplierCartGroup>
        get() = cart.groups

    init {
        // A missing stored value, or one that fails to decode, starts an empty cart rather than
        // throwing.
        val initialItems = store.read()?.let { value -> decodeItems(value) } ?: emptyList()
        cart = Cart(initialItems)
    }

    fun contains(offer: SupplierOffer): Boolean =
        cart.contains(offer)

    fun add(offer: SupplierOffer, addedAtEpochMillis: Long): Boolean {
        val added = cart.add(offer, addedAtEpochMillis)
        // A duplicate add changes nothing, so the store is not rewritten.
        if (added) {
            save()
        }
        return added
    }

    fun remove(id: String) {
        // The other mutators save even when the id was not found, rewriting the same list.
        cart.remove(id)
        save()
    }

    fun setQuantity(id: String, quantity: Int) {
        cart.setQuantity(id, quantity)
        save()
    }

    fun increment(id: String) {
        cart.increment(id)
        save()
    }

    fun decrement(id: String) {
        cart.decrement(id)
        save()
    }

    fun removeSupplier(supplierID: String) {
        cart.removeSupplier(supplierID)
        save()
    }

    private fun save() {
        // Each save overwrites the stored value with the full current list, not a change.
        store.write(json.encodeToString(ListSerializer(CartItem.serializer()), cart.items))
    }

    private fun decodeItems(value: String): List<CartItem> =
        try {
            json.decodeFromString(ListSerializer(CartItem.serializer()), value)
        } catch (_: Exception) {
            emptyList()
        }

    companion object {
        const val STORAGE_KEY = "RalleRel.Cart.v1"
    }
}
