/*
 * Serializable set of the two platforms a device can report.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
enum class DevicePlatform {
    ANDROID,
    WINDOWS,
}
