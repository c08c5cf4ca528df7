/*
 * Defines a closed set of TradeSoft failures, each passing its message to Exception.
 */
package ru.rallerel.core.suppliers.tradesoft

sealed class TradeSoftException(message: String) : Exception(message) {
    data object MissingCredentials : TradeSoftException("Не указаны данные TradeSoft / Автолиги.")
    data class HttpStatus(val status: Int) : TradeSoftException("TradeSoft вернул HTTP $status.")
    /**
     * Uses the detail text itself as the message.
     */
    data class API(val detail: String) : TradeSoftException(detail)
}
