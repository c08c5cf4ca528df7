/*
 * Defines a supplier that exposes its descriptor and suspends while searching offers for an
 * article string.
 */
package ru.rallerel.core.suppliers

import ru.rallerel.core.offers.SupplierOffer

interface SupplierSearchProviding {
    val descriptor: SupplierDescriptor

    suspend fun search(article: String): List<SupplierOffer>
}
