/*
 * Turns XML text into catalog and price item lists. catalogItems and priceItems each name the
 * element that wraps one record and pass a builder to parseItems, which opens a streaming reader
 * and hands it to readItems. readItems collects each record's leaf elements into a name-to-text
 * map and calls the builder once per record, keeping only non-null results. Reading failures
 * surface as AutopiterException.InvalidSOAPResponse, and delivery dates are turned into UTC epoch
 * milliseconds by hand.
 */
package ru.rallerel.core.suppliers.autopiter

import nl.adaptivity.xmlutil.EventType
import nl.adaptivity.xmlutil.XmlReader
import nl.adaptivity.xmlutil.XmlStreaming

object AutopiterXMLParser {
    fun catalogItems(xml: String): List<AutopiterCatalogItem> = parseItems(xml, "SearchCatalogModel") { values ->
        val articleID = values["ArticleId"]?.toLongOrNull() ?: return@parseItems null
        AutopiterCatalogItem(
            articleID = articleID,
            catalogName = values["CatalogName"].orEmpty(),
            name = values["Name"].orEmpty(),
            number = values["Number"].orEmpty(),
            salesRating = values["SalesRating"]?.toIntOrNull(),
        )
    }

    fun priceItems(xml: String): List<AutopiterPriceItem> = parseItems(xml, "PriceSearchModel") { values ->
        val detailUID = values["DetailUid"].nonEmpty() ?: return@parseItems null
        val price = values["SalePrice"].nonEmpty() ?: return@parseItems null
        // The price must parse as a Double but is stored as the trimmed text, so "1250.50" stays
        // "1250.50".
        if (price.toDoubleOrNull() == null) return@parseItems null

        // The success percentage is kept only when numeric, and the currency falls back to RUB
        // when missing or blank.
        AutopiterPriceItem(
            detailUID = detailUID,
            sellerID = values["SellerId"]?.toIntOrNull(),
            number = values["Number"].orEmpty(),
            shortNumber = values["ShotNumber"].nonEmpty(),
            catalogName = values["CatalogName"].orEmpty(),
            name = values["Name"].orEmpty(),
            availableQuantity = values["NumberOfAvailable"]?.toIntOrNull(),
            minimumQuantity = values["MinNumberOfSales"]?.toIntOrNull(),
            salePrice = price,
            daysSupply = values["NumberOfDaysSupply"]?.toIntOrNull(),
            deliveryDateEpochMillis = parseAutopiterDate(values["DeliveryDate"]),
            region = values["Region"].nonEmpty(),
            successfulOrdersPercent = values["SuccessfulOrdersProcent"].nonEmpty()?.takeIf { it.toDoubleOrNull() != null },
            currency = values["CurrencyName"].nonEmpty() ?: "RUB",
        )
    }

    private fun <T> parseItems(
        xml: String,
        itemElement: String,
        build: (Map<String, String>) -> T?,
    ): List<T> {
        // Blank input yields an empty list without opening a reader.
        if (xml.isBlank()) return emptyList()

        val reader = try {
            XmlStreaming.newReader(xml)
        } catch (error: Throwable) {
            // Errors are wrapped with their message, or with the item element name when the
            // message is null.
            throw AutopiterException.InvalidSOAPResponse(error.message ?: itemElement)
        }

        return try {
            readItems(reader = reader, itemElement = itemElement, build = build)
        } catch (error: AutopiterException.InvalidSOAPResponse) {
            // An already-wrapped error is rethrown as it is, so it is not wrapped twice.
            throw error
        } catch (error: Throwable) {
            throw AutopiterException.InvalidSOAPResponse(error.message ?: itemElement)
        } finally {
            // The reader is closed on success and on every failure.
            reader.close()
        }
    }

    private fun <T> readItems(
        reader: XmlReader,
        itemElement: String,
        build: (Map<String, String>) -> T?,
    ): List<T> {
        val items = mutableListOf<T>()
        // These four variables hold one record's state and are reset at each record start and end,
        // so nothing carries over between records.
        var insideItem = false
        var currentField: String? = null
        var currentText = StringBuilder()
        var values = mutableMapOf<String, String>()

        while (reader.hasNext()) {
            when (reader.next()) {
                EventType.START_ELEMENT -> {
                    val localName = reader.localName
                    // Matching uses the local name only, so namespace prefixes are ignored; an
                    // element with the item name nested inside a record restarts it and discards
                    // what was collected.
                    if (localName == itemElement) {
                        insideItem = true
                        currentField = null
                        currentText = StringBuilder()
                        values = mutableMapOf()
                    } else if (insideItem) {
                        // For nested elements only the innermost is stored: its end clears
                        // currentField, so the outer element's end then matches nothing.
                        currentField = localName
                        currentText = StringBuilder()
                    }
                }

                EventType.TEXT,
                EventType.CDSECT -> {
                    if (insideItem && currentField != null) {
                        // One value may arrive as several text or CDATA events, so the pieces are
                        // concatenated.
                        currentText.append(reader.text)
                    }
                }

                EventType.END_ELEMENT -> {
                    if (!insideItem) continue
                    val localName = reader.localName
                    if (localName == itemElement) {
                        // A record the builder rejects with null is left out.
                        build(values)?.let(items::add)
                        insideItem = false
                        currentField = null
                        currentText = StringBuilder()
                        values = mutableMapOf()
                    } else if (localName == currentField) {
                        // Empty values are not stored, so a blank field reads as missing; a
                        // repeated field name keeps its last value.
                        val value = currentText.toString().trim()
                        if (value.isNotEmpty()) {
                            values[localName] = value
                        }
                        currentField = null
                        currentText = StringBuilder()
                    }
                }

                else -> Unit
            }
        }

        // A record still open when the document ends is not returned.
        return items
    }

    private fun String?.nonEmpty(): String? = this?.trim()?.takeIf(String::isNotEmpty)

    private fun parseAutopiterDate(value: String?): Long? {
        val normalized = value.nonEmpty() ?: return null
        // Only the exact form yyyy-MM-ddTHH:mm:ss matches; a fraction or zone suffix gives null.
        val match = DATE_PATTERN.matchEntire(normalized) ?: return null
        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt()
        val day = match.groupValues[3].toInt()
        val hour = match.groupValues[4].toInt()
        val minute = match.groupValues[5].toInt()
        val second = match.groupValues[6].toInt()
        return utcEpochMillis(year, month, day, hour, minute, second)
    }

    private fun utcEpochMillis(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        second: Int,
    ): Long? {
        // Out-of-range parts give null instead of rolling over, for example month 13 or second 60.
        if (month !in 1..12 || hour !in 0..23 || minute !in 0..59 || second !in 0..59) return null
        // February 29 passes only in leap years.
        if (day !in 1..daysInMonth(year, month)) return null

        val epochDay = daysFromCivil(year, month, day)
        // Long arithmetic avoids overflow; epoch day 1 at 00:00:01 gives (86 400 + 1) × 1 000 = 86
        // 401 000.
        return ((epochDay * 86_400L) + (hour * 3_600L) + (minute * 60L) + second) * 1_000L
    }

    private fun daysInMonth(year: Int, month: Int): Int = when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        2 -> if (isLeapYear(year)) 29 else 28
        else -> 0
    }

    /**
     * 2000 is a leap year, 1900 is not.
     */
    private fun isLeapYear(year: Int): Boolean = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)

    // Days since 1970-01-01 for a proleptic Gregorian date.
    private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // January and February count as the last months of the previous year, so a leap day falls
        // at the end of the shifted year.
        val adjustedYear = if (month <= 2) year - 1 else year
        // floorDiv keeps eras right for negative years; each 400-year era has 146 097 days.
        val era = Math.floorDiv(adjustedYear, 400)
        val yearOfEra = adjustedYear - era * 400
        val dayOfYear = ((153 * (month + if (month > 2) -3 else 9) + 2) / 5) + day - 1
        val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        // For 1970-01-01 the era is 4, yearOfEra 369, dayOfYear 306 and dayOfEra 135 080, giving
        // 584 388 + 135 080 − 719 468 = 0.
        return era * 146_097L + dayOfEra - 719_468L
    }

    private val DATE_PATTERN = Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})$""")
}
