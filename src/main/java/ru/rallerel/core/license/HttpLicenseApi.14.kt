package ru.rallerel.core.license

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class HttpLicenseApi(
    private val client: HttpClient,
    private val baseUrl: String,
) : LicenseApi, LicenseManagementApi {
    /** Posts a device transfer request to the license server. */
    override suspend fun transferDevice(request: DeviceTransferRequest): LicenseApiResult<SupplierContactResponse> = try {
        val response = client.post("$baseUrl/api/v1/license/devices/transfer") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(DeviceTransferRequest.serializer(), request))
        }
        // The body is read once, before the status check, because both branches decode it.
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            LicenseApiResult.Success(
                json.decodeFromString(SupplierContactResponse.serializer(), body)
            )
        } else {
            // The error body may be empty or not JSON. A parse failure becomes null here, so any
            // non-2xx status is still reported as Rejected with its code, not as CheckFailed.
            val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), body) }.getOrNull()
            LicenseApiResult.Rejected(response.status.value, error?.error, error?.currentDeviceId)
        }
    } catch (error: Throwable) {
        // Network errors and a 2xx body that fails to decode end up here instead of being thrown.
        LicenseApiResult.CheckFailed(error)
    }

    /** Sends one JSON request and returns the typed success response or API failure. */
    private suspend inline fun <reified Request, reified Response> post(
        path: String,
        request: Request
    ): LicenseApiResult<Response> = try {
        // Paths start with "/", so baseUrl should have no trailing slash.
        val response = client.post("$baseUrl$path") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(json.serializersModule.serializer<Request>(), request))
        }
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            LicenseApiResult.Success(json.decodeFromString<Response>(body))
        } else {
            val error = runCatching { json.decodeFromString<ErrorResponse>(body) }.getOrNull()
            LicenseApiResult.Rejected(response.status.value, error?.error, error?.currentDeviceId)
        }
    } catch (error: Throwable) {
        LicenseApiResult.CheckFailed(error)
    }

    private companion object {
        // Unknown JSON fields are ignored and default values are encoded.
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
