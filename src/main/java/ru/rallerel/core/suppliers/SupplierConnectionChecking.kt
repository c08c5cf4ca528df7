/*
 * Defines a suspending connection check that returns a SupplierConnectionResult rather than a bare
 * flag.
 */
package ru.rallerel.core.suppliers

interface SupplierConnectionChecking {
    suspend fun checkConnection(): SupplierConnectionResult
}
