/*
 * Tests HttpFeedbackTransport with a MockEngine that asserts the exact URL, records each JSON
 * request body in sent, and answers with the chosen status and body. The tests cover decoding of
 * the receipt, the shape of the request body, and how each kind of failure is mapped to a
 * FeedbackTransportException. By default the engine answers 201 with an id and a status but no
 * createdAt.
 */
package ru.rallerel.core.feedback

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HttpFeedbackTransportTest {
    private val sent = mutableListOf<JsonObject>()

    private fun transport(status: HttpStatusCode = HttpStatusCode.Created, body: String = """{"id":"f1","status":"new"}""") =
        HttpFeedbackTransport(HttpClient(MockEngine { request ->
            assertEquals("https://feedback.test/api/v1/feedback", request.url.toString())
            // The body is read as TextContent, since the transport sends the JSON as a string, and
            // each request is appended in submit order.
            sent += Json.parseToJsonElement((request.body as TextContent).text).jsonObject
            respond(body, status)
        }), "https://feedback.test//")

    private val draft = FeedbackDraft(
        FeedbackCategory.Supplier, "Новый поставщик", "Добавьте", null,
        SupplierCandidateFeedback(supplierName = "Запчасти Урала", hasAccount = true, documentationURL = "https://ural.test/api"), "1.0", "Android 14",
    )

    @Test
    fun receiptReadsCreatedAtAsAnInstantWhenThereIsOne() = runTest {
        // The unknown "extra" key is ignored and createdAt becomes epoch millis. A body without
        // createdAt, or with the unparsable "вчера", still gives a receipt, with a null time.
        val receipt = transport(body = """{"id":"f1","status":"new","createdAt":"2026-12-17T10:00:00Z","extra":1}""").submit(draft)
        assertEquals(FeedbackReceipt("f1", "new", Instant.parse("2026-12-17T10:00:00Z").toEpochMilli()), receipt)
        assertEquals(FeedbackReceipt("f1", "new", null), transport().submit(draft))
        assertNull(transport(body = """{"id":"f1","status":"new","createdAt":"вчера"}""").submit(draft).createdAtEpochMillis)
    }

    @Test
    fun requestCarriesCategoryRawValueAndTheSupplierCandidate() = runTest {
        transport().submit(draft)
        transport().submit(draft.copy(category = FeedbackCategory.Bug, supplierCandidate = null))

        // sent holds one body per submit, in order: the supplier draft first, then the bug draft.
        val (supplier, bug) = sent
        // Categories go out as lowercase raw values, "supplier" and "bug".
        assertEquals("supplier", supplier["category"]!!.jsonPrimitive.content)
        assertEquals("Запчасти Урала", supplier["supplierContext"]!!.jsonPrimitive.content)
        val metadata = supplier["metadata"]!!.jsonObject
        assertEquals("Новый поставщик", metadata["subject"]!!.jsonPrimitive.content)
        assertEquals("Запчасти Урала", metadata["supplier"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        assertEquals("https://ural.test/api", metadata["supplier"]!!.jsonObject["documentationURL"]!!.jsonPrimitive.content)
        assertEquals("bug", bug["category"]!!.jsonPrimitive.content)
        // Without a candidate, supplierContext and metadata.supplier are present as JSON null
        // rather than left out, because a missing key would not equal JsonNull.
        assertEquals(JsonNull, bug["supplierContext"])
        assertEquals(JsonNull, bug["metadata"]!!.jsonObject["supplier"])
    }

    @Test
    fun failuresBecomeFeedbackTransportExceptions() = runTest {
        val server = assertFailsWith<FeedbackTransportException.Server> {
            // A 400 status with an error body gives Server(400, "message is blank"). An empty 400
            // body leaves serverMessage null, and a 2xx "<html>" body gives InvalidResponse.
            transport(HttpStatusCode.BadRequest, """{"error":"message is blank"}""").submit(draft)
        }
        assertEquals(400 to "message is blank", server.statusCode to server.serverMessage)
        assertNull(assertFailsWith<FeedbackTransportException.Server> { transport(HttpStatusCode.BadRequest, "").submit(draft) }.serverMessage)
        assertFailsWith<FeedbackTransportException.InvalidResponse> { transport(body = "<html>").submit(draft) }

        // Here the engine throws an IOException, and Transport carries its message.
        val offline = HttpFeedbackTransport(HttpClient(MockEngine { throw IOException("offline") }), "https://feedback.test")
        assertTrue("offline" in assertFailsWith<FeedbackTransportException.Transport> { offline.submit(draft) }.transportMessage)
    }
}
