/*
 * Order payload; the builder fills it with wait_all_goods set to 1, a fixed comment and no
 * delivery date.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroOrderDraft(
    val delivery_key: String,
    val payer_key: String,
    val stock_items: List<AutoEuroOrderDraftItem>,
    val wait_all_goods: Int,
    val comment: String,
    val delivery_date: String?
)
