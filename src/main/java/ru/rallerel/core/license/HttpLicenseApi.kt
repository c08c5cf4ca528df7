/*
 * Wraps a Ktor HttpClient as a client for a license and payment server. Every operation posts one
 * JSON-encoded request to a fixed path under the configured base URL and folds the reply into a
 * LicenseApiResult. Each method takes the same path: encode with the shared companion Json, send,
 * and read the whole body as text. It then decodes the expected response type on a 2xx status, or
 * an ErrorResponse otherwise. Success, Rejected and CheckFailed are the only outcomes, because
 * every method catches whatever its block throws.
 */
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
import kotlinx.serialization.serializer

/**
 * Serves both LicenseApi and LicenseManagementApi from one instance; the HttpClient comes from the
 * caller, and this class never closes it.
 */
class HttpLicenseApi(
    private val client: HttpClient,
    baseUrl: String,
) : LicenseApi, LicenseManagementApi {
    /**
     * Trailing slashes are stripped because every path below starts with "/": a base of "host/" or
     * "host//" becomes "host", so "host" + "/api/..." never yields a double slash; a base without
     * a trailing slash is unchanged.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    /**
     * Delegates to the generic post helper, which resolves serializers for RegisterDeviceRequest
     * and RegisterDeviceResponse from the reified types and applies the same Success, Rejected and
     * CheckFailed mapping as the hand-written methods.
     */
    override suspend fun registerDevice(request: RegisterDeviceRequest): LicenseApiResult<RegisterDeviceResponse> =
        post(
            path = "/api/v1/license/devices/register",
            request = request,
        )

    // Posts a challenge request to the server and turns the reply into a result.
    // A non-success status yields Rejected with whatever error details the body carries;
    // any failure along the way yields CheckFailed.
    override suspend fun createChallenge(
        request: CreateChallengeRequest,
    ): LicenseApiResult<CreateChallengeResponse> =
        try {
            // Concatenation here and interpolation elsewhere build the same URL: the trimmed
            // baseUrl followed by an absolute path.
            val response = client.post(baseUrl + "/api/v1/license/challenges") {
                contentType(ContentType.Application.Json)
                // The request is encoded to a string with the companion Json, so its settings,
                // such as encoding defaults and leaving out null properties, shape what is sent.
                setBody(json.encodeToString(request))
            }
            // The body is read before the status check because both branches decode from the same
            // text; a failure while reading it is caught below and becomes CheckFailed.
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                // A 2xx reply whose body does not decode as CreateChallengeResponse, for example
                // an empty body, throws here and so ends as CheckFailed, not Rejected.
                LicenseApiResult.Success(json.decodeFromString<CreateChallengeResponse>(body))
            } else {
                // Example: status 409 with {"error":"x","currentDeviceId":"d"} gives Rejected(409,
                // "x", "d"); status 500 with an HTML page fails this parse and gives Rejected(500,
                // null, null).
                val error = runCatching { json.decodeFromString<ErrorResponse>(body) }.getOrNull()
                LicenseApiResult.Rejected(
                    response.status.value,
                    error?.error,
                    error?.currentDeviceId,
                )
            }
        } catch (e: Throwable) {
            // Catches Throwable, so network errors, serialization errors and anything else thrown
            // in the block all map here.
            LicenseApiResult.CheckFailed(e)
        }

    // Posts the access check request as JSON, reads the reply and maps it to a license result.
    override suspend fun checkAccess(request: AccessCheckRequest): LicenseApiResult<SupplierContactResponse> {
        return try {
            val response = client.post("$baseUrl/api/v1/license/access/check") {
                contentType(ContentType.Application.Json)
                // The explicit type argument pins the serializer to AccessCheckRequest; the JSON
                // is the same as when the type is inferred from request.
                setBody(json.encodeToString<AccessCheckRequest>(request))
            }
            val responseText = response.bodyAsText()

            // isSuccess accepts only statuses 200 through 299; every other status that reaches
            // this line takes the Rejected branch.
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
                    statusCode = response.status.value,
                    error = error?.error,
                    currentDeviceId = error?.currentDeviceId,
                )
            }
        } catch (t: Throwable) {
            LicenseApiResult.CheckFailed(t)
        }
    }

    // The supplier contact request: it posts the request as JSON, then turns the reply into a
    // success, a rejection or a failed check. It uses the companion's `json: Json`.
    override suspend fun successfulSupplierContact(
        request: SupplierContactRequest,
    ): LicenseApiResult<SupplierContactResponse> = try {
        val response = client.post("$baseUrl/api/v1/license/suppliers/contact") {
            contentType(ContentType.Application.Json)
            // Passing the generated serializer explicitly skips the reified lookup; the JSON
            // produced matches the inferred form used in other methods.
            setBody(json.encodeToString(SupplierContactRequest.serializer(), request))
        }
        val text = response.bodyAsText()
        if (response.status.isSuccess()) {
            LicenseApiResult.Success(
                json.decodeFromString(SupplierContactResponse.serializer(), text),
            )
        } else {
            // runCatching confines a bad error body to this parse, so it cannot reach the outer
            // catch and turn a rejection into CheckFailed.
            val error = runCatching {
                json.decodeFromString(ErrorResponse.serializer(), text)
            }.getOrNull()
            LicenseApiResult.Rejected(
                statusCode = response.status.value,
                error = error?.error,
                currentDeviceId = error?.currentDeviceId,
            )
        }
    } catch (error: Throwable) {
        LicenseApiResult.CheckFailed(error)
    }

    // Asks the server to send an e-mail code; any thrown error becomes CheckFailed.
    override suspend fun requestEmailRecoveryCode(request: LicenseEmailCodeRequest): LicenseApiResult<LicenseEmailCodeResponse> {
        // runCatching plays the role of the try used elsewhere: getOrElse turns any Throwable
        // thrown in the block into CheckFailed.
        return runCatching {
            // This overload and the one taking EmailRecoveryCodeRequest post to the same path;
            // which one runs is picked at compile time by the request type.
            val response = client.post("$baseUrl/api/v1/license/email/code") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(LicenseEmailCodeRequest.serializer(), request))
            }
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(json.decodeFromString(LicenseEmailCodeResponse.serializer(), body))
            } else {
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

    /**
     * Sends LicenseEmailRecoveryRequest to the confirm path shared with the
     * EmailRecoveryConfirmationRequest overload below; like several methods here, a success
     * decodes as SupplierContactResponse.
     */
    override suspend fun confirmEmailRecovery(
        request: LicenseEmailRecoveryRequest,
    ): LicenseApiResult<SupplierContactResponse> =
        try {
            val response = client.post("$baseUrl/api/v1/license/email/confirm") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(request))
            }
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(json.decodeFromString<SupplierContactResponse>(body))
            } else {
                val errorResponse = runCatching { json.decodeFromString<ErrorResponse>(body) }.getOrNull()
                // The positional arguments follow the order used by the named calls elsewhere:
                // status code, then error, then currentDeviceId.
                LicenseApiResult.Rejected(response.status.value, errorResponse?.error, errorResponse?.currentDeviceId)
            }
        } catch (t: Throwable) {
            LicenseApiResult.CheckFailed(t)
        }

    // Posts the request as JSON; a non-success status becomes Rejected, a thrown error CheckFailed.
    override suspend fun requestEmailRecoveryCode(
        request: EmailRecoveryCodeRequest,
    ): LicenseApiResult<EmailRecoveryCodeResponse> = post("/api/v1/license/email/code", request)

    /**
     * The explicit type argument on runCatching types both Success and Rejected as
     * LicenseApiResult<SupplierContactResponse>, so getOrElse can return CheckFailed as the same
     * type.
     */
    override suspend fun confirmEmailRecovery(
        request: EmailRecoveryConfirmationRequest,
    ): LicenseApiResult<SupplierContactResponse> = runCatching<LicenseApiResult<SupplierContactResponse>> {
        val response = client.post("$baseUrl/api/v1/license/email/confirm") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(EmailRecoveryConfirmationRequest.serializer(), request))
        }
        // As in the other methods, a failure while reading the body is caught by the enclosing
        // runCatching.
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            LicenseApiResult.Success(json.decodeFromString(SupplierContactResponse.serializer(), body))
        } else {
            // An unparseable error body still yields a rejection, just without details
            val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), body) }.getOrNull()
            LicenseApiResult.Rejected(response.status.value, error?.error, error?.currentDeviceId)
        }
    }.getOrElse { error -> LicenseApiResult.CheckFailed(error) }

    /**
     * Posts to the checkout endpoint under /api/v1/payments rather than /api/v1/license, but error
     * replies are parsed into the same ErrorResponse and mapped the same way.
     */
    override suspend fun createRobokassaCheckout(
        request: RobokassaCheckoutRequest,
    ): LicenseApiResult<RobokassaCheckoutResponse> = try {
        val response = client.post("$baseUrl/api/v1/payments/robokassa/checkout") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(request))
        }
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            LicenseApiResult.Success(json.decodeFromString<RobokassaCheckoutResponse>(body))
        } else {
            // A body that is not a valid error payload still yields a rejection, just without details.
            val error = runCatching { json.decodeFromString<ErrorResponse>(body) }.getOrNull()
            LicenseApiResult.Rejected(
                response.status.value,
                error?.error,
                error?.currentDeviceId,
            )
        }
    } catch (throwable: Throwable) {
        LicenseApiResult.CheckFailed(throwable)
    }

    // Any failure along the way, including encoding and decoding, ends up as CheckFailed.
    override suspend fun robokassaPaymentStatus(request: RobokassaPaymentStatusRequest): LicenseApiResult<RobokassaPaymentStatusResponse> {
        return try {
            // Status checks go to a separate endpoint from checkout; each call is one independent
            // post, with no retry or caching here.
            val response = client.post("$baseUrl/api/v1/payments/robokassa/status") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(RobokassaPaymentStatusRequest.serializer(), request))
            }
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(json.decodeFromString(RobokassaPaymentStatusResponse.serializer(), body))
            } else {
                // The error body is optional; an unparsable one leaves the details empty.
                val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), body) }.getOrNull()
                LicenseApiResult.Rejected(response.status.value, error?.error, error?.currentDeviceId)
            }
        } catch (e: Throwable) {
            LicenseApiResult.CheckFailed(e)
        }
    }

    // Sends the purchase confirmation and maps the response to a success, a rejection, or a failed check.
    override suspend fun confirmPurchase(
        request: PurchaseConfirmationRequest
    ): LicenseApiResult<PurchaseConfirmationResponse> {
        return try {
            // The braces in ${baseUrl} change nothing; the URL is built as in the other methods.
            val response = client.post("${baseUrl}/api/v1/license/purchases/confirm") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(PurchaseConfirmationRequest.serializer(), request))
            }
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                // A 2xx reply that is not a valid PurchaseConfirmationResponse throws here and is
                // reported as CheckFailed by the catch below.
                LicenseApiResult.Success(json.decodeFromString(PurchaseConfirmationResponse.serializer(), body))
            } else {
                val parsed = runCatching {
                    json.decodeFromString(ErrorResponse.serializer(), body)
                }.getOrNull()
                LicenseApiResult.Rejected(response.status.value, parsed?.error, parsed?.currentDeviceId)
            }
        } catch (t: Throwable) {
            LicenseApiResult.CheckFailed(t)
        }
    }

    // Posts the activation request as JSON; a non-success status becomes Rejected with whatever
    // error details the body carries, and any thrown failure becomes CheckFailed.
    override suspend fun activateLicense(
        request: LicenseActivationRequest,
    ): LicenseApiResult<SupplierContactResponse> {
        return try {
            val response = client.post("$baseUrl/api/v1/license/licenses/activate") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(request))
            }
            // Reading the body can itself fail on a broken connection, which also ends as
            // CheckFailed.
            val body = response.bodyAsText()

            if (response.status.isSuccess()) {
                LicenseApiResult.Success(json.decodeFromString<SupplierContactResponse>(body))
            } else {
                // An empty or non-JSON error body still yields Rejected, with null error and
                // currentDeviceId, instead of falling through to CheckFailed.
                val error = runCatching {
                    json.decodeFromString<ErrorResponse>(body)
                }.getOrNull()
                LicenseApiResult.Rejected(
                    statusCode = response.status.value,
                    error = error?.error,
                    currentDeviceId = error?.currentDeviceId,
                )
            }
        } catch (e: Throwable) {
            LicenseApiResult.CheckFailed(e)
        }
    }

    // Posts a recovery request and maps the response to a LicenseApiResult.
    override suspend fun restoreLicense(request: LicenseRecoveryRequest): LicenseApiResult<SupplierContactResponse> =
        try {
            // The explicit HttpResponse type is the same type the other methods infer for
            // client.post.
            val response: HttpResponse = client.post("$baseUrl/api/v1/license/licenses/restore") {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(request))
            }
            val text = response.bodyAsText()
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(json.decodeFromString<SupplierContactResponse>(text))
            } else {
                val error = runCatching { json.decodeFromString<ErrorResponse>(text) }.getOrNull()
                LicenseApiResult.Rejected(
                    statusCode = response.status.value,
                    error = error?.error,
                    currentDeviceId = error?.currentDeviceId,
                )
            }
        } catch (error: Throwable) {
            LicenseApiResult.CheckFailed(error)
        }

    /** Posts a device transfer request to the license server. */
    override suspend fun transferDevice(request: DeviceTransferRequest): LicenseApiResult<SupplierContactResponse> = try {
        val response = client.post("$baseUrl/api/v1/license/devices/transfer") {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(DeviceTransferRequest.serializer(), request))
        }
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            LicenseApiResult.Success(
                json.decodeFromString(SupplierContactResponse.serializer(), body)
            )
        } else {
            val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), body) }.getOrNull()
            // Rejected keeps the server's currentDeviceId when the error body has one; otherwise
            // it is null, like every field of an unparsable body.
            LicenseApiResult.Rejected(response.status.value, error?.error, error?.currentDeviceId)
        }
    } catch (error: Throwable) {
        LicenseApiResult.CheckFailed(error)
    }

    /** Sends one JSON request and returns the typed success response or API failure. */
    private suspend inline fun <reified Request, reified Response> post(
        path: String,
        request: Request
    ): LicenseApiResult<Response> = try {
        // path is appended as is, so callers must pass it with a leading slash, as both call sites
        // do.
        val response = client.post("$baseUrl$path") {
            contentType(ContentType.Application.Json)
            // The Request serializer is resolved through the Json's serializers module from the
            // reified type at each inlined call site; a Request type with no serializer throws
            // here and ends as CheckFailed.
            setBody(json.encodeToString(json.serializersModule.serializer<Request>(), request))
        }
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            // Response is reified as well, so decoding uses the concrete type of the caller, such
            // as RegisterDeviceResponse or EmailRecoveryCodeResponse.
            LicenseApiResult.Success(json.decodeFromString<Response>(body))
        } else {
            val error = runCatching { json.decodeFromString<ErrorResponse>(body) }.getOrNull()
            LicenseApiResult.Rejected(response.status.value, error?.error, error?.currentDeviceId)
        }
    } catch (error: Throwable) {
        LicenseApiResult.CheckFailed(error)
    }

    /**
     * One Json instance is shared by every HttpLicenseApi and every call; it is only read, never
     * reconfigured.
     */
    private companion object {
        val json: Json = Json {
            // Extra fields in a reply are skipped instead of failing decoding, so a reply carrying
            // fields this code does not know still decodes as Success.
            ignoreUnknownKeys = true
            // Null properties are left out when encoding, and missing nullable fields decode as
            // null, which lets ErrorResponse parse bodies that lack error or currentDeviceId.
            explicitNulls = false
            // Default values are encoded.
            encodeDefaults = true
        }
    }
}
