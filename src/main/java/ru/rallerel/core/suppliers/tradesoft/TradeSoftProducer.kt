/*
 * Serializable producer name with an optional code, both defaulted for decoding.
 */
package ru.rallerel.core.suppliers.tradesoft

import kotlinx.serialization.Serializable

/**
 * Defaults let either field be missing from decoded input.
 */
@Serializable
data class TradeSoftProducer(
    val producer: String = "",
    val code: String? = null,
)
