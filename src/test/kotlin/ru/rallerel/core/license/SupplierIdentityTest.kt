/*
 * Checks the hashing in SupplierIdentity. The AutoEuro digest of a key list is 64 lowercase hex
 * characters and stays the same whatever the key order, repeats, or padded and blank keys. Digests
 * of the same canonical bytes differ between supplier ids.
 */
package ru.rallerel.core.license

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class SupplierIdentityTest {
    @Test
    fun autoEuroDigestIgnoresOrderRepeatsAndBlanks() {
        val digest = SupplierIdentity.autoEuroDigestHex(listOf("k2", "k1"))
        assertTrue(Regex("[0-9a-f]{64}").matches(digest))
        assertEquals(digest, SupplierIdentity.autoEuroDigestHex(listOf(" k1", "k2", "k1", " ")))
        assertNotEquals(digest, SupplierIdentity.autoEuroDigestHex(listOf("k1")))
        // These must differ, so the keys "ab","c" and "a","bc" may not hash to the same joined
        // text; a list holding only blank keys is refused.
        assertNotEquals(SupplierIdentity.autoEuroDigestHex(listOf("ab", "c")), SupplierIdentity.autoEuroDigestHex(listOf("a", "bc")))
        assertFailsWith<IllegalArgumentException> { SupplierIdentity.autoEuroDigestHex(listOf(" ")) }
    }

    @Test
    fun theSameIdentityDiffersAcrossSuppliers() {
        val canonical = "42".encodeToByteArray()
        assertEquals(SupplierIdentity.autopiterDigestHex(" 42 "), SupplierIdentity.digestHex("autopiter", canonical))
        assertNotEquals(SupplierIdentity.digestHex("autoeuro", canonical), SupplierIdentity.digestHex("autopiter", canonical))
    }
}
