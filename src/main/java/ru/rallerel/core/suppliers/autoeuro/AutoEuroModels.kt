/*
 * Shared JSON decoder plus lenient readers for JSON values whose type varies, such as numbers sent
 * as strings or with comma decimals. Each reader returns null instead of throwing for objects,
 * arrays, JSON null or unparseable text.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Ignoring unknown keys keeps decoding working when the supplier adds fields.
 */
val autoEuroJson: Json = Json { ignoreUnknownKeys = true }

internal fun JsonElement.flexibleStringOrNull(): String? {
    val primitive = this as? JsonPrimitive ?: return null
    // Numbers come back through Int first, so 5 gives "5", 5.0 gives "5.0", and 3000000000 gives
    // "3.0E9".
    return if (primitive.isString) primitive.content
    else primitive.intOrNull?.toString()
        ?: primitive.doubleOrNull?.toString()
        ?: primitive.booleanOrNull?.toString()
}

// Accepts numbers sent as JSON numbers or as strings, with "," as the decimal separator.
internal fun JsonElement.flexibleIntOrNull(): Int? {
    val primitive = this as? JsonPrimitive ?: return null
    // Fractions are truncated, so 12.7 gives 12, and " 12,5 " gives 12 via "12.5".
    return primitive.intOrNull
        ?: primitive.doubleOrNull?.toInt()
        ?: if (primitive.isString) {
            primitive.content.trim().let { raw ->
                raw.toIntOrNull() ?: raw.replace(",", ".").toDoubleOrNull()?.toInt()
            }
        } else {
            null
        }
}

internal fun JsonElement.flexibleDoubleOrNull(): Double? {
    val primitive = this as? JsonPrimitive ?: return null
    // Parses "3,75" to 3.75 after the comma is replaced.
    return primitive.doubleOrNull
        ?: if (primitive.isString) primitive.content.trim().replace(",", ".").toDoubleOrNull() else null
}

/**
 * Same result as flexibleStringOrNull.
 */
internal fun JsonElement.flexibleRawValue(): String? = flexibleStringOrNull()
