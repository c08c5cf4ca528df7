/*
 * Purchase channels for access, serialized by their enum names.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
enum class PurchaseChannel {
    WEBSITE,
    RUSTORE,
    GOOGLE_PLAY,
    MICROSOFT_STORE
}
