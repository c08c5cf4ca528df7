/*
 * Describes one credential input, pairing a title and a Text or Secret kind with its
 * credentialKey.
 */
package ru.rallerel.core.suppliers

data class SupplierCredentialField(
    val id: String,
    val title: String,
    val kind: Kind,
    val credentialKey: String,
) {
    enum class Kind { Text, Secret }
}
