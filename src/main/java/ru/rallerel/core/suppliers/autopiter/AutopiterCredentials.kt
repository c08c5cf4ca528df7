package ru.rallerel.core.suppliers.autopiter

/** Учётные данные профиля Autopiter. */
data class AutopiterCredentials(
    val userID: String,
    val password: String,
)
