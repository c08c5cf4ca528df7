/*
 * Tests the licence client classes through one MockEngine: HttpLicenseApi, DeviceRegistration,
 * LicenseAccessCheck, LicenseSearchGate, the management coordinator and supplier contact. Each
 * request's path and JSON body is appended to calls. The engine answers from answers by path, then
 * from fallback, and throws IOException when both are null. Tests change answers, fallback or
 * device.deviceId before acting, then check the call order, the bodies and the result types.
 * Device signs by Base64-encoding the payload itself, so expected signatures can be computed in
 * advance.
 */
package ru.rallerel.core.license

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The MockEngine plays a licence server that registers devices and hands out challenges, but never
 * grants access: it refuses, or sends a decision whose signature no verifier here accepts.
 */
class LicenseClientTest {
    /**
     * deviceId starts null, so the first registering call in a test posts to devices/register
     * unless the test sets the id first.
     */
    private class Device(var deviceId: String? = null) : DeviceIdentityProvider {
        override val platform = DevicePlatform.ANDROID
        override suspend fun publicKeySpkiBase64() = "device-key"
        override suspend fun identity() = deviceId?.let { DeviceIdentity(it, platform, "device-key") }
        override suspend fun bindDeviceId(deviceId: String) { this.deviceId = deviceId }
        override suspend fun sign(payload: ByteArray): String = Base64.getEncoder().encodeToString(payload)
    }

    private val calls = mutableListOf<Pair<String, JsonObject>>()
    /**
     * By default only registration, challenges and the Robokassa status succeed. Every other path
     * gets the 403 fallback.
     */
    private val answers = mutableMapOf(
        "/api/v1/license/devices/register" to (HttpStatusCode.OK to """{"deviceId":"dev-1","platform":"ANDROID","status":"ACTIVE"}"""),
        "/api/v1/license/challenges" to (HttpStatusCode.OK to """{"challengeId":"ch-1","challenge":"nonce"}"""),
        "/api/v1/payments/robokassa/status" to (HttpStatusCode.OK to """{"transactionId":"tx-1","state":"UNPAID"}"""),
    )
    // Null makes the engine throw for every path without an answer.
    private var fallback: Pair<HttpStatusCode, String>? = HttpStatusCode.Forbidden to """{"error":"no licence","currentDeviceId":"dev-0"}"""
    /**
     * This is the result the 403 fallback decodes to: status, error text and currentDeviceId.
     */
    private val refused = LicenseApiResult.Rejected(403, "no licence", "dev-0")

    private val api = HttpLicenseApi(HttpClient(MockEngine { request ->
        val path = request.url.encodedPath
        calls += path to Json.parseToJsonElement((request.body as TextContent).text).jsonObject
        // answers wins over fallback, and a null fallback turns an unanswered path into a
        // transport failure.
        val (status, body) = answers[path] ?: fallback ?: throw IOException("offline")
        respond(body, status)
    }), "https://licence.test/")
    private val device = Device()
    /**
     * The counter is a field of the test instance and starts at 0, so the first request id in a
     * test is "req-1".
     */
    private var lastRequestId = 0
    private val ids = object : RequestIdProvider {
        override fun newRequestId() = "req-${++lastRequestId}"
    }
    private val verified = mutableListOf<String>()
    private val verifier = object : AccessDecisionVerifier {
        // The verifier always refuses, recording each payload as text so its exact bytes can be
        // checked.
        override fun verify(payload: ByteArray, signatureBase64: String) = false.also { verified += payload.decodeToString() }
    }
    private val registration = DeviceRegistration(api, device)
    private val accessCheck = LicenseAccessCheck(api, device, ids, verifier)
    /**
     * The same well-formed digest is used for restore, transfer and supplier contact. Uppercase or
     * truncated forms are refused, as a later test shows.
     */
    private val digest = SupplierIdentity.autopiterDigestHex("42")
    /**
     * Device signs by Base64-encoding the payload, so this is the signature the device should send
     * for the id and challenge the engine hands out: dev-1, ch-1 and "nonce".
     */
    private val proofSignature = Base64.getEncoder().encodeToString(DeviceProof.payload("dev-1", "ch-1", "nonce"))

    /**
     * This makes the path answer 200 with DECISION, whose signature "forged" the verifier refuses.
     */
    private fun decide(path: String) {
        answers[path] = HttpStatusCode.OK to DECISION
    }

    /**
     * Runs twelve calls in a fixed order, and the tests below rely on these indexes. The emails
     * carry spaces and mixed case to show how each call normalises them.
     */
    private suspend fun everyCall(): List<LicenseApiResult<*>> =
        with(LicenseManagementCoordinator(api, api, registration, device, ids, verifier)) {
            listOf(
                requestEmailCode(" Me@Mail.ru "),
                requestEmailRecoveryCode(" Me@Mail.ru "),
                recoverByEmail(" Me@Mail.ru ", " 123 ", true),
                recoverByEmail("Me@Mail.ru", "123", EmailRecoveryOperation.RESTORE),
                checkoutWebsite(" Me@Mail.ru "),
                websitePaymentStatus("tx-1"),
                confirm(PurchaseChannel.RUSTORE, "tx-2"),
                activate("p-1"),
                restore(PurchaseChannel.GOOGLE_PLAY, "tx-3", "autopiter", digest),
                transfer(PurchaseChannel.WEBSITE, "tx-4", "autopiter", digest, "old-dev"),
                accessCheck.check(),
                SupplierLicenseCoordinator(registration, LicenseSupplierContact(api, device, ids, verifier))
                    .successfulContact("autopiter", digest),
            )
        }

    @Test
    fun registrationPostsTheKeyOnceAndBindsTheReturnedId() = runTest {
        assertEquals(LicenseApiResult.Success(DeviceIdentity("dev-1", DevicePlatform.ANDROID, "device-key")), registration.ensureRegistered())
        // The device already holds dev-1, so the second call sends no request and calls stays at
        // one entry.
        registration.ensureRegistered()

        val (path, body) = calls.single()
        assertEquals("/api/v1/license/devices/register", path)
        assertEquals("ANDROID" to "device-key", body.text("platform") to body.text("publicKeySpkiBase64"))
        assertEquals("dev-1", device.deviceId)
    }

    @Test
    fun refusedOrMismatchedRegistrationBindsNothing() = runTest {
        // A 409 reply with an error decodes to Rejected(409, "key in use"), and no id is bound.
        answers["/api/v1/license/devices/register"] = HttpStatusCode.Conflict to """{"error":"key in use"}"""
        assertEquals(LicenseApiResult.Rejected(409, "key in use"), registration.ensureRegistered())

        // The server now answers WINDOWS for an ANDROID device. Registration throws
        // IllegalArgumentException, and deviceId stays null.
        answers["/api/v1/license/devices/register"] = HttpStatusCode.OK to """{"deviceId":"dev-1","platform":"WINDOWS","status":"ACTIVE"}"""
        assertFailsWith<IllegalArgumentException> { registration.ensureRegistered() }
        assertNull(device.deviceId)
    }

    @Test
    fun accessCheckSignsTheChallengeAndDropsAnUnverifiedDecision() = runTest {
        device.deviceId = "dev-1"
        decide("/api/v1/license/access/check")

        // The flow is a challenge, then a signed access check. The decision comes back but fails
        // verification, so the result is CheckFailed.
        assertIs<LicenseApiResult.CheckFailed>(accessCheck.check())
        assertEquals(listOf("/api/v1/license/challenges", "/api/v1/license/access/check"), calls.map { it.first })
        val body = calls.last().second
        assertEquals(listOf("req-1", "dev-1", "ch-1", "nonce", proofSignature),
            listOf("requestId", "deviceId", "challengeId", "challenge", "signatureBase64").map { body.text(it) })
        val decision = Json.decodeFromString<SupplierContactResponse>(DECISION)
        // The verifier received AccessDecision.payload built from req-1, dev-1 and the decoded
        // decision.
        assertEquals(AccessDecision.payload("req-1", "dev-1", decision).decodeToString(), verified.single())
    }

    @Test
    fun searchGateThrowsTheServerTextOrTheStatus() = runTest {
        val gate = LicenseSearchGate(registration, accessCheck)
        // The gate first registers the device, binding dev-1. The 403 fallback then throws
        // IllegalStateException carrying the server's "no licence" text.
        assertEquals("no licence", assertFailsWith<IllegalStateException> { gate.requireSearchAccess() }.message)
        assertEquals("dev-1", device.deviceId)

        answers["/api/v1/license/access/check"] = HttpStatusCode.PaymentRequired to ""
        // When the body has no error text, the message names the status instead, 402 here. A
        // decision with a bad signature gets its own fixed message.
        assertEquals("License server rejected access check (402).", assertFailsWith<IllegalStateException> { gate.requireSearchAccess() }.message)
        decide("/api/v1/license/access/check")
        assertEquals("Invalid access decision signature", assertFailsWith<IllegalStateException> { gate.requireSearchAccess() }.message)
    }

    @Test
    fun supplierContactChecksTheDigestBeforeAnyCall() = runTest {
        device.deviceId = "dev-1"
        val coordinator = SupplierLicenseCoordinator(registration, LicenseSupplierContact(api, device, ids, verifier))
        // Both malformed digests are refused before any request, so calls stays empty.
        assertFailsWith<IllegalArgumentException> { coordinator.successfulContact("autopiter", digest.uppercase()) }
        assertFailsWith<IllegalArgumentException> { coordinator.successfulContact("autopiter", digest.drop(1)) }
        assertTrue(calls.isEmpty())

        decide("/api/v1/license/suppliers/contact")
        assertIs<LicenseApiResult.CheckFailed>(coordinator.successfulContact("autopiter", digest))
        val body = calls.last().second
        assertEquals("autopiter" to digest, body.text("supplierId") to body.text("identityDigestHex"))
    }

    @Test
    fun refusedRegistrationNeverContactsTheSupplierEndpoint() = runTest {
        answers["/api/v1/license/devices/register"] = HttpStatusCode.Forbidden to """{"error":"blocked"}"""
        val contact = SupplierLicenseCoordinator(registration, LicenseSupplierContact(api, device, ids, verifier))
        // Refused registration is returned as is, and only the register path is called.
        assertEquals(LicenseApiResult.Rejected(403, "blocked"), contact.successfulContact("autopiter", digest))
        assertEquals(listOf("/api/v1/license/devices/register"), calls.map { it.first })
    }

    @Test
    fun eachManagementCallReachesItsPathWithItsRequest() = runTest {
        val unpaid = LicenseApiResult.Success(RobokassaPaymentStatusResponse("tx-1", "UNPAID"))
        // Only the status call succeeds; the other eleven come back as the refused fallback.
        assertEquals(List(5) { refused } + unpaid + List(6) { refused }, everyCall())

        // Challenge fetches are filtered out, leaving thirteen bodies. The first recoverByEmail
        // registers the device, which puts devices/register at index 2. Recovery codes share the
        // email/code path with plain codes.
        val sent = calls.filter { it.first != "/api/v1/license/challenges" }
        assertEquals(
            listOf("email/code", "email/code", "devices/register", "email/confirm", "email/confirm").map { "/api/v1/license/$it" } +
                listOf("checkout", "status").map { "/api/v1/payments/robokassa/$it" } +
                listOf("purchases/confirm", "licenses/activate", "licenses/restore", "devices/transfer", "access/check", "suppliers/contact")
                    .map { "/api/v1/license/$it" },
            sent.map { it.first },
        )
        val bodies = sent.map { it.second }
        // Email codes keep the case and lose the spaces, and the codes are trimmed to "123".
        // Checkout lowercases the email.
        assertEquals(List(2) { "Me@Mail.ru" }, bodies.slice(0..1).map { it.text("email") })
        // Passing true gives the TRANSFER operation, and EmailRecoveryOperation.RESTORE gives
        // "RESTORE".
        assertEquals(listOf("TRANSFER", "RESTORE"), bodies.slice(3..4).map { it.text("operation") })
        assertEquals(List(2) { "123" }, bodies.slice(3..4).map { it.text("code") })
        assertEquals("me@mail.ru", bodies[5].text("buyerEmail"))
        assertEquals("tx-1", bodies[6].text("transactionId"))
        assertEquals("RUSTORE" to "tx-2", bodies[7].text("channel") to bodies[7].text("transactionId"))
        assertEquals("p-1", bodies[8].text("purchaseId"))
        assertEquals(listOf("GOOGLE_PLAY", "tx-3", "autopiter", digest),
            listOf("channel", "transactionId", "supplierId", "identityDigestHex").map { bodies[9].text(it) })
        assertEquals("WEBSITE" to "old-dev", bodies[10].text("channel") to bodies[10].text("fromDeviceId"))
        // Every body from index 3 on carries dev-1 and the proof signature, checkout and status
        // included.
        assertTrue(bodies.drop(3).all { it.text("deviceId") == "dev-1" && it.text("signatureBase64") == proofSignature })
    }

    @Test
    fun managementDropsAnUnverifiedDecision() = runTest {
        // With signed decisions on these six paths, results 2–3 and 7–11 fail verification. The
        // unsigned calls keep their earlier results.
        listOf("email/confirm", "licenses/activate", "licenses/restore", "devices/transfer", "access/check", "suppliers/contact")
            .forEach { decide("/api/v1/license/$it") }
        val results = everyCall()
        assertTrue(results.slice(2..3).plus(results.slice(7..11)).all { it is LicenseApiResult.CheckFailed })
    }

    @Test
    fun httpLicenseApiRejectsWithoutDetailsOrFailsTheCheck() = runTest {
        device.deviceId = "dev-1"
        // A 500 reply with a non-JSON body gives Rejected(500, null, null). An empty 200 object
        // gives CheckFailed, and so does a thrown IOException once fallback is null. The status
        // path keeps its Success answer.
        fallback = HttpStatusCode.InternalServerError to "oops"
        assertTrue(everyCall().all { it == LicenseApiResult.Rejected(500, null, null) || it is LicenseApiResult.Success })
        fallback = HttpStatusCode.OK to "{}"
        assertTrue(everyCall().all { it is LicenseApiResult.CheckFailed || it is LicenseApiResult.Success })
        fallback = null
        assertTrue(everyCall().all { it is LicenseApiResult.CheckFailed || it is LicenseApiResult.Success })

        // With no answers and no fallback, even registration and challenge creation return
        // CheckFailed rather than throwing.
        answers.clear()
        assertIs<LicenseApiResult.CheckFailed>(api.registerDevice(RegisterDeviceRequest(DevicePlatform.ANDROID, "device-key")))
        assertIs<LicenseApiResult.CheckFailed>(api.createChallenge(CreateChallengeRequest("dev-1")))
    }

    /**
     * Returns null when the key is absent.
     */
    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content

    private companion object {
        /**
         * DECISION decodes as a SupplierContactResponse. Its signature "forged" is one that no
         * verifier here accepts.
         */
        const val DECISION =
            """{"accessState":"LICENSE_ACTIVE","trialId":"t-1","trialActivatedAt":"2026-12-01T00:00:00Z","trialExpiresAt":"2026-12-15T00:00:00Z","serverTime":"2026-12-17T00:00:00Z","decisionSignatureBase64":"forged"}"""
    }
}
