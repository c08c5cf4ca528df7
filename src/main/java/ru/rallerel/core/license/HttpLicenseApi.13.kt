package ru.rallerel.core.license

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class HttpLicenseApi(
    private val client: HttpClient,
    private val baseUrl: String,
) : LicenseApi, LicenseManagementApi {
    // Posts a recovery request and maps the response to a LicenseApiResult.
    override suspend fun restoreLicense(request: LicenseRecoveryRequest): LicenseApiResult<SupplierContactResponse> =
        try {
            val response: HttpResponse = client.post("$baseUrl/api/v1/license/licenses/restore") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(request))
            }
            // Read once as text so either branch can decode it.
            val text = response.bodyAsText()
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(json.decodeFromString<SupplierContactResponse>(text))
            } else {
                // A body that doesn't parse as ErrorResponse gives null, so the rejection still
                // keeps the status code, with null error and device id.
                val error = runCatching { json.decodeFromString<ErrorResponse>(text) }.getOrNull()
                LicenseApiResult.Rejected(
                    statusCode = response.status.value,
                    error = error?.error,
                    currentDeviceId = error?.currentDeviceId,
                )
            }
        } catch (error: Throwable) {
            // Any throwable, including a success body that fails to decode, becomes CheckFailed
            // instead of propagating.
            LicenseApiResult.CheckFailed(error)
        }
}
