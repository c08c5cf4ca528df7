// Stand-in for the AutoEuro JSON API (api/v2/json), served under /autoeuro/: the reference lists
// and the brand and offer search that AutoEuroHTTPAPI calls, answered from stubs/catalog.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AutoEuroStub(private val catalog: Catalog) {
    fun answer(exchange: HttpExchange): Reply {
        val catalogue = catalog.read()
        // A wrong key still gets 200: the refusal is in META's client_state, as the client reads it.
        if (exchange.requestHeaders.getFirst("key") != catalogue.account("autoeuro").text("key")) {
            return envelope("Неверный ключ API", JsonArray(emptyList()))
        }
        val query = exchange.query()
        val data = when (exchange.requestURI.path.removePrefix("/autoeuro/").trim('/')) {
            "get_deliveries" -> catalogue["deliveries"] as JsonArray
            "get_payers" -> catalogue["payers"] as JsonArray
            "get_statuses" -> catalogue["statuses"] as JsonArray
            "search_brands" -> buildJsonArray {
                catalogue.parts("autoeuro").filter { it.isArticle(query["code"].orEmpty()) }.forEach {
                    add(buildJsonObject { put("brand", it.brand); put("code", it.article); put("name", it.name) })
                }
            }
            "search_items" -> offers(catalogue.parts("autoeuro"), query)
            else -> return errorReply(404, "unknown method ${exchange.requestURI.path}")
        }
        return envelope("OK", data)
    }

    // The part asked for, then, only with with_crosses=1, the parts listed as its crosses.
    private fun offers(parts: List<Part>, query: Map<String, String>): JsonArray {
        val code = query["code"].orEmpty()
        val deliveryKey = query["delivery_key"].orEmpty()
        val asked = parts.filter { it.isArticle(code) && it.isBrand(query["brand"].orEmpty()) }
        val crosses = if (query["with_crosses"] == "1" && asked.isNotEmpty()) {
            parts.filter { part -> part.crosses.any { it.equals(code.trim(), ignoreCase = true) } }
        } else {
            emptyList()
        }
        return buildJsonArray {
            asked.forEach { add(offer(it, deliveryKey, cross = 0)) }
            crosses.forEach { add(offer(it, deliveryKey, cross = 1)) }
        }
    }

    private fun offer(part: Part, deliveryKey: String, cross: Int): JsonObject = buildJsonObject {
        put("offer_key", part.key("autoeuro", deliveryKey))
        put("cross", cross)
        put("brand", part.brand)
        put("code", part.article)
        put("name", part.name)
        put("price", part.price)
        put("currency", "RUB")
        put("amount", part.stock)
        put("return", if (part.returnable) 1 else 0)
        put("delivery_time", part.deliveryAt().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
        put("warehouse_name", part.warehouse)
    }

    private fun envelope(clientState: String, data: JsonArray) = jsonReply(200, buildJsonObject {
        put("META", buildJsonObject {
            put("result", if (clientState == "OK") "OK" else "ERROR")
            put("results_count", data.size)
            put("client_state", clientState)
        })
        put("DATA", data)
    })
}
