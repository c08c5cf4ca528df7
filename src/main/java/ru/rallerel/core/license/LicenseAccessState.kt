/*
 * Serializable license states: no trial, trial active, access required and license active.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
enum class LicenseAccessState {
    NO_TRIAL,
    TRIAL_ACTIVE,
    ACCESS_REQUIRED,
    LICENSE_ACTIVE,
}
