/*
 * Immutable value holder for details about a candidate supplier, compared and copied by value as a
 * data class.
 */
package ru.rallerel.core.feedback

/**
 * Every field defaults to an empty string or false, so SupplierCandidateFeedback() builds a blank
 * instance that copy can fill in field by field.
 */
data class SupplierCandidateFeedback(
    val supplierName: String = "",
    val website: String = "",
    val region: String = "",
    val hasAccount: Boolean = false,
    val integrationInfo: String = "",
    val documentationURL: String = "",
    val integrationContact: String = "",
)
