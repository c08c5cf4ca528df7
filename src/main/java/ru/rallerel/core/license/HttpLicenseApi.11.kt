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
    private val baseUrl: String
) : LicenseApi, LicenseManagementApi {
    // Sends the purchase confirmation and maps the response to a success, a rejection, or a failed check.
    override suspend fun confirmPurchase(
        request: PurchaseConfirmationRequest
    ): LicenseApiResult<PurchaseConfirmationResponse> {
        return try {
            val response = client.post("${baseUrl}/api/v1/license/purchases/confirm") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(PurchaseConfirmationRequest.serializer(), request))
            }
            // The body is read once because both branches decode it.
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(json.decodeFromString(PurchaseConfirmationResponse.serializer(), body))
            } else {
                // An error body that does not decode as ErrorResponse still yields Rejected with
                // the status code, with error and currentDeviceId left null.
                val parsed = runCatching {
                    json.decodeFromString(ErrorResponse.serializer(), body)
                }.getOrNull()
                LicenseApiResult.Rejected(response.status.value, parsed?.error, parsed?.currentDeviceId)
            }
        } catch (t: Throwable) {
            // A 2xx whose body fails to decode also lands here, so it becomes CheckFailed, not
            // Success.
            LicenseApiResult.CheckFailed(t)
        }
    }

    private companion object
}
