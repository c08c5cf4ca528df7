/*
 * Sealed outcome of a license call: a typed value, a server rejection, or a failure cause.
 */
package ru.rallerel.core.license

sealed interface LicenseApiResult<out T> {

    data class Success<T>(
        val value: T,
    ) : LicenseApiResult<T>

    /**
     * Typed as Nothing so that, through out variance, it fits any LicenseApiResult<T>.
     */
    data class Rejected(
        val statusCode: Int,
        val error: String?,
        val currentDeviceId: String? = null,
    ) : LicenseApiResult<Nothing>

    data class CheckFailed(
        val cause: Throwable,
    ) : LicenseApiResult<Nothing>
}
