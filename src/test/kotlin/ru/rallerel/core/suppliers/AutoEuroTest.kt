/*
 * Tests AutoEuroProvider and AutoEuroHTTPAPI against a Ktor MockEngine whose answers each test
 * edits. Every request is logged and answered from the answers map by path and brand, using the
 * current key and client_state. A test sets those fields, calls the provider or API, and then
 * inspects the logged requests. The cases cover the payer-key digest, search, reference lists,
 * errors and cart revalidation.
 */
package ru.rallerel.core.suppliers

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpStatusCode
import java.time.Instant
import kotlinx.coroutines.test.runTest
import ru.rallerel.core.cart.Cart
import ru.rallerel.core.license.SupplierIdentity
import ru.rallerel.core.orders.autoeuro.AutoEuroRevalidationState
import ru.rallerel.core.suppliers.autoeuro.AutoEuroAPIException
import ru.rallerel.core.suppliers.autoeuro.AutoEuroCredentialSource
import ru.rallerel.core.suppliers.autoeuro.AutoEuroHTTPAPI
import ru.rallerel.core.suppliers.autoeuro.AutoEuroProvider
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The MockEngine answers as the AutoEuro JSON API does: a META/DATA envelope per call. */
class AutoEuroTest {
    /**
     * Every request the engine receives, in order; tests filter it by path and read the query
     * parameters and the key header.
     */
    private val requests = mutableListOf<HttpRequestData>()
    /**
     * Returned by the credential source on each call; a blank value is expected to stop the API
     * before any request goes out.
     */
    private var key = "secret"
    /**
     * Put into META.client_state of every answer; a value other than "OK" is expected to raise
     * AutoEuroAPIException.API carrying that value.
     */
    private var clientState = "OK"
    // DATA per path; search_items is keyed by path and brand. A path without an answer fails with 500.
    private val answers = mutableMapOf(
        "get_payers/" to """[{"payer_key":"p2","payer_name":"ООО Ромашка"},{"payer_key":"p1","payer_name":"ИП Иванов"}]""",
        "get_deliveries/" to """[{"delivery_key":"d-msk","delivery_name":"Москва"},{"delivery_key":"d-chel","delivery_name":"Самовывоз, ЧЕЛЯБИНСК","time_shift_msk":2}]""",
        "search_brands/" to """[{"brand":"BOSCH","code":"0986"},{"brand":"MANN","code":"0986"}]""",
        "search_items/BOSCH" to offers(
            """{"offer_key":"k1","brand":"BOSCH","code":"0986","price":"1250,50","amount":5,"delivery_time":"2026-12-20 10:00","warehouse_name":"ЧЛБ","return":1}""",
            """{"offer_key":" ","brand":"BOSCH","code":"0986","price":10}""",
            """{"offer_key":"k0","brand":"BOSCH","code":"0986"}""",
        ),
    )
    private val api = AutoEuroHTTPAPI(HttpClient(MockEngine { request ->
        requests += request
        // Path after "/json/" plus the brand parameter, so a search_items call for brand X looks
        // up "search_items/X" while "get_payers/" gets no suffix.
        val path = request.url.encodedPath.substringAfter("/json/") + request.url.parameters["brand"].orEmpty()
        val data = answers[path] ?: return@MockEngine respondError(HttpStatusCode.InternalServerError)
        respond("""{"META":{"result":"ok","client_state":"$clientState"},"DATA":$data}""")
    }) { install(HttpTimeout) }, object : AutoEuroCredentialSource {
        override suspend fun apiKey() = key
    }, "https://autoeuro.test/api/v2/json/")
    private val provider = AutoEuroProvider(api) { 7L }

    private fun offers(vararg rows: String) = rows.joinToString(",", "[", "]")

    private fun offer(key: String, price: Double, amount: Int, delivery: String) =
        """{"offer_key":"$key","brand":"BOSCH","code":"0986","price":$price,"amount":$amount,"delivery_time":"$delivery"}"""

    /**
     * Payers answer in the order p2, p1 while the expected digest is built from p1, p2, so the
     * digest must ignore order; an empty payer list is no connection.
     */
    @Test
    fun connectionCheckDigestsThePayerKeys() = runTest {
        assertEquals(
            SupplierConnectionResult.connected("API AutoEuro: доступ подтверждён.", SupplierIdentity.autoEuroDigestHex(listOf("p1", "p2"))),
            provider.checkConnection(),
        )
        answers["get_payers/"] = "[]"
        assertFalse(provider.checkConnection().isConnected)
    }

    @Test
    fun searchAsksEachBrandForTheChelyabinskDelivery() = runTest {
        // The second brand has no search_items answer and fails with 500, yet one offer is
        // expected, so a failing brand does not fail the search. Of the first brand's rows, the
        // blank key and the row without a price are dropped.
        val offer = provider.search(" 0986 ").single()

        // The comma decimal "1250,50" becomes "1250.5", and the delivery time, which has no zone,
        // is read as UTC.
        assertEquals(listOf("k1", "1250.5", "ЧЛБ"), listOf(offer.supplierOfferKey, offer.price, offer.warehouse))
        assertEquals(Instant.parse("2026-12-20T10:00:00Z").toEpochMilli(), offer.deliveryDateEpochMillis)
        assertEquals(true, offer.isReturnable)
        assertTrue(requests.all { it.headers["key"] == "secret" })
        val searches = requests.filter { "search_items" in it.url.encodedPath }.map { it.url.parameters }
        assertEquals(listOf("BOSCH", "MANN"), searches.map { it["brand"] }.sortedBy { it })
        assertTrue(searches.all { it["code"] == "0986" && it["delivery_key"] == "d-chel" })
    }

    @Test
    fun referenceListsDecodeNumericAndStringIds() = runTest {
        // One status id arrives as a number and one as a quoted string; both decode to Int.
        answers["get_statuses/"] = """[{"status_id":1,"group":"new","name":"Новый","description":""},{"status_id":"2","group":"work","name":"В работе","description":""}]"""
        assertEquals(listOf(1, 2), api.orderStatuses().map { it.id })
        assertEquals(listOf("p2", "p1"), api.payers().map { it.id })
        // The payers keep server order, and time_shift_msk 2 is kept as the string "2".
        assertEquals("d-chel" to "2", api.chelyabinskDelivery().let { it.id to it.timeShiftMskValue })
    }

    @Test
    fun apiFailuresThrow() = runTest {
        // Without a Chelyabinsk delivery the search stops with ChelyabinskNotFound; get_statuses
        // has no answer in this test, so the next call meets a 500.
        answers["get_deliveries/"] = """[{"delivery_key":"d-msk","delivery_name":"Москва"}]"""
        assertFailsWith<AutoEuroAPIException.ChelyabinskNotFound> { provider.search("0986") }
        assertFailsWith<AutoEuroAPIException.HttpStatus> { api.orderStatuses() }
        clientState = "WRONG_KEY"
        assertEquals(AutoEuroAPIException.API("WRONG_KEY"), assertFailsWith<AutoEuroAPIException.API> { api.payers() })

        // Clears the log so the last check proves that a blank key throws MissingAPIKey before any
        // request is sent.
        requests.clear()
        key = " "
        assertFailsWith<AutoEuroAPIException.MissingAPIKey> { provider.checkConnection() }
        assertTrue(requests.isEmpty())
    }

    @Test
    fun cartRevalidationComparesEachItemWithTheCurrentOffer() = runTest {
        // Three offers go into the cart, and the second item is set to 3 pieces. The second answer
        // keeps k1 and moves k2 to 210.0, with 2 in stock and 4 days. It also drops k3, giving
        // Current, Changed with three changes, and Unavailable.
        answers["search_items/BOSCH"] = offers(offer("k1", 100.0, 5, "2 дн."), offer("k2", 200.0, 5, "2 дн."), offer("k3", 300.0, 5, "2 дн."))
        val cart = Cart()
        provider.search("0986").forEach { cart.add(it, 0L) }
        cart.setQuantity(cart.items[1].id, 3)

        answers["search_items/BOSCH"] = offers(offer("k1", 100.0, 5, "2 дн."), offer("k2", 210.0, 2, "4 дн."))
        val revalidated = provider.revalidateCart(cart.items)
        assertTrue(requests.filter { "search_items" in it.url.encodedPath }.all { it.url.parameters["code"] == "0986" })

        assertEquals(
            listOf(AutoEuroRevalidationState.Current, AutoEuroRevalidationState.Changed, AutoEuroRevalidationState.Unavailable),
            revalidated.map { it.state },
        )
        assertEquals(3, revalidated[1].changes.size)
        assertTrue(revalidated[1].changes[1].startsWith("Доступно 2 шт."))
        assertEquals(210.0, revalidated[1].currentPrice)
    }

    @Test
    fun descriptorNamesItsCapabilitiesAndCredential() {
        val descriptor = provider.descriptor
        assertTrue(listOf(SupplierCapabilities.Search, SupplierCapabilities.Ordering, SupplierCapabilities.OrderStatus).all { it in descriptor.capabilities })
        assertEquals(listOf("api-key" to "autoeuro-api-key"), descriptor.credentialFields.map { it.id to it.credentialKey })
    }
}
