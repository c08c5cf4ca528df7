/*
 * Sends SOAP requests to a remote price service through a Ktor HttpClient and turns the replies
 * into catalog and price lists. Every operation goes through soapRequest. It attaches the stored
 * session cookie, posts the envelope and saves or clears that cookie from any Set-Cookie reply.
 * Only then does it check the HTTP status. Catalog and price calls first run ensureAuthorized,
 * which logs in with credentials from credentialSource only when the session check fails. Yes/no
 * replies are read by regex, and list replies are handed to AutopiterXMLParser.
 */
package ru.rallerel.core.suppliers.autopiter

import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Autopiter SOAP API. The `AuthCoocies` session cookie is kept in [sessionStore]. */
class AutopiterHTTPAPI(
    private val httpClient: HttpClient,
    private val credentialSource: AutopiterCredentialSource,
    private val sessionStore: AutopiterSessionStore,
    private val serviceURL: String = "https://service.autopiter.ru/v2/price",
) : AutopiterAPI {
    override suspend fun isAuthorized(): Boolean {
        val xml = soapRequest("IsAuthorization", body = "")
        return booleanResult(xml, "IsAuthorizationResult")
    }

    suspend fun authorize() {
        val credentials = credentialSource.credentials() ?: throw AutopiterException.MissingCredentials
        // Null credentials, a blank or whitespace-only user ID, or an empty password fail before
        // any request is made. The password is not trimmed, so its spaces are sent as they are.
        if (credentials.userID.trim().isEmpty() || credentials.password.isEmpty()) throw AutopiterException.MissingCredentials

        // Drop any stored session before logging in again.
        sessionStore.clearAuthorizationCookie()

        val body = """
            <UserID>${credentials.userID.trim().xmlEscaped()}</UserID>
            <Password>${credentials.password.xmlEscaped()}</Password>
            <Save>true</Save>
        """.trimIndent()

        // This call also stores the session cookie inside soapRequest, so a true result counts as
        // success only if the store holds a non-blank cookie afterwards.
        val authorized = booleanResult(soapRequest("Authorization", body), "AuthorizationResult")
        if (!authorized) throw AutopiterException.AuthorizationRejected

        val cookie = sessionStore.authorizationCookie()
        if (cookie.isNullOrBlank()) throw AutopiterException.MissingAuthorizationCookie
    }

    /**
     * Makes one request when the session is already valid and three otherwise (check, login,
     * recheck). A login that passes but leaves the recheck false throws AuthorizationRejected.
     */
    override suspend fun ensureAuthorized() {
        if (isAuthorized()) return
        authorize()
        if (!isAuthorized()) throw AutopiterException.AuthorizationRejected
    }

    override suspend fun findCatalog(number: String): List<AutopiterCatalogItem> {
        val normalized = number.trim()
        // A blank or whitespace-only number returns an empty list without logging in or contacting
        // the service.
        if (normalized.isEmpty()) return emptyList()
        ensureAuthorized()

        val body = """
                <Number>${normalized.xmlEscaped()}</Number>
            """.trimIndent()

        return AutopiterXMLParser.catalogItems(soapRequest("FindCatalog", body))
    }

    override suspend fun getPrice(articleID: Long, searchCross: Int): List<AutopiterPriceItem> {
        ensureAuthorized()
        val body = """
                <ArticleId>${articleID}</ArticleId>
                <DetailUid xsi:nil="true" />
                <Currency>РУБ</Currency>
                <SearchCross>${searchCross}</SearchCross>
                <MinSalesRating>0</MinSalesRating>
                <MinRealTimeInProc>0</MinRealTimeInProc>
            """.trimIndent()
        return AutopiterXMLParser.priceItems(soapRequest("GetPriceId", body))
    }

    suspend fun clearAuthorization() {
        sessionStore.clearAuthorizationCookie()
    }

    private suspend fun soapRequest(operation: String, body: String): String {
        // A null or blank cookie sends no Cookie header, as happens on the login that follows
        // clearAuthorizationCookie.
        val authorizationCookie = sessionStore.authorizationCookie()
        val response = httpClient.post(serviceURL) {
            contentType(ContentType.Text.Xml.withParameter("charset", "utf-8"))
            accept(ContentType.Text.Xml)
            header("SOAPAction", "http://www.autopiter.ru/$operation")
            if (!authorizationCookie.isNullOrBlank()) {
                header(HttpHeaders.Cookie, "$AUTHORIZATION_COOKIE_NAME=$authorizationCookie")
            }
            // Body lines are indented to sit under the operation element. The envelope is sent as
            // UTF-8 bytes to match the declared charset.
            setBody(soapEnvelope(operation, body.prependIndent("                        ")).encodeToByteArray())
        }

        // Cookies are captured before the status check, so even an error response can update or
        // clear the stored session.
        val setCookieHeaders = response.headers.getAll(HttpHeaders.SetCookie).orEmpty()
        captureAuthorizationCookie(setCookieHeaders)

        val responseText = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // Whitespace runs collapse to single spaces, so "<a>\n  fault</a>" becomes "<a>
            // fault</a>". An empty body throws HTTPStatus with only the code.
            val message = responseText.replace(Regex("\\s+"), " ").trim()
            if (message.isEmpty()) throw AutopiterException.HTTPStatus(response.status.value)
            throw AutopiterException.InvalidSOAPResponse("HTTP ${response.status.value}: $message")
        }
        return responseText
    }

    /**
     * Reads only the name=value part before the first ';', and headers with no '=' or an empty
     * name are skipped. "AuthCoocies=abc; Path=/" saves "abc", while "AuthCoocies=; Path=/" clears
     * the store. Names match case-insensitively, and when several headers match, the last one
     * wins.
     */
    private suspend fun captureAuthorizationCookie(setCookieHeaders: List<String>) {
        for (header in setCookieHeaders) {
            val firstPart = header.substringBefore(';').trim()
            val separator = firstPart.indexOf('=')
            if (separator <= 0) continue
            val name = firstPart.substring(0, separator).trim()
            if (!name.equals(AUTHORIZATION_COOKIE_NAME, ignoreCase = true)) continue
            val value = firstPart.substring(separator + 1).trim()
            if (value.isEmpty()) sessionStore.clearAuthorizationCookie() else sessionStore.saveAuthorizationCookie(value)
        }
    }

    private fun soapEnvelope(operation: String, body: String): String = """
            <?xml version="1.0" encoding="utf-8"?>
            <soap:Envelope
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                xmlns:xsd="http://www.w3.org/2001/XMLSchema"
                xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
                <soap:Body>
                    <${operation} xmlns="http://www.autopiter.ru/">
                        $body
                    </${operation}>
                </soap:Body>
            </soap:Envelope>
        """.trimIndent()

    /**
     * Takes the first element with this name, with or without a namespace prefix and ignoring
     * case, so "<x:AuthorizationResult> True </x:AuthorizationResult>" gives true. Only 1, 0, true
     * and false are accepted. A missing element or any other text throws InvalidSOAPResponse
     * naming the element.
     */
    private fun booleanResult(xml: String, element: String): Boolean {
        val pattern = Regex(
            pattern = "<(?:[A-Za-z0-9_]+:)?${Regex.escape(element)}>\\s*([^<]+?)\\s*</(?:[A-Za-z0-9_]+:)?${Regex.escape(element)}>",
            option = RegexOption.IGNORE_CASE,
        )
        val raw = pattern.find(xml)?.groupValues?.getOrNull(1)?.trim()?.lowercase()
        val value = when (raw) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
        return value ?: throw AutopiterException.InvalidSOAPResponse(element)
    }

    /**
     * Escapes the five XML special characters so that input text cannot break the envelope markup,
     * for example "A&B" becomes "A&amp;B".
     */
    private fun String.xmlEscaped(): String = buildString {
        for (char in this@xmlEscaped) {
            when (char) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&apos;")
                else -> append(char)
            }
        }
    }

    private companion object {
        const val AUTHORIZATION_COOKIE_NAME = "AuthCoocies"
    }
}
