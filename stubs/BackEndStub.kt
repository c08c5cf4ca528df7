// Stand-in for the app's own back end: feedback, kept in memory only, and a licence server that
// refuses every request under /api/v1/license/ and /api/v1/payments/. No setting changes that.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class BackEndStub {
    private val feedback = CopyOnWriteArrayList<JsonObject>()

    fun feedback(exchange: HttpExchange): Reply {
        if (exchange.requestMethod != "POST") return errorReply(405, "POST only")
        val request = Json.parseToJsonElement(exchange.requestText()).jsonObject
        if (request.text("category").isBlank() || request.text("message").isBlank()) {
            return errorReply(400, "category and message are required")
        }
        val receipt = buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("status", "received")
            put("createdAt", Instant.now().toString())
        }
        feedback += buildJsonObject {
            put("receipt", receipt)
            put("request", request)
        }
        return jsonReply(201, receipt)
    }

    @Suppress("UNUSED_PARAMETER")
    fun refuse(exchange: HttpExchange): Reply = errorReply(403, "Licence stand-in: access is refused.")
}
