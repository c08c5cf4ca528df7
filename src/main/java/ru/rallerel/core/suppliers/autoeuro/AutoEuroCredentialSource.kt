/*
 * Suspending source of the AutoEuro API key, which may return null.
 */
package ru.rallerel.core.suppliers.autoeuro

interface AutoEuroCredentialSource {
    suspend fun apiKey(): String?
}
