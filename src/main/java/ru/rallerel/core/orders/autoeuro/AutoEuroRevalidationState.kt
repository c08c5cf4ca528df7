/*
 * Lists the possible outcomes of rechecking a cart item: unchanged, changed or unavailable.
 */
package ru.rallerel.core.orders.autoeuro

enum class AutoEuroRevalidationState { Current, Changed, Unavailable }
