/*
 * Holds the metadata for one supplier: its capability bits, its credential inputs and whether it
 * needs an IP whitelist.
 */
package ru.rallerel.core.suppliers

data class SupplierDescriptor(
    val id: String,
    val displayName: String,
    val capabilities: SupplierCapabilities,
    val credentialFields: List<SupplierCredentialField>,
    val requiresIPWhitelist: Boolean,
)
