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

    // Any failure along the way, including encoding and decoding, ends up as CheckFailed.
    override suspend fun robokassaPaymentStatus(request: RobokassaPaymentStatusRequest): LicenseApiResult<RobokassaPaymentStatusResponse> {
        return try {
            val response = client.post("$baseUrl/api/v1/payments/robokassa/status") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(RobokassaPaymentStatusRequest.serializer(), request))
            }
            // The body is read once, before the status check, so both the success and the error
            // branch decode the same text.
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                // A success status with a malformed body still throws here and becomes
                // CheckFailed.
                LicenseApiResult.Success(json.decodeFromString(RobokassaPaymentStatusResponse.serializer(), body))
            } else {
                // The error body is optional; an unparsable one leaves the details empty.
                val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), body) }.getOrNull()
                // The HTTP status code is kept even when the error body is missing, so callers can
                // still tell rejections apart.
                LicenseApiResult.Rejected(response.status.value, error?.error, error?.currentDeviceId)
            }
        } catch (e: Throwable) {
            LicenseApiResult.CheckFailed(e)
        }
    }

}
