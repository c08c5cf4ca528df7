/*
 * Supplies TradeSoft credentials through one suspending call.
 */
package ru.rallerel.core.suppliers.tradesoft

interface TradeSoftCredentialSource {
    suspend fun credentials(): TradeSoftCredentials
}
