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

    // Asks the server to send an e-mail code; any thrown error becomes CheckFailed.
    override suspend fun requestEmailRecoveryCode(request: LicenseEmailCodeRequest): LicenseApiResult<LicenseEmailCodeResponse> {
        return runCatching {
            val response = client.post("$baseUrl/api/v1/license/email/code") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(LicenseEmailCodeRequest.serializer(), request))
            }
            // Read once before the status check because both branches decode this text.
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                // A success body that does not decode throws here, so the caller gets CheckFailed
                // instead of Success.
                LicenseApiResult.Success(json.decodeFromString(LicenseEmailCodeResponse.serializer(), body))
            } else {
                // An error body that is not the expected JSON still yields Rejected with the
                // status code, with null error and device id, not CheckFailed.
                val error = runCatching {
                    json.decodeFromString(ErrorResponse.serializer(), body)
                }.getOrNull()
                LicenseApiResult.Rejected(
                    statusCode = response.status.value,
                    error = error?.error,
                    currentDeviceId = error?.currentDeviceId,
                )
            }
        }.getOrElse { error ->
            LicenseApiResult.CheckFailed(error)
        }
    }

}
