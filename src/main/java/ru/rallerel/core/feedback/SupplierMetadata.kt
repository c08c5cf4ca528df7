/*
 * Holds a supplier's descriptive details as an immutable record that kotlinx.serialization can
 * encode and decode.
 */
package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

/**
 * Encoded keys follow the property names, so renaming a property changes the serialized form.
 */
@Serializable
internal data class SupplierMetadata(
    val name: String,
    val website: String,
    val region: String,
    val hasAccount: Boolean,
    val integrationInfo: String,
    val documentationURL: String,
    val integrationContact: String
)
