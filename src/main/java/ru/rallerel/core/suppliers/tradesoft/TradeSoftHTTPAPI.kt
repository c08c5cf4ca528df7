/*
 * Queries a remote JSON service for the producers of an article and for price lists, and turns the
 * replies into typed items. Each public method checks the credentials and builds one container
 * item with the provider id, provider login and password, and search fields. It then passes that
 * item to request, which wraps it in an envelope with the action, user credentials and an optional
 * time limit, posts it and parses the reply. request raises on a bad HTTP status, unparsable JSON
 * or an error field. Only then does decodeContainerData flatten every container's data array. The
 * class keeps no mutable state, and every call reads credentials afresh from credentialSource.
 */
package ru.rallerel.core.suppliers.tradesoft

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

public class TradeSoftHTTPAPI(private val httpClient: HttpClient, private val credentialSource: TradeSoftCredentialSource, private val serviceURL: String=
    "https://service.tradesoft.ru/3/") : TradeSoftAPI {
    /**
     * Sends GetProducerList with no timeLimit, so the envelope carries no timelimit key for this
     * action.
     */
    override suspend fun producers(article: String, providerID: String): List<TradeSoftProducer> {
        val providerCredentials: TradeSoftCredentials = credentials()
        val containerItem: JsonObject = buildJsonObject {
            put("provider", providerID)
            put("login", providerCredentials.providerLogin)
            put("password", providerCredentials.providerPassword)
            put("code", article)
        }
        val root: JsonElement = request("GetProducerList", providerCredentials, containerItem)
        return decodeContainerData<TradeSoftProducer>(root)
    }

    override suspend fun prices(
        article: String,
        producer: String,
        providerID: String
    ): List<TradeSoftPriceItem> {
        val providerCredentials: TradeSoftCredentials = credentials()
        val containerItem: JsonObject = buildJsonObject {
            put("provider", providerID)
            put("login", providerCredentials.providerLogin)
            put("password", providerCredentials.providerPassword)
            put("code", article)
            put("producer", producer)
        }
        // The 50 goes into the body as timelimit for the service. It is separate from the 65000 ms
        // client-side timeout set in request.
        val root: JsonElement = request("GetPriceList", providerCredentials, containerItem, 50)
        return decodeContainerData<TradeSoftPriceItem>(root)
    }

    override suspend fun preOrderSearch(
        article: String,
        producer: String,
        itemHash: String,
        providerID: String
    ): List<TradeSoftPriceItem> {
        val providerCredentials: TradeSoftCredentials = credentials()
        val containerItem: JsonObject = buildJsonObject {
            put("provider", providerID)
            put("login", providerCredentials.providerLogin)
            put("password", providerCredentials.providerPassword)
            put("code", article)
            put("producer", producer)
            // Surrounding whitespace is trimmed, and a blank hash leaves out the itemHash key
            // rather than sending an empty value. For example, "  ab " is sent as "ab", and "   "
            // sends no key.
            val trimmed: String = itemHash.trim()
            if (trimmed.isNotEmpty())
                put("itemHash", trimmed)
        }
        val root: JsonElement = request("preOrderSearch", providerCredentials, containerItem, 50)
        return decodeContainerData<TradeSoftPriceItem>(root)
    }

    /**
     * All four fields are required, since every request sends user and password, and every
     * container item sends providerLogin and providerPassword. Any blank field throws
     * MissingCredentials.
     */
    private suspend fun credentials(): TradeSoftCredentials {
        val creds: TradeSoftCredentials = credentialSource.credentials()
        if (creds.user.isBlank())
            throw TradeSoftException.MissingCredentials
        if (creds.password.isBlank())
            throw TradeSoftException.MissingCredentials
        if (creds.providerLogin.isBlank())
            throw TradeSoftException.MissingCredentials
        if (creds.providerPassword.isBlank())
            throw TradeSoftException.MissingCredentials
        return creds
    }

    /**
     * Builds the envelope around exactly one container item, posts it as JSON text and returns the
     * parsed root. The root is returned only after HTTP and API error checks have passed, so
     * callers can decode without rechecking.
     */
    private suspend fun request(
        action: String,
        providerCredentials: TradeSoftCredentials,
        containerItem: JsonObject,
        timeLimit: Int? = null
    ): JsonElement {
        val body: JsonObject = buildJsonObject {
            put("service", "provider")
            put("action", action)
            put("user", providerCredentials.user)
            put("password", providerCredentials.password)
            // The key is present only when a limit is given. Zero is still sent, because only null
            // omits it.
            if (timeLimit != null)
                put("timelimit", timeLimit)
            putJsonArray("container") {
                add(containerItem)
            }
        }
        val response: HttpResponse = httpClient.post(serviceURL) {
            // Sets a 65 second limit on each call, which replaces whatever request timeout the
            // shared client would otherwise apply.
            timeout { requestTimeoutMillis = 65000L }
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(body.toString())
        }
        // The body is read before the status check, but a non-2xx reply throws HttpStatus with
        // only the numeric code and drops that text.
        val raw: String = response.bodyAsText()
        if (!response.status.isSuccess())
            throw TradeSoftException.HttpStatus(response.status.value)
        val root: JsonElement
        try {
            root = tradeSoftJson.parseToJsonElement(raw)
        } catch (error: Throwable) {
            throw TradeSoftException.API("TradeSoft \u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0405\u0421\u0453\u0420\u00bb \u0420\u0455\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u201a \u0420\u0405\u0420\u00b5\u0420\u0451\u0420\u00b7\u0420\u0406\u0420\u00b5\u0421\u0403\u0421\u201a\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0421\u201e\u0420\u0455\u0421\u0402\u0420\u0458\u0420\u00b0\u0421\u201a\u0420\u00b0.")
        }
        checkAPIError(root)
        return root
    }

    /**
     * A non-object root passes silently. Otherwise the root's error fields are checked first, then
     * those of each object in container. The first error found throws, and non-object entries are
     * skipped.
     */
    private fun checkAPIError(root: JsonElement) {
        val rootObject: JsonObject = (root as? JsonObject)
            ?: return
        errorText(objectValue = rootObject)?.let { msg -> throw TradeSoftException.API(msg) }
        val container: JsonArray = (rootObject["container"] as? JsonArray)
            ?: return
        for (item in container) {
            val containerObject: JsonObject = (item as? JsonObject)
                ?: continue
            errorText(objectValue = containerObject)?.let { msg -> throw TradeSoftException.API(msg) }
        }
    }

    /**
     * The first key present, in the order error, message, errorMessage, error_message, decides the
     * outcome, because ?: falls through only on a missing key. So "error": null or "error": ""
     * hides a text in "message", and no error is reported.
     */
    private fun errorText(objectValue: JsonObject): String? =
        (objectValue["error"] ?: objectValue["message"] ?: objectValue["errorMessage"]
            ?: objectValue["error_message"])?.let { error: JsonElement ->
            if (error is JsonPrimitive) {
                // Strings are trimmed. Empty text or the word null in any case counts as no error,
                // so " NULL " yields null.
                if (error.isString) {
                    error.contentOrNull?.trim()?.let { t: String -> if (t.isNotEmpty() && !t.equals("null", ignoreCase = true)) t else null }
                } else {
                    // Numbers that parse as Int report an error unless they are 0. For example, 12
                    // gives "TradeSoft API error: 12". Booleans, fractions and JSON null give no
                    // error.
                    error.intOrNull?.let { code: Int -> if (code == 0) null else "TradeSoft API error: $code" }
                }
            } else null
        }

    /**
     * Unlike checkAPIError, this requires the root to be an object holding a container array and
     * throws if not. Container entries that are not objects or lack a data array are skipped, so a
     * reply with no data yields an empty list.
     */
    private inline fun <reified T> decodeContainerData(root: JsonElement): List<T> {
        val rootObject: JsonObject = (root as? JsonObject)
            ?: throw TradeSoftException.API("TradeSoft: \u0420\u0454\u0420\u0455\u0421\u0402\u0420\u0405\u0420\u00b5\u0420\u0406\u0420\u0455\u0420\u2116 \u0420\u0455\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u201a \u0420\u0405\u0420\u00b5 \u0421\u040f\u0420\u0406\u0420\u00bb\u0421\u040f\u0420\u00b5\u0421\u201a\u0421\u0403\u0421\u040f \u0420\u0455\u0420\u00b1\u0421\u0409\u0420\u00b5\u0420\u0454\u0421\u201a\u0420\u0455\u0420\u0458.")
        val container: JsonArray = (rootObject["container"] as? JsonArray)
            ?: throw TradeSoftException.API("TradeSoft: \u0420\u0406 \u0420\u0455\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u201a\u0420\u00b5 \u0420\u0455\u0421\u201a\u0421\u0403\u0421\u0453\u0421\u201a\u0421\u0403\u0421\u201a\u0420\u0406\u0421\u0453\u0420\u00b5\u0421\u201a container.")
        val result: MutableList<T> = mutableListOf()
        for (containerItem in container) {
            val containerObject: JsonObject = (containerItem as? JsonObject)
                ?: continue
            val data: JsonArray = (containerObject["data"] as? JsonArray)
                ?: continue
            for (dataItem in data) {
                try {
                    // Each element is turned back into text and decoded with tradeSoftJson. The
                    // first element that fails aborts the whole list, and its message carries the
                    // decoder's message or, failing that, the exception class name.
                    result.add(tradeSoftJson.decodeFromString<T>(dataItem.toString()))
                } catch (error: Throwable) {
                    throw TradeSoftException.API("TradeSoft: \u0420\u0405\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0421\u0402\u0420\u00b0\u0420\u00b7\u0420\u0455\u0420\u00b1\u0421\u0402\u0420\u00b0\u0421\u201a\u0421\u040a \u0421\u040c\u0420\u00bb\u0420\u00b5\u0420\u0458\u0420\u00b5\u0420\u0405\u0421\u201a data: ${error.message ?:
                        error::class.simpleName.orEmpty()}")
                }
            }
        }
        // Items keep container order and then data order within each container.
        return result
    }
}
