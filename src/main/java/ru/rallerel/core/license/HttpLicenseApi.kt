package ru.rallerel.core.license

import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

class HttpLicenseApi(
    private val client: HttpClient,
    baseUrl: String,
) : LicenseApi, LicenseManagementApi {
    /**
     * Paths passed to post start with "/", so trailing slashes are stripped to avoid a doubled
     * slash.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    override suspend fun registerDevice(request: RegisterDeviceRequest): LicenseApiResult<RegisterDeviceResponse> =
        post(
            path = "/api/v1/license/devices/register",
            request = request,
        )

    private companion object {
        val json: Json = Json {
            // Unknown JSON fields are skipped rather than failing decoding.
            ignoreUnknownKeys = true
        }
    }
}
