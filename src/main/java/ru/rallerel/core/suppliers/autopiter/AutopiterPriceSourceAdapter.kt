package ru.rallerel.core.suppliers.autopiter

import ru.rallerel.core.orders.autopiter.AutopiterPriceSource

class AutopiterPriceSourceAdapter(
    private val api: AutopiterAPI,
) : AutopiterPriceSource {
    /**
     * Every price row of the catalogue items whose catalogName is the brand, in the API's order;
     * the revalidator then picks the cart's offer by detailUID.
     */
    override suspend fun prices(
        brand: String,
        article: String,
    ): List<AutopiterPriceItem> = api.findCatalog(article)
        .filter { it.catalogName.trim().equals(brand.trim(), ignoreCase = true) }
        .flatMap { api.getPrice(it.articleID) }
}
