/*
 * Serializable recovery operation kind; kotlinx.serialization writes each constant by its name.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
enum class EmailRecoveryOperation {
    RESTORE,
    TRANSFER
}
