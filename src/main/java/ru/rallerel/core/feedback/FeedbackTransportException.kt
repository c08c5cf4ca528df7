/*
 * Sealed set of feedback sending failures, so callers can match each kind exhaustively in when.
 */
package ru.rallerel.core.feedback

sealed class FeedbackTransportException(message: String) : Exception(message) {
    data object InvalidResponse : FeedbackTransportException("Сервис обратной связи вернул некорректный ответ.")

    /**
     * Server text goes into the message only when non-empty; null or empty gives the generic
     * status-code text.
     */
    class Server(
        val statusCode: Int,
        val serverMessage: String?
    ) : FeedbackTransportException(
        if (!serverMessage.isNullOrEmpty()) "Ошибка сервера $statusCode: $serverMessage" else "Сервис обратной связи вернул ошибку $statusCode."
    )

    class Transport(
        val transportMessage: String
    ) : FeedbackTransportException("Не удалось отправить обращение: $transportMessage")
}
