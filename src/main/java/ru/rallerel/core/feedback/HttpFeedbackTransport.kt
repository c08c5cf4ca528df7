package ru.rallerel.core.feedback

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class HttpFeedbackTransport(
    private val client: HttpClient,
    baseUrl: String,
) : FeedbackTransport {
    /**
     * The path starts with "/", so trailing slashes are stripped to avoid a doubled slash.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    // Posts the draft as JSON. A failed request becomes Transport, a non-2xx status Server, and a
    // 2xx body that does not decode InvalidResponse.
    override suspend fun submit(feedback: FeedbackDraft): FeedbackReceipt {
        val response: HttpResponse
        val body: String
        try {
            response = client.post("$baseUrl/api/v1/feedback") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(FeedbackRequest.serializer(), FeedbackRequest.from(feedback)))
            }
            body = response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw FeedbackTransportException.Transport(e.message ?: e.toString())
        }

        if (!response.status.isSuccess()) {
            // The error body is optional; one that does not decode leaves the message null.
            val error = runCatching { json.decodeFromString(ServerError.serializer(), body) }.getOrNull()
            throw FeedbackTransportException.Server(response.status.value, error?.error)
        }

        val decoded = runCatching { json.decodeFromString(FeedbackResponse.serializer(), body) }
            .getOrElse { throw FeedbackTransportException.InvalidResponse }
        return FeedbackReceipt(
            id = decoded.id,
            status = decoded.status,
            // A missing or unparsable timestamp gives a receipt without one.
            createdAtEpochMillis = decoded.createdAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
        )
    }

    private companion object {
        val json: Json = Json {
            // Unknown JSON fields are skipped rather than failing decoding.
            ignoreUnknownKeys = true
        }
    }
}
