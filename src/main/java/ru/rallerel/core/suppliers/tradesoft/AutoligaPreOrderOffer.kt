/*
 * Pairs a supplier offer with an optional item ID for pre-ordering.
 */
package ru.rallerel.core.suppliers.tradesoft

import ru.rallerel.core.offers.SupplierOffer

data class AutoligaPreOrderOffer(
    val offer: SupplierOffer,
    val itemID: String?,
)
