/*
 * Checks the sort keys of offers made by testOffer against a fixed now. A day count in the
 * delivery text wins over the delivery date, a past date gives 0, and an offer with neither gives
 * Double.MAX_VALUE. Price and reject rate are read from their strings, and a missing reject rate
 * sorts last.
 */
package ru.rallerel.core.offers

import ru.rallerel.core.testOffer
import kotlin.test.Test
import kotlin.test.assertEquals

class SupplierOfferTest {
    private val now = 1_700_000_000_000L
    private val day = 86_400_000L

    @Test
    fun deliveryDaysComeFromTheDescriptionThenTheDate() {
        assertEquals(3.0, testOffer("a", delivery = "3 дн.", deliveryDate = now + 9 * day).deliverySortValue(now))
        assertEquals(2.0, testOffer("a", delivery = "завтра", deliveryDate = now + 2 * day).deliverySortValue(now))
        assertEquals(0.0, testOffer("a", deliveryDate = now - 5 * day).deliverySortValue(now))
        assertEquals(Double.MAX_VALUE, testOffer("a").deliverySortValue(now))
    }

    @Test
    fun priceAndRejectsSortValues() {
        assertEquals(12.5, testOffer("a", price = "12.5").priceSortValue)
        assertEquals(Double.MAX_VALUE, testOffer("a").rejectsSortValue)
        assertEquals(0.7, testOffer("a").copy(rejectRate = "0.7").rejectsSortValue)
    }
}
