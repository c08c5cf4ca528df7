/*
 * Holds an account login and password plus a separate provider login and password.
 */
package ru.rallerel.core.suppliers.tradesoft

data class TradeSoftCredentials(
    val user: String,
    val password: String,
    val providerLogin: String,
    val providerPassword: String,
)
