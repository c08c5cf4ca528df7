package ru.rallerel.core.suppliers.autopiter

/** Хранилище cookie сессии Autopiter (`AuthCoocies`). */
interface AutopiterSessionStore {
    /** Null when no session is stored. */
    suspend fun authorizationCookie(): String?

    suspend fun saveAuthorizationCookie(value: String)

    suspend fun clearAuthorizationCookie()
}
