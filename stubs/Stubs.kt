// Stand-ins for the five servers the library talks to, which cannot be had here: the AutoEuro
// JSON API, the TradeSoft service (for Autoliga), the Autopiter SOAP service, and the app's own
// back end for feedback and for the licence. Not those servers: small replacements written from
// the library's calls, answering from stubs/catalog.json, for the example and for trying the
// library by hand.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun main() {
    val port = System.getProperty("stubs.port", "8090").toInt()
    val catalog = Catalog(File(System.getProperty("stubs.catalog", "stubs/catalog.json")))
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    serve(server, "/autoeuro/", AutoEuroStub(catalog)::answer)
    serve(server, "/tradesoft/", TradeSoftStub(catalog)::answer)
    serve(server, "/autopiter/", AutopiterStub(catalog)::answer)
    val backEnd = BackEndStub()
    serve(server, "/api/v1/feedback", backEnd::feedback)
    serve(server, "/api/v1/license/", backEnd::refuse)
    serve(server, "/api/v1/payments/", backEnd::refuse)
    server.start()
    println("Stand-ins listen on http://127.0.0.1:$port (catalogue ${catalog.file}); Ctrl+C stops them.")
}

class Reply(
    val status: Int,
    val body: String,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

fun jsonReply(status: Int, body: JsonObject) = Reply(status, body.toString())

fun errorReply(status: Int, error: String) = jsonReply(status, buildJsonObject { put("error", error) })

// A handler that throws answers 500 with the error, so a mistake in the catalogue shows in the client.
private fun serve(server: HttpServer, path: String, handler: (HttpExchange) -> Reply) {
    server.createContext(path) { exchange ->
        val reply = runCatching { handler(exchange) }.getOrElse { errorReply(500, it.toString()) }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        val bytes = reply.body.encodeToByteArray()
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun HttpExchange.requestText(): String = requestBody.use { it.readBytes().decodeToString() }

fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&')
    .filter { '=' in it }
    .associate { pair -> pair.split('=', limit = 2).map { URLDecoder.decode(it, Charsets.UTF_8) }.let { it[0] to it[1] } }

fun JsonObject.text(name: String): String = (this[name] as? JsonPrimitive)?.content.orEmpty()

/** The catalogue file, read once for each request so an edit shows in the next call. */
class Catalog(val file: File) {
    fun read(): JsonObject = Json.parseToJsonElement(file.readText()).jsonObject
}

fun JsonObject.account(supplier: String): JsonObject = this["accounts"]!!.jsonObject[supplier]!!.jsonObject

fun JsonObject.parts(supplier: String): List<Part> =
    this["parts"]!!.jsonArray.map { Part(it.jsonObject) }.filter { supplier in it.suppliers }

class Part(json: JsonObject) {
    val brand = json.text("brand")
    val article = json.text("article")
    val name = json.text("name")
    val price = json["price"]!!.jsonPrimitive.doubleOrNull!!
    val stock = json["stock"]!!.jsonPrimitive.intOrNull!!
    val days = json["days"]!!.jsonPrimitive.intOrNull!!
    val warehouse = json.text("warehouse")
    val returnable = json.text("returnable") == "true"
    val suppliers = json["suppliers"]!!.jsonArray.map { it.jsonPrimitive.content }
    val crosses = json["crosses"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()

    fun isArticle(code: String) = article.equals(code.trim(), ignoreCase = true)

    fun isBrand(producer: String) = brand.equals(producer.trim(), ignoreCase = true)

    /** Delivery at 18:00 on the day [days] from today. */
    fun deliveryAt(): LocalDateTime = LocalDate.now().plusDays(days.toLong()).atTime(18, 0)

    /** The same text always gives the same key, so an offer keeps its key between calls. */
    fun key(vararg parts: String): String = MessageDigest.getInstance("SHA-256")
        .digest((listOf(brand, article) + parts).joinToString("|").uppercase().encodeToByteArray())
        .joinToString("") { "%02x".format(it) }
        .take(16)
}
