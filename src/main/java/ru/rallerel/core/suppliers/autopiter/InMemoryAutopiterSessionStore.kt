/*
 * Keeps one authorization cookie in a field of this instance: saving replaces it, clearing sets it
 * to null, and nothing outlives the object.
 */
package ru.rallerel.core.suppliers.autopiter

class InMemoryAutopiterSessionStore : AutopiterSessionStore {
    private var cookie: String? = null

    override suspend fun authorizationCookie(): String? = cookie

    override suspend fun saveAuthorizationCookie(value: String) {
        cookie = value
    }

    override suspend fun clearAuthorizationCookie() {
        cookie = null
    }
}
