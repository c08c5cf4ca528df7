/*
 * Bundles a draft with payer and delivery names, line and quantity counts, and a total.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroOrderPreview(
    val draft: AutoEuroOrderDraft,
    val payerName: String,
    val deliveryName: String,
    val itemCount: Int,
    val totalQuantity: Int,
    val total: Double,
)
