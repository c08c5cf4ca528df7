/*
 * Builds a text payload of key=value lines from a request ID, a device ID and the fields of a
 * SupplierContactResponse, then encodes it to UTF-8 bytes. Every value is checked first, and an
 * empty value or one holding CR or LF throws IllegalArgumentException. That check keeps each field
 * on its own line, so one value cannot forge another line.
 */
package ru.rallerel.core.license

object AccessDecision {
    /**
     * Written as the first line of every payload, ahead of the fields.
     */
    private const val DOMAIN: String = "rallerel-access-decision-v1"

    fun payload(
        requestId: String,
        deviceId: String,
        response: SupplierContactResponse,
    ): ByteArray {
        requireField("requestId", requestId)
        requireField("deviceId", deviceId)
        requireField("accessState", response.accessState.name)
        requireField("trialId", response.trialId)
        requireField(
            "trialActivatedAt",
            response.trialActivatedAt,
        )
        requireField(
            "trialExpiresAt",
            response.trialExpiresAt,
        )
        requireField("serverTime", response.serverTime)

        return buildString {
            appendLine(DOMAIN)
            appendLine("requestId=$requestId")
            appendLine("deviceId=$deviceId")
            appendLine("accessState=${response.accessState.name}")
            appendLine("trialId=${response.trialId}")
            appendLine(
                "trialActivatedAt=${response.trialActivatedAt}",
            )
            appendLine(
                "trialExpiresAt=${response.trialExpiresAt}",
            )
            // The last field has no trailing newline, and any change to field order or separators
            // changes the bytes produced.
            append("serverTime=${response.serverTime}")
        }.encodeToByteArray()
    }

    private fun requireField(name: String, value: String) {
        require(value.isNotEmpty() &&
            !value.contains('\r') &&
            !value.contains('\n')) {
            "$name must not be empty or contain CR/LF"
        }
    }
}
