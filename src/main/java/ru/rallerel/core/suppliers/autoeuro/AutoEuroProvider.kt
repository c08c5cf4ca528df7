/*
 * Wraps the AutoEuro API as a supplier that can check its connection, search offers and revalidate
 * a cart. Both search and revalidation first pick the delivery method whose name mentions
 * Chelyabinsk, and that delivery key is passed to every offer request. Search fetches the brands
 * for an article and the delivery at the same time, then loads offers for each brand concurrently.
 * Raw offers pass through normalize, which drops incomplete entries and parses the delivery time
 * as a UTC date.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.license.SupplierIdentity
import ru.rallerel.core.offers.SupplierOffer
import ru.rallerel.core.orders.autoeuro.AutoEuroOrderRevalidator
import ru.rallerel.core.orders.autoeuro.AutoEuroRevalidatedItem
import ru.rallerel.core.suppliers.SupplierCapabilities
import ru.rallerel.core.suppliers.SupplierConnectionChecking
import ru.rallerel.core.suppliers.SupplierConnectionResult
import ru.rallerel.core.suppliers.SupplierCredentialField
import ru.rallerel.core.suppliers.SupplierDescriptor
import ru.rallerel.core.suppliers.SupplierSearchProviding

class AutoEuroProvider(
    private val api: AutoEuroAPI,
    private val currentTimeMillis: () -> Long,
) : SupplierSearchProviding, SupplierConnectionChecking {
    override val descriptor = SupplierDescriptor(
        id = SupplierID,
        displayName = "AutoEuro",
        capabilities = SupplierCapabilities.Search + SupplierCapabilities.Crosses +
            SupplierCapabilities.Stock + SupplierCapabilities.Price + SupplierCapabilities.Delivery +
            SupplierCapabilities.Ordering + SupplierCapabilities.OrderStatus,
        credentialFields = listOf(
            SupplierCredentialField("api-key", "API-key", SupplierCredentialField.Kind.Secret, "autoeuro-api-key"),
        ),
        false,
    )

    /**
     * Both lists are fetched before either is checked, so an empty payer list is reported ahead of
     * an empty delivery list, and API exceptions propagate to the caller. The identity digest is
     * built from every payer key.
     */
    override suspend fun checkConnection(): SupplierConnectionResult {
        val payers = api.payers()
        val deliveries = api.deliveries()
        if (payers.isEmpty()) return SupplierConnectionResult.failed("AutoEuro не вернул доступного плательщика.")
        if (deliveries.isEmpty()) return SupplierConnectionResult.failed("AutoEuro не вернул доступных способов получения.")
        return SupplierConnectionResult.connected(
            "API AutoEuro: доступ подтверждён.",
            SupplierIdentity.autoEuroDigestHex(payers.map(AutoEuroPayer::payer_key)),
        )
    }

    override suspend fun search(article: String): List<SupplierOffer> {
        // For example, " ab12 " becomes "AB12"; a blank article returns an empty list without any
        // API call.
        val normalized = article.trim().uppercase()
        if (normalized.isEmpty()) return emptyList()
        return coroutineScope {
            val brandsDeferred = async { api.brands(normalized) }
            val deliveryDeferred = async { chelyabinskDelivery() }
            val brands = brandsDeferred.await()
            // The delivery is awaited before the empty-brands check, so a missing Chelyabinsk
            // delivery fails the whole search even when no brands come back.
            val delivery = deliveryDeferred.await()
            if (brands.isEmpty()) return@coroutineScope emptyList()
            // A failing offers request for one brand yields an empty list for that brand only.
            // Offers that repeat an id across brands are dropped after the first.
            brands.map { brand ->
                async { runCatching { api.offers(brand.brand, brand.code, delivery.delivery_key).mapNotNull(::normalize) }.getOrDefault(emptyList()) }
            }.awaitAll().flatten().distinctBy(SupplierOffer::id)
        }
    }

    /** Перепроверяет позиции корзины с доставкой в Челябинск. */
    suspend fun revalidateCart(items: List<CartItem>): List<AutoEuroRevalidatedItem> {
        // Throws AutoEuroAPIException.ChelyabinskNotFound before any revalidation when the
        // delivery cannot be found.
        val delivery = chelyabinskDelivery()
        return AutoEuroOrderRevalidator(AutoEuroOffersSourceAdapter(api))
            .revalidate(items, delivery.delivery_key)
    }

    /**
     * Takes the first delivery whose name contains "Челябинск", ignoring case.
     */
    internal suspend fun chelyabinskDelivery(): AutoEuroDelivery =
        api.deliveries().firstOrNull { it.delivery_name.contains("Челябинск", ignoreCase = true) }
            ?: throw AutoEuroAPIException.ChelyabinskNotFound

    internal fun normalize(offer: AutoEuroOffer): SupplierOffer? {
        // Offers without a non-blank key or a price are skipped. Currency falls back to RUB, and
        // the update time is read separately for each offer.
        val key = offer.offer_key?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val price = offer.priceValue ?: return null
        return SupplierOffer(
            supplierID = SupplierID,
            supplierName = descriptor.displayName,
            supplierOfferKey = key,
            brand = offer.brand.orEmpty(),
            article = offer.code.orEmpty(),
            name = offer.name.orEmpty(),
            price = price.toString(),
            currency = offer.currency ?: "RUB",
            availableQuantity = offer.amountValue,
            minimumQuantity = offer.packing?.flexibleIntOrNull(),
            packageQuantity = null,
            warehouse = offer.warehouse_name,
            deliveryDescription = offer.deliveryTimeValue,
            deliveryDateEpochMillis = autoEuroDeliveryDateEpochMillis(offer.deliveryTimeValue),
            rejectRate = offer.rejectsValue?.toString(),
            isReturnable = offer.returnability(),
            updatedAtEpochMillis = currentTimeMillis(),
        )
    }

    /**
     * 0 maps to false, any other integer maps to true, and a missing or unparsable value maps to
     * null.
     */
    private fun AutoEuroOffer.returnability(): Boolean? =
        returnValue?.flexibleIntOrNull()?.let { it != 0 }

    /**
     * Accepts only "yyyy-MM-dd HH:mm" and reads it as UTC; any other shape or an impossible date
     * gives null.
     */
    private fun autoEuroDeliveryDateEpochMillis(value: String?): Long? {
        val trimmed = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val match = Regex("""^(\d{4})-(\d{2})-(\d{2})\s+(\d{2}):(\d{2})$""").matchEntire(trimmed) ?: return null
        val (year, month, day, hour, minute) = match.destructured
        val intYear = year.toInt()
        val intMonth = month.toInt()
        val intDay = day.toInt()
        val intHour = hour.toInt()
        val intMinute = minute.toInt()
        if (intMonth !in 1..12 || intHour !in 0..23 || intMinute !in 0..59) return null

        // Gregorian rule: 2000 is a leap year, 1900 is not.
        val leapYear = intYear % 400 == 0 || (intYear % 4 == 0 && intYear % 100 != 0)
        val daysInMonth = when (intMonth) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            2 -> if (leapYear) 29 else 28
            else -> return null
        }
        if (intDay !in 1..daysInMonth) return null

        // Перевод григорианской даты в число дней от эпохи (UTC).
        val adjustedYear = intYear - if (intMonth <= 2) 1 else 0
        // Subtracting 399 turns truncating division into floor division for negative years.
        val era = (if (adjustedYear >= 0) adjustedYear else adjustedYear - 399) / 400
        val yearOfEra = adjustedYear - era * 400
        val adjustedMonth = intMonth + if (intMonth > 2) -3 else 9
        val dayOfYear = (153 * adjustedMonth + 2) / 5 + intDay - 1
        val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        val epochDay = era * 146097L + dayOfEra - 719468L
        // Whole days are converted to milliseconds, and then the hours and minutes are added.
        return epochDay * 86_400_000L + intHour * 3_600_000L + intMinute * 60_000L
    }

    companion object {
        const val SupplierID = "autoeuro"
    }
}
