package ru.rallerel.core.suppliers.autopiter

/** Источник сохранённых учётных данных Autopiter. */
interface AutopiterCredentialSource {
    /**
     * The result is nullable, so callers must handle having no stored credentials.
     */
    suspend fun credentials(): AutopiterCredentials?
}
