/*
 * Tests AutopiterHTTPAPI and AutopiterOrderRevalidator against a MockEngine that plays the
 * Autopiter SOAP service. The engine reads the operation from SOAPAction and logs it. It treats a
 * request as logged in only when its Cookie header equals AuthCoocies with the current session
 * value. Authorization with user 42 and the current password starts a new session and sends it
 * back in Set-Cookie unless sendCookie is false. Catalogue and price answers come from the catalog
 * and prices fields, and an unknown article gets a 500 fault.
 */
package ru.rallerel.core.suppliers

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import java.time.Instant
import kotlinx.coroutines.test.runTest
import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.orders.autopiter.AutopiterOrderRevalidator
import ru.rallerel.core.orders.autopiter.AutopiterRevalidationState
import ru.rallerel.core.suppliers.autopiter.AutopiterConfiguration
import ru.rallerel.core.suppliers.autopiter.AutopiterCredentialSource
import ru.rallerel.core.suppliers.autopiter.AutopiterCredentials
import ru.rallerel.core.suppliers.autopiter.AutopiterException
import ru.rallerel.core.suppliers.autopiter.AutopiterHTTPAPI
import ru.rallerel.core.suppliers.autopiter.AutopiterPriceSourceAdapter
import ru.rallerel.core.suppliers.autopiter.InMemoryAutopiterSessionStore
import ru.rallerel.core.testOffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The MockEngine answers as the Autopiter SOAP service does: Authorization sets an AuthCoocies
 * session, and the catalogue and prices answer a live session only.
 */
class AutopiterTest {
    private var password = "secret"
    private var sendCookie = true
    /**
     * Null until a login succeeds, then "s" plus the number of operations logged so far, so each
     * login gives a new value.
     */
    private var session: String? = null
    private val operations = mutableListOf<String>()
    /**
     * Article 13 repeats the first brand in lower case with padding, to test brand matching in
     * revalidation.
     */
    private val catalog = listOf(11L to "BOSCH", 12L to "MANN", 13L to " bosch ")
    /**
     * Article 11 also holds a row with no DetailUid and one whose SalePrice is not a number;
     * getPrice(11) is expected to keep only d1.
     */
    private val prices = mutableMapOf(
        11L to listOf(
            price("d1", "100.00", "<DeliveryDate>2026-12-20T00:00:00</DeliveryDate>"),
            price("", "10"),
            price("d9", "по запросу"),
        ),
        12L to listOf(price("d3", "100")),
        13L to listOf(price("d2", "120")),
    )
    private val store = InMemoryAutopiterSessionStore()
    private val api = AutopiterHTTPAPI(HttpClient(MockEngine { request ->
        val operation = request.headers["SOAPAction"]!!.substringAfterLast('/')
        val body = (request.body as OutgoingContent.ByteArrayContent).bytes().decodeToString()
        // Takes the first value of a tag in the body and gives null when the tag is missing.
        fun field(name: String) = Regex("<$name>(.*?)</$name>").find(body)?.groupValues?.get(1)
        operations += operation
        val live = session != null && request.headers[HttpHeaders.Cookie] == "AuthCoocies=$session"
        // The credential source gives " 42 ", so the Authorization match needs the API to trim the
        // user id.
        val result = when (operation) {
            "IsAuthorization" -> "$live"
            "Authorization" -> (field("UserID") == "42" && field("Password") == "secret").also { if (it) session = "s${operations.size}" }.toString()
            "FindCatalog" -> catalog.joinToString("") { (id, name) ->
                "<SearchCatalogModel><ArticleId>$id</ArticleId><CatalogName>$name</CatalogName><Number>${field("Number")}</Number></SearchCatalogModel>"
            }
            else -> prices[field("ArticleId")!!.toLong()]?.joinToString("")
                ?: return@MockEngine respond("<soap:Fault>\n  unknown article\n</soap:Fault>", HttpStatusCode.InternalServerError)
        }
        // Without Set-Cookie, a successful login leaves the API with no cookie to store.
        val cookie = if (operation == "Authorization" && sendCookie) headersOf(HttpHeaders.SetCookie, "AuthCoocies=$session; path=/") else headersOf()
        respond(
            """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>""" +
                """<${operation}Response xmlns="http://www.autopiter.ru/"><${operation}Result>$result</${operation}Result></${operation}Response></soap:Body></soap:Envelope>""",
            headers = cookie,
        )
    }) { install(HttpTimeout) }, object : AutopiterCredentialSource {
        override suspend fun credentials() = AutopiterCredentials(" 42 ", password)
    }, store, "https://autopiter.test/v2/price")

    private fun price(uid: String, price: String, extra: String = "") =
        "<PriceSearchModel><DetailUid>$uid</DetailUid><SalePrice>$price</SalePrice><NumberOfAvailable>5</NumberOfAvailable>" +
            "<NumberOfDaysSupply>3</NumberOfDaysSupply><CatalogName>BOSCH</CatalogName><Number>0986</Number><Name>Фильтр</Name>$extra</PriceSearchModel>"

    @Test
    fun ensureAuthorizedLogsInOnceAndKeepsTheCookie() = runTest {
        // The first check fails, Authorization logs in, and a second check confirms the cookie,
        // which is then stored. The next call finds it live and only checks.
        api.ensureAuthorized()
        assertEquals(listOf("IsAuthorization", "Authorization", "IsAuthorization"), operations)
        assertEquals(session, store.authorizationCookie())

        operations.clear()
        api.ensureAuthorized()
        assertEquals(listOf("IsAuthorization"), operations)
        // isAuthorized reports false afterwards, although the mock session still exists.
        api.clearAuthorization()
        assertFalse(api.isAuthorized())
    }

    @Test
    fun loginFailuresThrow() = runTest {
        password = "wrong"
        // A wrong password gets "false", and a login without Set-Cookie fails; each failure has
        // its own exception type.
        assertFailsWith<AutopiterException.AuthorizationRejected> { api.ensureAuthorized() }
        password = "secret"
        sendCookie = false
        assertFailsWith<AutopiterException.MissingAuthorizationCookie> { api.ensureAuthorized() }
    }

    @Test
    fun catalogueAndPricesAreParsedFromTheSoapAnswer() = runTest {
        // A blank number returns an empty list without any SOAP call.
        assertTrue(api.findCatalog("  ").isEmpty())
        assertTrue(operations.isEmpty())

        // The number is trimmed, and all three articles are kept, including the padded lower-case
        // one.
        assertEquals(listOf(11L, 12L, 13L), api.findCatalog(" 0986 ").map { it.articleID })
        val offer = api.getPrice(11).single()
        assertEquals(listOf("d1", "100.00", "BOSCH"), listOf(offer.detailUID, offer.salePrice, offer.catalogName))
        // The delivery date has no offset and is read as UTC.
        assertEquals(Triple(5, 3, Instant.parse("2026-12-20T00:00:00Z").toEpochMilli()), Triple(offer.availableQuantity, offer.daysSupply, offer.deliveryDateEpochMillis))

        val failure = assertFailsWith<AutopiterException.InvalidSOAPResponse> { api.getPrice(99) }
        // The fault body's newline and indent runs are collapsed to single spaces after the HTTP
        // status.
        assertEquals("HTTP 500: <soap:Fault> unknown article </soap:Fault>", failure.operation)
    }

    @Test
    fun cartRevalidationFindsTheOfferUnderTheBrandByDetailUid() = runTest {
        // d2 exists only under the padded lower-case article and d3 only under the other brand. So
        // Changed for d2 and Unavailable for d3 mean the revalidator looks only in articles whose
        // catalogue name matches the brand, ignoring case and padding.
        val items = listOf("d1", "d2", "d3").map {
            CartItem.supplierOffer(testOffer(it, supplierID = "autopiter", supplierName = "Autopiter", available = 5, delivery = "3 дн."), 0L)
        }
        val revalidated = AutopiterOrderRevalidator(AutopiterPriceSourceAdapter(api)).revalidate(items)

        assertEquals(
            listOf(AutopiterRevalidationState.Current, AutopiterRevalidationState.Changed, AutopiterRevalidationState.Unavailable),
            revalidated.map { it.state },
        )
        // The change shows old and new price with two decimals and RUB.
        assertEquals(listOf("Цена: 100.00 RUB → 120.00 RUB"), revalidated[1].changes)
    }

    @Test
    fun descriptorNamesItsCapabilitiesAndCredentials() {
        val descriptor = AutopiterConfiguration.descriptor
        assertTrue(listOf(SupplierCapabilities.Search, SupplierCapabilities.Ordering, SupplierCapabilities.OrderStatus).all { it in descriptor.capabilities })
        assertEquals(
            listOf("user-id" to "autopiter-user-id", "password" to "autopiter-password"),
            descriptor.credentialFields.map { it.id to it.credentialKey },
        )
    }
}
