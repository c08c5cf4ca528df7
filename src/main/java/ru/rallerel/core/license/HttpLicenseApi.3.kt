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
import kotlinx.serialization.json.Json

class HttpLicenseApi(
    private val client: HttpClient,
    private val baseUrl: String,
) : LicenseApi, LicenseManagementApi {

    // Posts the access check request as JSON, reads the reply and maps it to a license result.
    override suspend fun checkAccess(request: AccessCheckRequest): LicenseApiResult<SupplierContactResponse> {
        return try {
            val response = client.post("$baseUrl/api/v1/license/access/check") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString<AccessCheckRequest>(request))
            }
            // The body is read once as text before the status check, so either branch can decode
            // it.
            val responseText = response.bodyAsText()

            // Any 2xx status counts as success. A 2xx body that fails to decode throws and ends as
            // CheckFailed, not Rejected.
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(
                    json.decodeFromString<SupplierContactResponse>(responseText),
                )
            } else {
                // The error body is optional; an unparsable one leaves the details empty.
                val error = runCatching {
                    json.decodeFromString<ErrorResponse>(responseText)
                }.getOrNull()
                LicenseApiResult.Rejected(
                    code = response.status.value,
                    error = error?.error,
                    currentDeviceId = error?.currentDeviceId,
                )
            }
        } catch (t: Throwable) {
            // Any throwable from the request, the body read or decoding becomes CheckFailed, so
            // this method returns instead of throwing.
            LicenseApiResult.CheckFailed(t)
        }
    }

}
