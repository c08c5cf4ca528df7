/*
 * Declares suspending TradeSoft calls for producer lookup, price search and pre-order search, each
 * scoped to a provider ID.
 */
package ru.rallerel.core.suppliers.tradesoft

interface TradeSoftAPI {
    suspend fun producers(article: String, providerID: String): List<TradeSoftProducer>
    suspend fun prices(article: String, producer: String, providerID: String): List<TradeSoftPriceItem>
    suspend fun preOrderSearch(
        article: String,
        producer: String,
        itemHash: String,
        providerID: String,
    ): List<TradeSoftPriceItem>
}
