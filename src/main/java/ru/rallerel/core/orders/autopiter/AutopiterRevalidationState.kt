/*
 * Lists the outcomes of an Autopiter revalidation: unchanged, changed or unavailable.
 */
package ru.rallerel.core.orders.autopiter

enum class AutopiterRevalidationState { Current, Changed, Unavailable }
