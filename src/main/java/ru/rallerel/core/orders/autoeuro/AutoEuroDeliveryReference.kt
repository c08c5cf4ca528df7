/*
 * Pairs a delivery key, which is copied into the draft, with the name shown in the preview.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroDeliveryReference(val delivery_key: String, val delivery_name: String)
