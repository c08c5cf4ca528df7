/*
 * Holds a server error message, decodable by kotlinx.serialization from an object with an error
 * field.
 */
package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

@Serializable internal data class ServerError(val error: String)
