package ru.rallerel.core.license

import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

class HttpLicenseApi(
    private val client: HttpClient,
    private val baseUrl: String,
) : LicenseApi, LicenseManagementApi {

    private companion object {
        val json = Json {
            // Response fields the data classes don't declare are skipped instead of failing
            // decoding.
            ignoreUnknownKeys = true
            // Null properties are left out of encoded bodies; absent nullable fields decode as
            // null.
            explicitNulls = false
        }
    }

    // Posts the request as JSON; a non-success status becomes Rejected, a thrown error CheckFailed.
    override suspend fun requestEmailRecoveryCode(
        request: EmailRecoveryCodeRequest,
    ): LicenseApiResult<EmailRecoveryCodeResponse> = post("/api/v1/license/email/code", request)

}
