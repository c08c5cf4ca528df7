/*
 * Connects the Autoliga supplier, reached through the TradeSoft API, to search, connection checks
 * and cart revalidation. Search asks the API which producers carry an article, fetches prices for
 * each producer with at most three requests in flight, and turns every priced row into a
 * SupplierOffer through normalize. preOrderCheck re-queries one offer by its item hash and keeps
 * it only when article, producer, offer id and currency still match. revalidateCart runs that
 * check for each Autoliga cart line and reports price, stock, delivery and warehouse differences.
 */
package ru.rallerel.core.suppliers.tradesoft

import kotlin.math.abs

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.offers.SupplierOffer
import ru.rallerel.core.suppliers.SupplierCapabilities
import ru.rallerel.core.suppliers.SupplierConnectionChecking
import ru.rallerel.core.suppliers.SupplierConnectionResult
import ru.rallerel.core.suppliers.SupplierCredentialField
import ru.rallerel.core.suppliers.SupplierDescriptor
import ru.rallerel.core.suppliers.SupplierSearchProviding

/**
 * The injected clock is read once for each offer normalize builds, to stamp updatedAtEpochMillis.
 */
class AutoligaProvider(
    internal val api: TradeSoftAPI,
    private val currentTimeMillis: () -> Long,
) : SupplierSearchProviding, SupplierConnectionChecking {
    /**
     * The credential fields ask for two separate accounts, a TradeSoft login and password and an
     * Autoliga login and password.
     */
    override val descriptor = SupplierDescriptor(
        id = SupplierID,
        displayName = "Автолига",
        capabilities = SupplierCapabilities.Search
            .plus(SupplierCapabilities.Crosses)
            .plus(SupplierCapabilities.Stock)
            .plus(SupplierCapabilities.Price)
            .plus(SupplierCapabilities.Delivery),
        credentialFields = listOf(
            SupplierCredentialField("tradesoft-user", "TradeSoft логин", SupplierCredentialField.Kind.Text, "tradesoft-user"),
            SupplierCredentialField("tradesoft-password", "TradeSoft пароль", SupplierCredentialField.Kind.Secret, "tradesoft-password"),
            SupplierCredentialField("provider-login", "Автолига логин", SupplierCredentialField.Kind.Text, "autoliga-login"),
            SupplierCredentialField("provider-password", "Автолига пароль", SupplierCredentialField.Kind.Secret, "autoliga-password"),
        ),
        false,
    )

    /**
     * The producers lookup for a fixed article serves only as a probe and its result is discarded.
     * Any exception becomes a failed result carrying the exception message, or the fallback text
     * when the message is null.
     */
    override suspend fun checkConnection(): SupplierConnectionResult = try {
        api.producers(article = ConnectionCheckArticle, providerID = ProviderID)
        SupplierConnectionResult.connected("Автолига через TradeSoft: подключение подтверждено.")
    } catch (throwable: Throwable) {
        SupplierConnectionResult.failed(
            throwable.message ?: "Автолига через TradeSoft: подключение не подтверждено.",
        )
    }

    override suspend fun search(article: String): List<SupplierOffer> = coroutineScope {
        val normalizedArticle = article.trim().uppercase()
        // The article is trimmed and uppercased, so " 1230a045 " is searched as "1230A045". A
        // blank article returns an empty list without any API call.
        if (normalizedArticle.isEmpty()) return@coroutineScope emptyList()
        // A failure here propagates to the caller. Producer names that differ only in case or
        // surrounding spaces, such as "Febi " and "FEBI", collapse to the first one returned.
        val producers = api.producers(normalizedArticle, ProviderID)
            .distinctBy { it.producer.trim().uppercase() }
        // The semaphore is created for each search call, so the limit of three applies within one
        // search and not across concurrent searches.
        val requestSemaphore = Semaphore(MaxConcurrentPriceRequests)
        producers
            .map { producer ->
                async {
                    requestSemaphore.withPermit {
                        // A failing price request yields an empty list for that producer, so the
                        // other producers still contribute offers.
                        runCatching { api.prices(normalizedArticle, producer.producer, ProviderID) }
                            .getOrDefault(emptyList())
                    }
                }
            }
            .awaitAll()
            .flatten()
            .mapNotNull { normalize(it) }
    }

    /** Повторно запрашивает предложение по itemHash и возвращает его, если оно совпадает с ожидаемым. */
    suspend fun preOrderCheck(
        article: String,
        producer: String,
        itemHash: String,
        expectedOfferID: String,
        expectedCurrency: String,
    ): AutoligaPreOrderOffer? {
        val normalizedArticle = article.trim()
        val normalizedProducer = producer.trim()
        val normalizedItemHash = itemHash.trim()
        // Any blank input returns null before the API is called.
        if (normalizedArticle.isEmpty() || normalizedProducer.isEmpty() || normalizedItemHash.isEmpty() ||
            expectedOfferID.isBlank() || expectedCurrency.isBlank()
        ) {
            return null
        }
        // Each returned row must pass every check below. singleOrNull then gives null when no row,
        // or more than one row, survives.
        return api.preOrderSearch(
            article = normalizedArticle,
            producer = normalizedProducer,
            itemHash = normalizedItemHash,
            providerID = ProviderID,
        ).mapNotNull { item ->
            if (item.itemHash.trim() != normalizedItemHash) return@mapNotNull null
            // Article and producer are compared after trimming and ignoring case, while the item
            // hash above must match exactly after trimming.
            if (!item.code.trim().equals(normalizedArticle, ignoreCase = true) ||
                !item.producer.trim().equals(normalizedProducer, ignoreCase = true)
            ) {
                return@mapNotNull null
            }
            // The hash matched a non-empty normalizedItemHash, so normalize uses it as the offer
            // key; expectedOfferID must equal the offer's id, "autoliga|" and the trimmed itemHash.
            val offer = normalize(item) ?: return@mapNotNull null
            // A row without a non-blank itemID is dropped, because AutoligaPreOrderOffer carries
            // that ID.
            val orderItemID = item.itemID?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            // The expected currency is trimmed and compared ignoring case, so "rub " matches an
            // offer in "RUB".
            if (offer.id != expectedOfferID ||
                !offer.currency.equals(expectedCurrency.trim(), ignoreCase = true)
            ) {
                return@mapNotNull null
            }
            AutoligaPreOrderOffer(offer, orderItemID)
        }.singleOrNull()
    }

    /** Повторно проверяет позиции Автолиги в корзине и возвращает список изменений. */
    suspend fun revalidateCart(items: List<CartItem>): List<AutoligaRevalidatedItem> {
        val results = mutableListOf<AutoligaRevalidatedItem>()
        for (item in items) {
            // Lines from other suppliers are skipped and do not appear in the results.
            if (!item.supplierID.equals(SupplierID, ignoreCase = true)) continue
            // A line without a non-blank supplierOfferKey makes error throw IllegalStateException,
            // which ends the whole revalidation instead of marking that one line.
            val verification = preOrderCheck(
                article = item.article,
                producer = item.brand,
                itemHash = item.supplierOfferKey?.trim()?.takeIf(String::isNotEmpty)
                    ?: error("Для позиции ${item.article} отсутствует itemHash Автолиги."),
                expectedOfferID = item.id,
                expectedCurrency = item.currency,
            )
            // When preOrderCheck returns null, the line is reported as Unavailable with no current
            // offer or itemID.
            if (verification == null) {
                results += AutoligaRevalidatedItem(
                    cartItem = item,
                    state = AutoligaRevalidationState.Unavailable,
                    currentOffer = null,
                    itemID = null,
                    changes = listOf("Исходное предложение Автолиги больше не найдено."),
                )
                continue
            }
            val current = verification.offer
            val messages = mutableListOf<String>()
            val currentPrice = current.price.toDouble()
            // Differences below half a kopeck are ignored. A cart price of 100.00 against a
            // current 100.004 adds no message, but against 100.01 it does.
            if (abs(currentPrice - item.unitPrice) >= 0.005) {
                messages += "Цена: ${money(item.unitPrice)} → ${money(currentPrice)}"
            }
            val currentStock = current.availableQuantity
            // These three stock branches are exclusive. A shortfall against the cart quantity is
            // reported instead of the plain change of the recorded stock.
            if (currentStock == null) {
                messages += "Автолига не вернула актуальный остаток."
            } else if (currentStock < item.quantity) {
                messages += "Доступно $currentStock шт., в корзине ${item.quantity} шт."
            } else if (item.availableQuantity != null && item.availableQuantity != currentStock) {
                messages += "Остаток: ${item.availableQuantity} → $currentStock шт."
            }
            // Values are trimmed and blanks become null before comparing, so a missing delivery
            // time and a blank one count as equal.
            val oldDelivery = item.deliveryTime.normalized()
            val newDelivery = current.deliveryDescription.normalized()
            if (oldDelivery != newDelivery) {
                messages += "Срок доставки: ${oldDelivery.display()} → ${newDelivery.display()}"
            }
            val oldWarehouse = item.warehouse.normalized()
            val newWarehouse = current.warehouse.normalized()
            if (oldWarehouse != newWarehouse) {
                messages += "Склад: ${oldWarehouse.display()} → ${newWarehouse.display()}"
            }
            // A line with no messages is Current. Any message makes it Changed, and the fresh
            // offer and itemID are returned either way.
            results += AutoligaRevalidatedItem(
                cartItem = item,
                state = if (messages.isEmpty()) {
                    AutoligaRevalidationState.Current
                } else {
                    AutoligaRevalidationState.Changed
                },
                currentOffer = current,
                itemID = verification.itemID,
                changes = messages,
            )
        }
        return results
    }

    /**
     * Rows with a price of zero or below yield null and are dropped from search and from
     * preOrderCheck.
     */
    private fun normalize(
        item: TradeSoftPriceItem,
        fallbackOfferKey: String? = null,
    ): SupplierOffer? {
        if (item.price <= 0.0) return null
        // The offer key is the trimmed itemHash when it is present. Otherwise the fallback key is
        // used, and failing that the producer, code, price, direction and maximum delivery days
        // are joined with "|".
        val offerKey = item.itemHash.trim().takeIf { it.isNotEmpty() }
            ?: fallbackOfferKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: listOf(
                item.producer,
                item.code,
                item.price.toString(),
                item.direction.orEmpty(),
                item.deliveryDaysMax?.toString().orEmpty(),
            ).joinToString("|")
        // Maximum days win over minimum days. Otherwise the free-text value is cut at "/", so
        // "3/5" becomes "3 дн." and non-numeric text gives no description.
        val deliveryDescription = when {
            item.deliveryDaysMax != null -> "${item.deliveryDaysMax} дн."
            item.deliveryDaysMin != null -> "${item.deliveryDaysMin} дн."
            !item.deliveryDays.isNullOrBlank() -> item.deliveryDays
                .trim()
                .substringBefore("/")
                .trim()
                .toIntOrNull()
                ?.let { "$it дн." }
            else -> null
        }
        // rawPayload joins the offer key and thirteen row fields with "|". Missing values become
        // empty segments, so the number of segments stays fixed.
        val rawPayload = listOf(
            offerKey,
            item.producer.trim(),
            item.code.trim(),
            item.price.toString(),
            item.rest.orEmpty().trim(),
            item.deliveryDays.orEmpty().trim(),
            item.deliveryDaysMin?.toString().orEmpty(),
            item.deliveryDaysMax?.toString().orEmpty(),
            item.direction.orEmpty().trim(),
            item.minimumQuantity?.toString().orEmpty(),
            item.providerRating.orEmpty().trim(),
            item.warProviderRating?.toString().orEmpty(),
            item.returnStatus.orEmpty().trim(),
            item.itemType.orEmpty().trim(),
        ).joinToString("|")
        // The currency falls back to "RUB" when the row's code is blank. Package quantity,
        // delivery date and reject rate are left null.
        return SupplierOffer(
            supplierID = SupplierID,
            supplierName = "Автолига",
            supplierOfferKey = offerKey,
            rawPayload = rawPayload,
            brand = item.producer.trim(),
            article = item.code.trim(),
            name = item.caption.trim(),
            price = item.price.toString(),
            currency = item.currencyCode.trim().ifEmpty { "RUB" },
            availableQuantity = item.availableQuantity,
            minimumQuantity = item.minimumQuantity,
            packageQuantity = null,
            warehouse = item.direction?.trim()?.takeIf { it.isNotEmpty() },
            deliveryDescription = deliveryDescription,
            deliveryDateEpochMillis = null,
            rejectRate = null,
            isReturnable = item.isReturnable,
            updatedAtEpochMillis = currentTimeMillis(),
        )
    }

    /**
     * String.format uses the default locale, so the decimal separator in change messages follows
     * that locale.
     */
    private fun money(value: Double): String = "%.2f ₽".format(value)

    /**
     * Shared by the delivery and warehouse comparisons so that null and blank values compare
     * equal.
     */
    private fun String?.normalized(): String? = this?.trim()?.takeIf(String::isNotEmpty)

    /**
     * Substitutes placeholder text for a missing value in change messages.
     */
    private fun String?.display(): String = this ?: "не указан"

    companion object {
        const val SupplierID = "autoliga"
        /**
         * Passed to every TradeSoft call so that requests address this supplier.
         */
        const val ProviderID = "avtoliga74_rf"
        private const val MaxConcurrentPriceRequests = 3
        private const val ConnectionCheckArticle = "1230A045"
    }
}
