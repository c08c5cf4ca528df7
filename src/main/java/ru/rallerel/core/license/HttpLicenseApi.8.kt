package ru.rallerel.core.license

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class HttpLicenseApi(
    private val client: HttpClient,
    private val baseUrl: String,
) : LicenseApi, LicenseManagementApi {

    /**
     * Transport errors and a success body that fails to decode both come back as CheckFailed
     * instead of throwing; only a non-2xx reply becomes Rejected.
     */
    override suspend fun confirmEmailRecovery(
        request: EmailRecoveryConfirmationRequest,
    ): LicenseApiResult<SupplierContactResponse> = runCatching<LicenseApiResult<SupplierContactResponse>> {
        val response = client.post("$baseUrl/api/v1/license/email/confirm") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(EmailRecoveryConfirmationRequest.serializer(), request))
        }
        // The body is read once, before the status check, so the same text feeds either decoding.
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            LicenseApiResult.Success(json.decodeFromString(SupplierContactResponse.serializer(), body))
        } else {
            // An unparseable error body still yields a rejection, just without details
            val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), body) }.getOrNull()
            LicenseApiResult.Rejected(response.status.value, error?.error, error?.currentDeviceId)
        }
    }.getOrElse { error -> LicenseApiResult.CheckFailed(error) }

    private companion object {
    }
}
