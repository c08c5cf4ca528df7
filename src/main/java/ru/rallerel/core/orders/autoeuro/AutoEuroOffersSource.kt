/*
 * Supplies current offers for a brand, code and delivery key; the returned list itself may be
 * null.
 */
package ru.rallerel.core.orders.autoeuro

interface AutoEuroOffersSource {

    suspend fun offers(brand: String, code: String, deliveryKey: String): List<AutoEuroCurrentOffer>?
}
