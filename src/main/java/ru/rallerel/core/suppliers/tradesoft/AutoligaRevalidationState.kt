/*
 * Lists the three outcomes a rechecked cart item can have.
 */
package ru.rallerel.core.suppliers.tradesoft

enum class AutoligaRevalidationState {
    Current,
    Changed,
    Unavailable,
}
