/*
 * Holds one supplier's offer and derives the values used to identify and sort it. The id joins
 * supplier and offer key, while price, delivery and reject values become Doubles, with missing
 * delivery or reject data mapped to Double.MAX_VALUE so such offers sort after known ones.
 */
package ru.rallerel.core.offers

import java.util.Locale

data class SupplierOffer(
    val supplierID: String,
    val supplierName: String,
    val supplierOfferKey: String,
    val internalOfferKey: String? = null,
    val brand: String,
    val article: String,
    val name: String,
    val price: String,
    val currency: String,
    val availableQuantity: Int?,
    val minimumQuantity: Int?,
    val packageQuantity: Int?,
    val warehouse: String?,
    val deliveryDescription: String?,
    val deliveryDateEpochMillis: Long?,
    val rejectRate: String?,
    val isReturnable: Boolean?,
    val updatedAtEpochMillis: Long,
    val rowHighlightColor: String? = null,
    val rawPayload: String? = null
) {
    /**
     * Prefers the internal key when set, so supplier "S1" with keys "A" and null gives "S1|A".
     */
    val id: String
        get() = "$supplierID|${internalOfferKey ?: supplierOfferKey}"

    /**
     * Throws NumberFormatException when price is not numeric text.
     */
    val priceSortValue: Double
        get() = price.toDouble()

    // Days until delivery: taken from a description like "<number> <day unit>",
    // otherwise from the delivery date in whole days, otherwise Double.MAX_VALUE.
    fun deliverySortValue(nowEpochMillis: Long): Double {
        deliveryDescription?.let { description ->
            val parts = description.trim().lowercase(Locale.ROOT).split(Regex("\\s+"))
            if (parts.size >= 2) {
                val value = parts[0].toDoubleOrNull()
                val unit = parts[1]
                if (value != null && (unit.startsWith("дн") || unit.startsWith("дня") || unit.startsWith("дней"))) {
                    return value
                }
            }
        }

        return deliveryDateEpochMillis?.let { date ->
            val millisPerDay = 24L * 60L * 60L * 1000L
            // Compares UTC day numbers rather than elapsed time, so a date at 23:00 of day 3
            // against now at 01:00 of day 2 gives 1.
            val days = Math.floorDiv(date, millisPerDay) - Math.floorDiv(nowEpochMillis, millisPerDay)
            // Dates already past count as 0 days.
            days.coerceAtLeast(0L).toDouble()
        } ?: Double.MAX_VALUE
    }

    val rejectsSortValue: Double
        get() = rejectRate?.toDouble() ?: Double.MAX_VALUE
}
