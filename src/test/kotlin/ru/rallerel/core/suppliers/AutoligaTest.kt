/*
 * Tests AutoligaProvider over TradeSoftHTTPAPI with a MockEngine that plays the TradeSoft JSON
 * service. Each request body is parsed, logged in actions and checked against all four credentials
 * before its action is answered. GetProducerList lists the producers. Any other action returns the
 * rows of its producer, narrowed to one itemHash when the request names one. Tests edit producers,
 * prices, root and credentials between calls, and read actions to see what was sent.
 */
package ru.rallerel.core.suppliers

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.rallerel.core.cart.Cart
import ru.rallerel.core.suppliers.tradesoft.AutoligaProvider
import ru.rallerel.core.suppliers.tradesoft.AutoligaRevalidationState
import ru.rallerel.core.suppliers.tradesoft.TradeSoftCredentialSource
import ru.rallerel.core.suppliers.tradesoft.TradeSoftCredentials
import ru.rallerel.core.suppliers.tradesoft.TradeSoftException
import ru.rallerel.core.suppliers.tradesoft.TradeSoftHTTPAPI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The MockEngine answers as the TradeSoft JSON service does: a container whose items carry data. */
class AutoligaTest {
    private val account = TradeSoftCredentials("ts-user", "ts-pass", "al-login", "al-pass")
    private var credentials = account
    /**
     * Parsed request bodies in order; in a search the first is the producer list request and the
     * rest are the per-producer price requests.
     */
    private val actions = mutableListOf<JsonObject>()
    /**
     * The first two names differ only in case and padding, and the search is expected to ask that
     * producer once. The third producer has no price rows, so its request fails with 500 while the
     * search still succeeds.
     */
    private val producers = mutableListOf("BOSCH", " bosch", "MANN")
    // Price rows per producer; a producer without rows fails with 500.
    private val prices = mutableMapOf(
        "BOSCH" to mutableListOf(
            row("h1", 100.0, """"rest":"5","deliverydays_min":3,"deliverydays_max":5,"direction":"MSK""""),
            row("h0", 0.0, """"rest":"5""""),
            row("h2", 200.0, """"rest":"5","deliverydays_min":2"""),
            row("h3", 300.0, """"rest":"5","deliverydays":"4/6""""),
        ),
    )
    /**
     * When not empty, sent verbatim instead of the built container, to test the error field and an
     * answer that is not JSON.
     */
    private var root = ""

    private val provider = AutoligaProvider(TradeSoftHTTPAPI(HttpClient(MockEngine { request ->
        val body = Json.parseToJsonElement((request.body as TextContent).text).jsonObject
        actions += body
        val item = body["container"]!!.jsonArray.single().jsonObject
        fun text(obj: JsonObject, key: String) = obj[key]?.jsonPrimitive?.content
        // A mismatch in the service user or password, or in the provider login or password inside
        // the container item, gets the error body with respond's default status 200.
        if (listOf(text(body, "user"), text(body, "password"), text(item, "login"), text(item, "password")) != account.run { listOf(user, password, providerLogin, providerPassword) }) {
            return@MockEngine respond("""{"error":"Неверный логин"}""")
        }
        // A named hash is matched as the quoted string inside the row text, so "h1" finds only the
        // row with "itemHash":"h1" and not "i-h1".
        val data = when (text(body, "action")) {
            "GetProducerList" -> producers.map { """{"producer":"$it","code":"0986"}""" }
            else -> (prices[text(item, "producer")?.uppercase()] ?: return@MockEngine respondError(HttpStatusCode.InternalServerError))
                .filter { text(item, "itemHash")?.let { hash -> "\"$hash\"" in it } ?: true }
        }
        respond(root.ifEmpty { """{"container":[{"data":${data.joinToString(",", "[", "]")}}]}""" })
    }) { install(HttpTimeout) }, object : TradeSoftCredentialSource {
        override suspend fun credentials() = credentials
    }, "https://tradesoft.test/3/")) { 7L }

    private fun row(hash: String, price: Double, extra: String) =
        """{"code":"0986","producer":"BOSCH","price":$price,"caption":"Фильтр","itemHash":"$hash","itemId":"i-$hash",$extra}"""

    @Test
    fun connectionCheckReportsTheServiceError() = runTest {
        assertTrue(provider.checkConnection().isConnected)
        credentials = account.copy(providerPassword = "wrong")
        assertEquals(SupplierConnectionResult.failed("Неверный логин"), provider.checkConnection())
    }

    @Test
    fun searchAsksEachProducerOnceAndDescribesDelivery() = runTest {
        // Row h0 at price 0 is dropped. Delivery days come from deliverydays_max when present (5),
        // else from deliverydays_min (2), else from the first number of "4/6" (4).
        val offers = provider.search(" 0986 ")

        assertEquals(listOf("h1", "h2", "h3"), offers.map { it.supplierOfferKey })
        assertEquals(listOf("5 дн.", "2 дн.", "4 дн."), offers.map { it.deliveryDescription })
        assertEquals(listOf("BOSCH", "MANN"), actions.drop(1).map { it["container"]!!.jsonArray[0].jsonObject["producer"]!!.jsonPrimitive.content }.sorted())
        // The producer list request carries the provider id, checked here as a fixed string.
        assertEquals("avtoliga74_rf", actions[0]["container"]!!.jsonArray[0].jsonObject["provider"]!!.jsonPrimitive.content)
    }

    @Test
    fun preOrderCheckKeepsOnlyTheMatchingOffer() = runTest {
        // The lower-case brand, the padded hash " h1 " and currency "rub" still match, and the
        // result keeps the row's itemId. An offer key for h2 does not fit hash h1, so the call
        // gives null. A blank hash gives null with no request sent.
        val checked = provider.preOrderCheck("0986", "bosch", " h1 ", "autoliga|h1", "rub")!!
        assertEquals("i-h1" to "h1", checked.itemID to checked.offer.supplierOfferKey)
        assertNull(provider.preOrderCheck("0986", "BOSCH", "h1", "autoliga|h2", "RUB"))
        actions.clear()
        assertNull(provider.preOrderCheck("0986", "BOSCH", " ", "autoliga|h1", "RUB"))
        assertTrue(actions.isEmpty())
    }

    @Test
    fun cartRevalidationComparesEachItemWithThePreOrderOffer() = runTest {
        val cart = Cart()
        provider.search("0986").forEach { cart.add(it, 0L) }
        // h1 keeps its price, stock, days and direction, so it is Current. h2 changes price, stock
        // and days, and gains a direction. h3 is gone.
        prices["BOSCH"] = mutableListOf(
            row("h1", 100.0, """"rest":"5","deliverydays_max":5,"direction":"MSK""""),
            row("h2", 250.0, """"rest":"4","deliverydays_max":6,"direction":"EKB""""),
        )
        val revalidated = provider.revalidateCart(cart.items)

        assertEquals(
            listOf(AutoligaRevalidationState.Current, AutoligaRevalidationState.Changed, AutoligaRevalidationState.Unavailable),
            revalidated.map { it.state },
        )
        // Changes are checked by label, in the fixed order price, stock, delivery time, warehouse.
        assertEquals(listOf("Цена", "Остаток", "Срок доставки", "Склад"), revalidated[1].changes.map { it.substringBefore(':') })
        assertEquals("i-h2", revalidated[1].itemID)
    }

    @Test
    fun tradeSoftErrorsThrow() = runTest {
        // Error 0 with an empty container gives an empty list. A non-zero error throws with its
        // code in the message, and a body that is not JSON also throws TradeSoftException.API.
        root = """{"error":0,"container":[{"data":[]}]}"""
        assertTrue(provider.api.producers("0986", "p").isEmpty())
        root = """{"error":5}"""
        assertEquals("TradeSoft API error: 5", assertFailsWith<TradeSoftException.API> { provider.api.producers("0986", "p") }.message)
        root = "<html>"
        assertFailsWith<TradeSoftException.API> { provider.api.producers("0986", "p") }

        actions.clear()
        // A blank service user throws MissingCredentials before any request.
        credentials = account.copy(user = " ")
        assertFailsWith<TradeSoftException.MissingCredentials> { provider.api.prices("0986", "BOSCH", "p") }
        assertTrue(actions.isEmpty())
    }

    @Test
    fun descriptorNamesItsCapabilitiesAndCredentials() {
        val descriptor = provider.descriptor
        assertTrue(listOf(SupplierCapabilities.Search, SupplierCapabilities.Crosses, SupplierCapabilities.Delivery).all { it in descriptor.capabilities })
        assertFalse(SupplierCapabilities.Ordering in descriptor.capabilities)
        assertEquals(
            listOf("tradesoft-user", "tradesoft-password", "autoliga-login", "autoliga-password"),
            descriptor.credentialFields.map { it.credentialKey },
        )
    }
}
