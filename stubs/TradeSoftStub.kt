// Stand-in for the TradeSoft JSON service through which Autoliga is reached, served under
// /tradesoft/: the producer list, price list and pre-order search that TradeSoftHTTPAPI posts,
// answered from the Autoliga parts in stubs/catalog.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class TradeSoftStub(private val catalog: Catalog) {
    fun answer(exchange: HttpExchange): Reply {
        val request = Json.parseToJsonElement(exchange.requestText()).jsonObject
        val catalogue = catalog.read()
        val service = catalogue.account("tradesoft")
        if (request.text("user") != service.text("user") || request.text("password") != service.text("password")) {
            return errorReply(200, "Неверный логин или пароль TradeSoft")
        }
        val provider = catalogue.account("autoliga")
        val action = request.text("action")
        // Each container item is answered in its place, with its data or its own error.
        val container = buildJsonArray {
            request["container"]!!.jsonArray.map { it.jsonObject }.forEach { item ->
                add(buildJsonObject {
                    if (item.text("login") != provider.text("login") || item.text("password") != provider.text("password")) {
                        put("error", "Неверный логин или пароль поставщика")
                    } else {
                        put("data", data(action, item, catalogue.parts("autoliga")))
                    }
                })
            }
        }
        return jsonReply(200, buildJsonObject { put("container", container) })
    }

    private fun data(action: String, item: JsonObject, sold: List<Part>): JsonArray {
        val parts = sold.filter { it.isArticle(item.text("code")) }
        return when (action) {
            "GetProducerList" -> buildJsonArray {
                parts.forEach { add(buildJsonObject { put("producer", it.brand); put("code", it.article) }) }
            }
            "GetPriceList" -> prices(parts.filter { it.isBrand(item.text("producer")) })
            // Narrowed to the item asked for when an itemHash is sent.
            "preOrderSearch" -> prices(parts.filter {
                it.isBrand(item.text("producer")) && item.text("itemHash").let { hash -> hash.isEmpty() || hash == it.key("autoliga") }
            })
            else -> throw IllegalArgumentException("unknown action $action")
        }
    }

    private fun prices(parts: List<Part>) = buildJsonArray {
        parts.forEach { part ->
            add(buildJsonObject {
                put("code", part.article)
                put("producer", part.brand)
                put("caption", part.name)
                put("price", part.price)
                put("currencycode", "RUB")
                put("rest", part.stock.toString())
                put("deliverydays_min", part.days)
                put("deliverydays_max", part.days)
                put("direction", part.warehouse)
                put("itemHash", part.key("autoliga"))
                put("itemId", part.key("autoliga", "item"))
                put("return", if (part.returnable) "1" else "0")
            })
        }
    }
}
