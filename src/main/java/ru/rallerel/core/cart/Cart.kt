/*
 * Keeps the cart as a mutable list of CartItem entries; readers get copies or views recomputed on
 * each read, and mutators find items by id and do nothing for an unknown id.
 */
package ru.rallerel.core.cart

import ru.rallerel.core.offers.SupplierOffer

class Cart(initialItems: List<CartItem> = emptyList()) {
    private val mutableItems: MutableList<CartItem> = initialItems.toMutableList()

    val items: List<CartItem>
        get() = mutableItems.toList()

    val totalItemCount: Int
        get() = mutableItems.sumOf { it.quantity }

    /**
     * Items are bucketed by supplierID, and each bucket is sorted by brand then article. Buckets
     * are ordered by supplier name, ignoring case, and the name is taken from the bucket's first
     * item in cart order.
     */
    val groups: List<SupplierCartGroup>
        get() = mutableItems
            .groupBy { it.supplierID }
            .mapNotNull { (supplierID, values) ->
                val first = values.firstOrNull() ?: return@mapNotNull null
                SupplierCartGroup(
                    supplierID = supplierID,
                    supplierName = first.supplierName,
                    items = values.sortedWith(compareBy({ it.brand }, { it.article })),
                )
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.supplierName })

    fun contains(offer: SupplierOffer): Boolean =
        mutableItems.any { it.id == offer.id }

    /**
     * Returns false and leaves the cart unchanged when that id is already present, so the existing
     * quantity stays.
     */
    fun add(offer: SupplierOffer, addedAtEpochMillis: Long): Boolean {
        val item = CartItem.supplierOffer(offer, addedAtEpochMillis)
        if (mutableItems.any { it.id == item.id }) {
            return false
        }
        mutableItems.add(item)
        return true
    }

    fun remove(id: String) {
        mutableItems.removeAll { it.id == id }
    }

    fun setQuantity(id: String, quantity: Int) {
        val item = mutableItems.firstOrNull { it.id == id } ?: return
        // The cap is availableQuantity, raised to 1 when it is zero or less, and unlimited when it
        // is null. For example, available 3 with a request of 5 gives 3, and a request of 0 gives
        // 1.
        val maxQuantity = maxOf(1, item.availableQuantity ?: Int.MAX_VALUE)
        item.quantity = quantity.coerceAtLeast(1).coerceAtMost(maxQuantity)
    }

    fun increment(id: String) {
        val item = mutableItems.firstOrNull { it.id == id } ?: return
        setQuantity(id, item.quantity + 1)
    }

    fun decrement(id: String) {
        val item = mutableItems.firstOrNull { it.id == id } ?: return
        // Quantity never drops below 1 here; only remove takes an item out.
        if (item.quantity <= 1) {
            return
        }
        setQuantity(id, item.quantity - 1)
    }

    fun removeSupplier(supplierID: String) {
        mutableItems.removeAll { it.supplierID == supplierID }
    }
}
