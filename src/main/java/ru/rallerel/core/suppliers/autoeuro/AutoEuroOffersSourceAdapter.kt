/*
 * Serves the orders side's AutoEuroOffersSource by calling AutoEuroAPI and turning each returned
 * row into an AutoEuroCurrentOffer.
 */
package ru.rallerel.core.suppliers.autoeuro

import ru.rallerel.core.orders.autoeuro.AutoEuroCurrentOffer
import ru.rallerel.core.orders.autoeuro.AutoEuroOffersSource

class AutoEuroOffersSourceAdapter(
    private val api: AutoEuroAPI,
) : AutoEuroOffersSource {
    override suspend fun offers(
        brand: String,
        code: String,
        deliveryKey: String,
    ): List<AutoEuroCurrentOffer> = api.offers(brand, code = code, deliveryKey = deliveryKey).map { row ->
        AutoEuroCurrentOffer(
            offerKey = row.offer_key,
            price = row.priceValue,
            amount = row.amountValue,
            deliveryTime = row.deliveryTimeValue,
            warehouse = row.warehouse_name,
        )
    }
}
