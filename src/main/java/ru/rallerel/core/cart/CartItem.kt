/*
 * Builds one cart line from a supplier offer, stamped with the time it was added. The factory
 * copies the offer's fields, converts price and reject rate to Double and starts quantity at 1.
 * Quantity is the only mutable field, so the cart can change it later, and totalPrice follows it.
 */
package ru.rallerel.core.cart

import kotlinx.serialization.Serializable
import ru.rallerel.core.offers.SupplierOffer

@Serializable
data class CartItem(
    val id: String,
    val supplierID: String,
    val supplierName: String,
    val offerID: String,
    val supplierOfferKey: String?,
    val brand: String,
    val article: String,
    val name: String,
    val unitPrice: Double,
    val currency: String,
    var quantity: Int,
    val availableQuantity: Int?,
    val warehouse: String?,
    val deliveryTime: String?,
    val rejects: Double?,
    val addedAtEpochMillis: Long
) {
    /**
     * Recomputed on every read with no backing field, so it is not serialized and always matches
     * the current quantity; for example, unitPrice 250.0 with quantity 3 gives 750.0.
     */
    val totalPrice: Double
        get() = unitPrice * quantity

    companion object {
        /**
         * Both offerID and supplierOfferKey are filled from offer.supplierOfferKey, while id comes
         * from offer.id; a null rejectRate stays null instead of becoming 0.0.
         */
        fun supplierOffer(offer: SupplierOffer, addedAtEpochMillis: Long): CartItem =
            CartItem(
                id = offer.id,
                supplierID = offer.supplierID,
                supplierName = offer.supplierName,
                offerID = offer.supplierOfferKey,
                supplierOfferKey = offer.supplierOfferKey,
                brand = offer.brand,
                article = offer.article,
                name = offer.name,
                unitPrice = offer.price.toDouble(),
                currency = offer.currency,
                quantity = 1,
                availableQuantity = offer.availableQuantity,
                warehouse = offer.warehouse,
                deliveryTime = offer.deliveryDescription,
                rejects = offer.rejectRate?.toDouble(),
                addedAtEpochMillis = addedAtEpochMillis
            )
    }
}
