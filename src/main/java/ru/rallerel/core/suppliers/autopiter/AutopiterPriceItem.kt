/*
 * Holds one price offer built by AutopiterXMLParser; each nullable field is null when its source
 * value is missing, blank or unparseable, and the sale price is kept as text.
 */
package ru.rallerel.core.suppliers.autopiter

data class AutopiterPriceItem(
    val detailUID: String,
    val sellerID: Int?,
    val number: String,
    val shortNumber: String?,
    val catalogName: String,
    val name: String,
    val availableQuantity: Int?,
    val minimumQuantity: Int?,
    val salePrice: String,
    val daysSupply: Int?,
    val deliveryDateEpochMillis: Long?,
    val region: String?,
    val successfulOrdersPercent: String?,
    val currency: String,
)
