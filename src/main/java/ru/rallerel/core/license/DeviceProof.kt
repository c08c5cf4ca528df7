package ru.rallerel.core.license

/**
 * Builds the canonical byte payload signed for device challenge-response proof.
 *
 * Fields are separated by LF and each value is inserted verbatim after fixed key names.
 * Values must not contain CR or LF, otherwise two distinct `(deviceId, challengeId, challenge)`
 * tuples could yield the same signed bytes.
 */
object DeviceProof {
    /**
     * Domain line keeps these signatures from matching other payloads signed with the same key.
     */
    private const val DEVICE_PROOF_DOMAIN = "rallerel-device-proof-v1"

    fun payload(
        deviceId: String,
        challengeId: String,
        challenge: String,
    ): ByteArray {
        requireField("deviceId", deviceId)
        requireField("challengeId", challengeId)
        requireField("challenge", challenge)

        val normalized =
            buildString {
                append(DEVICE_PROOF_DOMAIN).append('\n')
                append("deviceId=").append(deviceId).append('\n')
                append("challengeId=").append(challengeId).append('\n')
                // Example: d1, c1, x yields four LF-separated lines with no trailing LF.
                append("challenge=").append(challenge)
            }

        // UTF-8 bytes; the verifier must rebuild them identically.
        return normalized.encodeToByteArray()
    }

    private fun requireField(
        name: String,
        value: String,
    ) {
        require(value.isNotEmpty()) { "$name must not be empty" }
        require('\r' !in value && '\n' !in value) { "$name must not contain CR or LF" }
    }
}
