// The library's example: runs its jobs for one article against the stand-ins in stubs/, doing the
// host app's part (HTTP client, device key, cart file, credentials) and printing each result.
//     mvn -q exec:java@example -Dexec.args=ARTICLE
package example

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.rallerel.core.cart.CartStore
import ru.rallerel.core.cart.PersistentCart
import ru.rallerel.core.feedback.FeedbackCategory
import ru.rallerel.core.feedback.FeedbackDraft
import ru.rallerel.core.feedback.HttpFeedbackTransport
import ru.rallerel.core.license.AccessDecisionVerifier
import ru.rallerel.core.license.DeviceIdentity
import ru.rallerel.core.license.DeviceIdentityProvider
import ru.rallerel.core.license.DevicePlatform
import ru.rallerel.core.license.DeviceRegistration
import ru.rallerel.core.license.HttpLicenseApi
import ru.rallerel.core.license.LicenseAccessCheck
import ru.rallerel.core.license.LicenseSearchGate
import ru.rallerel.core.license.RequestIdProvider
import ru.rallerel.core.orders.autoeuro.AutoEuroDeliveryReference
import ru.rallerel.core.orders.autoeuro.AutoEuroOrderDraftBuilder
import ru.rallerel.core.orders.autoeuro.AutoEuroPayerReference
import ru.rallerel.core.orders.autoeuro.AutoEuroRevalidatedPrice
import ru.rallerel.core.suppliers.autoeuro.AutoEuroCredentialSource
import ru.rallerel.core.suppliers.autoeuro.AutoEuroHTTPAPI
import ru.rallerel.core.suppliers.autoeuro.AutoEuroProvider
import ru.rallerel.core.suppliers.autopiter.AutopiterCredentialSource
import ru.rallerel.core.suppliers.autopiter.AutopiterCredentials
import ru.rallerel.core.suppliers.autopiter.AutopiterHTTPAPI
import ru.rallerel.core.suppliers.autopiter.InMemoryAutopiterSessionStore
import ru.rallerel.core.suppliers.tradesoft.AutoligaProvider
import ru.rallerel.core.suppliers.tradesoft.TradeSoftCredentialSource
import ru.rallerel.core.suppliers.tradesoft.TradeSoftCredentials
import ru.rallerel.core.suppliers.tradesoft.TradeSoftHTTPAPI

fun main(args: Array<String>) = runBlocking {
    // Only the first argument is used. Without one, error() throws IllegalStateException with the
    // usage text before any file is read or request is made.
    val article = args.firstOrNull() ?: error("Usage: mvn -q exec:java@example -Dexec.args=ARTICLE")
    val url = System.getProperty("stubs.url", "http://127.0.0.1:8090").trimEnd('/')
    // The catalogue is read once, at start. A missing file or a missing "accounts" key fails here,
    // through readText or the !! check. A missing supplier or field fails only when credential()
    // is called for it.
    val accounts = Json.parseToJsonElement(File(System.getProperty("stubs.catalog", "stubs/catalog.json")).readText())
        .jsonObject["accounts"]!!.jsonObject
    // A setting such as -Dautoeuro.key=... wins over the catalogue's account.
    fun credential(supplier: String, field: String): String =
        System.getProperty("$supplier.$field") ?: accounts[supplier]!!.jsonObject[field]!!.jsonPrimitive.content
    // This is a function reference rather than a value, so the providers and cart.add read the
    // clock at each call, not once at start.
    val now = System::currentTimeMillis
    // Every API below shares this one client, and it is closed only after the last section.
    val client = HttpClient(CIO) { install(HttpTimeout) }

    println("== Licence")
    val licenseApi = HttpLicenseApi(client, url)
    val device = InMemoryDevice()
    // Each call gives a fresh random UUID, so no two licence requests share an id.
    val requestIds = object : RequestIdProvider {
        override fun newRequestId() = UUID.randomUUID().toString()
    }
    // No server key is configured here, so no access decision can be verified.
    val verifier = object : AccessDecisionVerifier {
        override fun verify(payload: ByteArray, signatureBase64: String) = false
    }
    // Registration and the access check hold the same licenseApi and the same InMemoryDevice
    // instance, so the id that registration binds is stored in the object the check is given.
    val gate = LicenseSearchGate(DeviceRegistration(licenseApi, device), LicenseAccessCheck(licenseApi, device, requestIds, verifier))
    // The result is printed as returned, and the run goes on to the suppliers whatever it says.
    println(gate.checkAccess())

    println("== Suppliers")
    // The key is read through credential() each time the API asks for it, not when the object is
    // built, so a missing catalogue field fails at that call.
    val autoEuroApi = AutoEuroHTTPAPI(client, object : AutoEuroCredentialSource {
        override suspend fun apiKey() = credential("autoeuro", "key")
    }, "$url/autoeuro/")
    val autoEuro = AutoEuroProvider(autoEuroApi, now)
    // The four values go in a fixed order: the tradesoft user and password, then the autoliga
    // login and password.
    val autoliga = AutoligaProvider(TradeSoftHTTPAPI(client, object : TradeSoftCredentialSource {
        override suspend fun credentials() = TradeSoftCredentials(
            credential("tradesoft", "user"), credential("tradesoft", "password"),
            credential("autoliga", "login"), credential("autoliga", "password"),
        )
    }, "$url/tradesoft/"), now)
    // The session store is created here and held only by this API object, so the cookie saved by
    // authorize() below is the one isAuthorized() sees.
    val autopiter = AutopiterHTTPAPI(client, object : AutopiterCredentialSource {
        override suspend fun credentials() = AutopiterCredentials(credential("autopiter", "userId"), credential("autopiter", "password"))
    }, InMemoryAutopiterSessionStore(), "$url/autopiter/")
    println("AutoEuro: ${autoEuro.checkConnection()}")
    println("Autoliga: ${autoliga.checkConnection()}")
    // authorize() runs before isAuthorized(), so the printed flag reflects the login just
    // attempted.
    autopiter.authorize()
    println("Autopiter: logged in = ${autopiter.isAuthorized()}")

    println("== Offers for $article, by price")
    // Both result lists are kept: they are merged and sorted by priceSortValue for printing,
    // cheapest first, and reused separately for the cart below.
    val autoEuroOffers = autoEuro.search(article)
    val autoligaOffers = autoliga.search(article)
    (autoEuroOffers + autoligaOffers).sortedBy { it.priceSortValue }.forEach {
        println("${it.supplierName}: ${it.brand} ${it.article} ${it.name}, ${it.price} ${it.currency}, " +
            "${it.availableQuantity} pcs, ${it.deliveryDescription}, ${it.warehouse}")
    }
    // Autopiter takes two steps. findCatalog returns catalogue items, then getPrice is called once
    // per item's articleID. Its rows are printed apart and never join the sorted list or the cart.
    autopiter.findCatalog(article).forEach { item ->
        println("Autopiter catalogue: $item")
        autopiter.getPrice(item.articleID).forEach { println("  Autopiter price: $it") }
    }

    println("== Cart")
    // The cart file is under target/ and outlives the run, so a second run starts from the cart
    // the first one saved.
    val cartFile = File("target/example-cart.json")
    val cart = PersistentCart(object : CartStore {
        // read() gives null while the file does not exist yet, and the file is written on the
        // first change.
        override fun read() = cartFile.takeIf { it.exists() }?.readText()
        override fun write(value: String) = cartFile.writeText(value)
    })
    // Only each supplier's cheapest offer is added, and a supplier with no offers is dropped by
    // listOfNotNull. add() returns false when the offer is already in the cart, which happens on a
    // repeat run with the same file.
    listOfNotNull(autoEuroOffers.minByOrNull { it.priceSortValue }, autoligaOffers.minByOrNull { it.priceSortValue })
        .forEach { println("Added ${it.id}: ${cart.add(it, now())}") }
    cart.groups.forEach { group ->
        println("${group.supplierName}: ${group.itemCount} pcs, total ${group.total}")
        group.items.forEach { println("  ${it.brand} ${it.article} x${it.quantity} at ${it.unitPrice} ${it.currency}") }
    }
    // totalItemCount counts quantities, not lines.
    println("In the cart: ${cart.totalItemCount} pcs")

    println("== Revalidation")
    // Both suppliers revalidate the whole cart. Only the AutoEuro result is kept, because the
    // order preview below needs its ids and current prices.
    val autoEuroChecked = autoEuro.revalidateCart(cart.items)
    autoEuroChecked.forEach { println("AutoEuro ${it.cartItem.article}: ${it.state} ${it.changes}") }
    autoliga.revalidateCart(cart.items).forEach { println("Autoliga ${it.cartItem.article}: ${it.state} ${it.changes}") }

    println("== AutoEuro order preview")
    // first() throws NoSuchElementException on an empty payer list. This happens outside
    // runCatching, so it ends the run.
    val payer = autoEuroApi.payers().first()
    val delivery = autoEuroApi.chelyabinskDelivery()
    // A failed build is printed as "No preview: …" instead of thrown, so the feedback section
    // still runs. An item whose currentOffer is null passes a null price.
    println(runCatching {
        AutoEuroOrderDraftBuilder.build(
            cart.items,
            autoEuroChecked.map { AutoEuroRevalidatedPrice(it.id, it.currentOffer?.price) },
            AutoEuroPayerReference(payer.payer_key, payer.payer_name),
            AutoEuroDeliveryReference(delivery.delivery_key, delivery.delivery_name),
        )
    }.fold({ it.toString() }, { "No preview: ${it.message}" }))

    println("== Feedback")
    // The draft carries a fixed subject, a message naming the article, no supplier candidate, and
    // the OS name from system properties.
    println(HttpFeedbackTransport(client, url).submit(FeedbackDraft(
        FeedbackCategory.Improvement, "Example", "Searched for $article.", null, null, "example", System.getProperty("os.name"),
    )))
    client.close()
}

/** The device key lives in memory for this run only; the device id is bound when registered. */
private class InMemoryDevice : DeviceIdentityProvider {
    /**
     * Each instance generates a new 256-bit EC key pair, so the licence server sees a different
     * public key on every run.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    /**
     * This stays null until bindDeviceId is called, and identity() returns null until then.
     */
    private var deviceId: String? = null
    /**
     * Registration refuses a server reply whose platform differs from this one, as
     * LicenseClientTest shows. The server must therefore answer WINDOWS.
     */
    override val platform = DevicePlatform.WINDOWS
    /**
     * The X.509 SubjectPublicKeyInfo encoding of the public key, Base64-encoded.
     */
    override suspend fun publicKeySpkiBase64(): String = Base64.getEncoder().encodeToString(keys.public.encoded)
    override suspend fun identity() = deviceId?.let { DeviceIdentity(it, platform, publicKeySpkiBase64()) }
    override suspend fun bindDeviceId(deviceId: String) {
        this.deviceId = deviceId
    }
    /**
     * A new Signature object is created per call. The SHA256withECDSA signature bytes are returned
     * Base64-encoded.
     */
    override suspend fun sign(payload: ByteArray): String = Signature.getInstance("SHA256withECDSA").run {
        initSign(keys.private)
        update(payload)
        Base64.getEncoder().encodeToString(sign())
    }
}
