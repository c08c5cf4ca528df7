package ru.rallerel.core.license

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// This file is part 6 of 14 of the HttpLicenseApi class. It holds the email recovery
// confirmation call, which posts the request and maps the reply to a license result.
// Members used here but declared in other parts:
//   private val json: Json (in the companion object)
public class HttpLicenseApi(
    private val client: HttpClient,
    private val baseUrl: String,
) : LicenseApi, LicenseManagementApi {

    override suspend fun confirmEmailRecovery(
        request: LicenseEmailRecoveryRequest,
    ): LicenseApiResult<SupplierContactResponse> =
        try {
            val response = client.post("$baseUrl/api/v1/license/email/confirm") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(request))
            }
            // The body is read once, before the status check, because both branches decode it.
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(json.decodeFromString<SupplierContactResponse>(body))
            } else {
                // The error body may not be JSON or may lack fields, so a failed parse gives null
                // and the HTTP status still reaches Rejected.
                val errorResponse = runCatching { json.decodeFromString<ErrorResponse>(body) }.getOrNull()
                LicenseApiResult.Rejected(response.status.value, errorResponse?.error, errorResponse?.currentDeviceId)
            }
        } catch (t: Throwable) {
            // Network errors, timeouts and a success body that fails to decode all end up here as
            // CheckFailed and are not thrown.
            LicenseApiResult.CheckFailed(t)
        }
}
