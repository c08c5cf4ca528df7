/*
 * Holds one feedback's category, text and app/OS versions; contact and supplier candidate may be
 * null.
 */
package ru.rallerel.core.feedback

data class FeedbackDraft(
    val category: FeedbackCategory,
    val subject: String,
    val message: String,
    val contact: String?,
    val supplierCandidate: SupplierCandidateFeedback?,
    val appVersion: String,
    val osVersion: String,
)
