/*
 * Turns a supplier account identity into a lowercase hex SHA-256 digest. Each supplier entry point
 * first reduces its raw identity to canonical bytes and rejects empty input, then digestHex hashes
 * a fixed domain tag followed by the supplier id and those bytes, each added through
 * appendLengthPrefixed.
 */
package ru.rallerel.core.license

object SupplierIdentity {
    private const val DomainSeparator = "rallerel-supplier-identity-v1"

    fun autoEuroDigestHex(payerKeys: Iterable<String>): String {
        // Trimming, dropping blanks, removing duplicates and sorting makes the digest ignore order
        // and repeats: [" b", "a", "a"] and ["a", "b"] yield the same key list.
        val keys = payerKeys.asSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .sorted()
            .toList()
        require(keys.isNotEmpty()) { "AutoEuro supplier identity requires payer_key" }
        return digestHex(
            supplierId = "autoeuro",
            canonicalIdentity = ByteAccumulator().apply {
                keys.forEach { appendLengthPrefixed(it.encodeToByteArray()) }
            }.toByteArray(),
        )
    }

    fun autopiterDigestHex(userID: String): String {
        val canonical = userID.trim().encodeToByteArray()
        require(canonical.isNotEmpty()) { "Autopiter supplier identity requires UserID" }
        return digestHex("autopiter", canonical)
    }

    internal fun digestHex(
        supplierId: String,
        canonicalIdentity: ByteArray,
    ): String {
        val input = ByteAccumulator()
            .append(DomainSeparator.encodeToByteArray())
            .appendLengthPrefixed(supplierId.encodeToByteArray())
            .appendLengthPrefixed(canonicalIdentity)
            .toByteArray()
        return Sha256.digest(input).toHex()
    }
}

private fun ByteArray.toHex(): String {
    val digits = "0123456789abcdef"
    return buildString(size * 2) {
        for (byte in this@toHex) {
            // Masking with 0xff maps signed bytes to 0..255, so -1 becomes 255 and is written as
            // "ff".
            val value = byte.toInt() and 0xff
            append(digits[value ushr 4])
            append(digits[value and 0x0f])
        }
    }
}
