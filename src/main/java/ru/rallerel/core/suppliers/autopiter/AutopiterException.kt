/*
 * Gathers the Autopiter failures into one sealed hierarchy, so a when over AutopiterException can
 * cover every case without an else branch.
 */
package ru.rallerel.core.suppliers.autopiter

sealed class AutopiterException(message: String) : Exception(message) {
    data object MissingCredentials : AutopiterException("Не указаны User ID или пароль Autopiter.")
    data object InvalidHTTPResponse : AutopiterException("Autopiter вернул некорректный HTTP-ответ.")
    /**
     * The code goes into the message, so 503 gives "Autopiter вернул HTTP 503."
     */
    data class HTTPStatus(val statusCode: Int) : AutopiterException("Autopiter вернул HTTP $statusCode.")
    data class InvalidSOAPResponse(val operation: String) : AutopiterException("Некорректный SOAP-ответ Autopiter: $operation.")
    data object AuthorizationRejected : AutopiterException("Autopiter отклонил авторизацию.")
    data object MissingAuthorizationCookie : AutopiterException("Autopiter подтвердил авторизацию, но не вернул AuthCoocies.")
}
