/*
 * Holds the outcome of a connection check together with a message. The factories set isConnected,
 * and only connected can attach an identity digest, so results built by failed have a null digest.
 */
package ru.rallerel.core.suppliers

data class SupplierConnectionResult(
    val isConnected: Boolean,
    val message: String,
    val identityDigestHex: String? = null,
) {
    companion object {
        fun connected(message: String, identityDigestHex: String? = null): SupplierConnectionResult {
            return SupplierConnectionResult(
                isConnected = true,
                message = message,
                identityDigestHex = identityDigestHex,
            )
        }

        fun failed(message: String): SupplierConnectionResult {
            return SupplierConnectionResult(isConnected = false, message = message)
        }
    }
}
