/*
 * Converts a FeedbackDraft into a serializable request body, copying its text and version fields
 * directly and, when the draft has a supplier candidate, duplicating that supplier's details into
 * nested metadata.
 */
package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackRequest(
    val category: String,
    val message: String,
    val contact: String?,
    val appVersion: String,
    val osVersion: String,
    val supplierContext: String?,
    val metadata: FeedbackMetadata,
) {
    companion object {
        /**
         * Category is sent as its rawValue string, and the remaining fields are copied unchanged
         * from the draft.
         */
        fun from(feedback: FeedbackDraft): FeedbackRequest {
            // Read once so the same candidate feeds both supplierContext and the nested supplier
            // metadata.
            val supplier = feedback.supplierCandidate

            return FeedbackRequest(
                category = feedback.category.rawValue,
                message = feedback.message,
                contact = feedback.contact,
                appVersion = feedback.appVersion,
                osVersion = feedback.osVersion,
                supplierContext = supplier?.supplierName,
                metadata = FeedbackMetadata(
                    subject = feedback.subject,
                    supplier = supplier?.let {
                        SupplierMetadata(
                            name = it.supplierName,
                            website = it.website,
                            region = it.region,
                            hasAccount = it.hasAccount,
                            integrationInfo = it.integrationInfo,
                            documentationURL = it.documentationURL,
                            integrationContact = it.integrationContact,
                        )
                    },
                ),
            )
        }
    }
}
