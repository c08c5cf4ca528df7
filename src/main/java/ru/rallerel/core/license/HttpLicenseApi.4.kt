package ru.rallerel.core.license

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// The supplier contact request: it posts the request as JSON, then turns the reply into a
// success, a rejection or a failed check. It uses the companion's `json: Json`.
class HttpLicenseApi(
    private val client: HttpClient,
    private val baseUrl: String,
) : LicenseApi, LicenseManagementApi {

    override suspend fun successfulSupplierContact(
        request: SupplierContactRequest,
    ): LicenseApiResult<SupplierContactResponse> = try {
        val response = client.post("$baseUrl/api/v1/license/suppliers/contact") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(SupplierContactRequest.serializer(), request))
        }
        // Read once before branching, since both outcomes parse this text.
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            LicenseApiResult.Success(
                json.decodeFromString(SupplierContactResponse.serializer(), text),
            )
        } else {
            // A non-2xx body that isn't ErrorResponse JSON still gives Rejected with a null error
            // code and device id, not a failed check.
            val error = runCatching {
                json.decodeFromString(ErrorResponse.serializer(), text)
            }.getOrNull()
            LicenseApiResult.Rejected(
                statusCode = response.status.value,
                errorCode = error?.error,
                currentDeviceId = error?.currentDeviceId,
            )
        }
    } catch (error: Throwable) {
        // Network errors, unreadable bodies and a 2xx body that fails to decode all end here
        // instead of propagating.
        LicenseApiResult.CheckFailed(error)
    }

    private companion object {
    }
}
