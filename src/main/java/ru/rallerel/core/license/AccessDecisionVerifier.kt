/*
 * Contract for checking a Base64 signature against payload bytes.
 */
package ru.rallerel.core.license

interface AccessDecisionVerifier {
    fun verify(
        payload: ByteArray,
        signatureBase64: String,
    ): Boolean
}
