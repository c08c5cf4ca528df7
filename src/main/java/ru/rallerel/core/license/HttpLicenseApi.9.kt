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

    override suspend fun createRobokassaCheckout(
        request: RobokassaCheckoutRequest,
    ): LicenseApiResult<RobokassaCheckoutResponse> = try {
        val response = client.post("$baseUrl/api/v1/payments/robokassa/checkout") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(request))
        }
        // The body is read once, before the status check, because both branches parse it.
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            LicenseApiResult.Success(json.decodeFromString<RobokassaCheckoutResponse>(body))
        } else {
            // A body that is not a valid error payload still yields a rejection, just without details.
            val error = runCatching { json.decodeFromString<ErrorResponse>(body) }.getOrNull()
            // The status code is kept so rejections stay distinguishable when no error payload
            // parses.
            LicenseApiResult.Rejected(
                response.status.value,
                error?.error,
                error?.currentDeviceId,
            )
        }
    } catch (throwable: Throwable) {
        // Any failure, including connection errors and an unparseable success body, becomes
        // CheckFailed instead of propagating.
        LicenseApiResult.CheckFailed(throwable)
    }

}
