/*
 * Fetches reference data and part offers from the AutoEuro JSON API over Ktor. Each public call
 * goes through the generic request helper, except the Chelyabinsk lookup, which uses deliveries.
 * The helper reads the API key on every call, sends a GET with the key header, checks HTTP status
 * and the envelope's client state, and returns the data list.
 */
package ru.rallerel.core.suppliers.autoeuro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString

class AutoEuroHTTPAPI(
    private val httpClient: HttpClient,
    private val credentialSource: AutoEuroCredentialSource,
    private val baseURL: String = "https://api.autoeuro.ru/api/v2/json/",
) : AutoEuroAPI {
    override suspend fun deliveries(): List<AutoEuroDelivery> = request("get_deliveries/")

    /**
     * Returns the first delivery whose name contains the city name, ignoring case. If the list is
     * empty or nothing matches, it throws ChelyabinskNotFound.
     */
    suspend fun chelyabinskDelivery(): AutoEuroDelivery =
        deliveries().firstOrNull { it.delivery_name.contains("Челябинск", ignoreCase = true) }
            ?: throw AutoEuroAPIException.ChelyabinskNotFound

    override suspend fun payers(): List<AutoEuroPayer> = request("get_payers/")

    override suspend fun orderStatuses(): List<AutoEuroOrderStatus> = request("get_statuses/")

    override suspend fun brands(article: String): List<AutoEuroBrand> =
        request("search_brands/", mapOf("code" to article))

    override suspend fun offers(brand: String, code: String, deliveryKey: String): List<AutoEuroOffer> =
        request(
            "search_items/",
            mapOf(
                "brand" to brand,
                "code" to code,
                "delivery_key" to deliveryKey,
                "with_crosses" to "1",
                "with_offers" to "1",
            ),
        )

    /**
     * The function is inline with a reified type so that T is known when the generic envelope is
     * decoded.
     */
    private suspend inline fun <reified T> request(
        path: String,
        query: Map<String, String> = emptyMap(),
    ): List<T> {
        // A null, empty or whitespace-only key throws MissingAPIKey before any network call.
        val key = credentialSource.apiKey()?.trim()?.takeIf { it.isNotEmpty() } ?: throw AutoEuroAPIException.MissingAPIKey
        val response = httpClient.prepareGet("$baseURL$path") {
            header("key", key)
            header(HttpHeaders.Accept, "application/json")
            query.forEach { (name, value) -> parameter(name, value) }
        }.execute()
        if (!response.status.isSuccess()) throw AutoEuroAPIException.HttpStatus(response.status.value)
        val envelope = autoEuroJson.decodeFromString<AutoEuroEnvelope<List<T>>>(response.body())
        // A missing meta block or client state passes; any other state throws with that text.
        envelope.meta?.client_state?.takeIf { it != "OK" }?.let { throw AutoEuroAPIException.API(it) }
        // Missing data yields an empty list, not null.
        return envelope.data ?: emptyList()
    }
}
