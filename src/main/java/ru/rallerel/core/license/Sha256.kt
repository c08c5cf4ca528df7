package ru.rallerel.core.license

import java.security.MessageDigest

internal object Sha256 {
    /**
     * A new MessageDigest per call, so concurrent callers share no state.
     */
    fun digest(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(input)
}
