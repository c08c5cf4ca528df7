/*
 * Holds a cart item ID and its current price, which is null when unknown.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroRevalidatedPrice(
    val cartItemID: String,
    val currentPrice: Double?
)
