/*
 * A Json instance that skips unknown keys when decoding instead of failing.
 */
package ru.rallerel.core.suppliers.tradesoft

import kotlinx.serialization.json.Json

val tradeSoftJson: Json = Json { ignoreUnknownKeys = true }
