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

class HttpLicenseApi(
    private val client: HttpClient,
    private val baseUrl: String,
) : LicenseApi, LicenseManagementApi {

    // Posts the activation request as JSON; a non-success status becomes Rejected with whatever
    // error details the body carries, and any thrown failure becomes CheckFailed.
    override suspend fun activateLicense(
        request: LicenseActivationRequest,
    ): LicenseApiResult<SupplierContactResponse> {
        return try {
            // baseUrl is joined as is, so a trailing slash doubles the path separator.
            val response = client.post("$baseUrl/api/v1/license/licenses/activate") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(request))
            }
            val body = response.bodyAsText()

            if (response.status.isSuccess()) {
                // A success body that fails to decode throws here and ends as CheckFailed, not
                // Rejected.
                LicenseApiResult.Success(json.decodeFromString<SupplierContactResponse>(body))
            } else {
                // An empty or non-JSON error body still yields Rejected, with null errorCode and
                // currentDeviceId, instead of falling through to CheckFailed.
                val error = runCatching {
                    json.decodeFromString<ErrorResponse>(body)
                }.getOrNull()
                LicenseApiResult.Rejected(
                    httpCode = response.status.value,
                    errorCode = error?.error,
                    currentDeviceId = error?.currentDeviceId,
                )
            }
        } catch (e: Throwable) {
            LicenseApiResult.CheckFailed(e)
        }
    }

}
