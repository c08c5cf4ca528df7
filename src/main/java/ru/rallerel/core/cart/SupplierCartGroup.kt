/*
 * Holds one supplier's items; total and itemCount are recomputed from the items on each read.
 */
package ru.rallerel.core.cart

data class SupplierCartGroup(
    val supplierID: String,
    val supplierName: String,
    val items: List<CartItem>,
) {
    val id: String
        get() = supplierID

    /**
     * Sums each item's totalPrice.
     */
    val total: Double
        get() = items.sumOf { it.totalPrice }

    val itemCount: Int
        get() = items.sumOf { it.quantity }
}
