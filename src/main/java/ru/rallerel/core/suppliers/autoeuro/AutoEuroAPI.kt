/*
 * Suspending contract for AutoEuro: delivery, payer and order-status reference lists, brands found
 * by article, and offers per brand, code and delivery key.
 */
package ru.rallerel.core.suppliers.autoeuro

interface AutoEuroAPI {
    suspend fun deliveries(): List<AutoEuroDelivery>
    suspend fun payers(): List<AutoEuroPayer>
    suspend fun orderStatuses(): List<AutoEuroOrderStatus>
    suspend fun brands(article: String): List<AutoEuroBrand>
    suspend fun offers(brand: String, code: String, deliveryKey: String): List<AutoEuroOffer>
}
