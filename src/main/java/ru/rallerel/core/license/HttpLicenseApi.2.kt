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

    // Posts a challenge request to the server and turns the reply into a result.
    // A non-success status yields Rejected with whatever error details the body carries;
    // any failure along the way yields CheckFailed.
    override suspend fun createChallenge(
        request: CreateChallengeRequest,
    ): LicenseApiResult<CreateChallengeResponse> =
        try {
            val response = client.post(baseUrl + "/api/v1/license/challenges") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(request))
            }
            // The body is read once, before the status check, so either branch can decode it.
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(json.decodeFromString<CreateChallengeResponse>(body))
            } else {
                // A body that is not an ErrorResponse must not turn a server refusal into
                // CheckFailed, so a parse failure here only leaves error and device id null.
                val error = runCatching { json.decodeFromString<ErrorResponse>(body) }.getOrNull()
                LicenseApiResult.Rejected(
                    response.status.value,
                    error?.error,
                    error?.currentDeviceId,
                )
            }
        } catch (e: Throwable) {
            LicenseApiResult.CheckFailed(e)
        }
}
