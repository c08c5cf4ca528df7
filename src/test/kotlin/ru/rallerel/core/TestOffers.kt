/*
 * Builds SupplierOffer values for tests. Only the key, supplier, price, stock and delivery vary,
 * and every other field stays fixed.
 */
package ru.rallerel.core

import ru.rallerel.core.offers.SupplierOffer

fun testOffer(
    key: String,
    supplierID: String = "autoeuro",
    supplierName: String = "AutoEuro",
    price: String = "100.0",
    available: Int? = 10,
    delivery: String? = null,
    deliveryDate: Long? = null,
) = SupplierOffer(
    supplierID, supplierName, key, null, "BOSCH", "0986", "Фильтр", price, "RUB",
    available, null, null, "MSK", delivery, deliveryDate, null, null, 0L,
)
