/*
 * Fetches supplier price offers for a given brand and article.
 */
package ru.rallerel.core.orders.autopiter

import ru.rallerel.core.suppliers.autopiter.AutopiterPriceItem

interface AutopiterPriceSource { suspend fun prices(brand: String, article: String): List<AutopiterPriceItem> }
