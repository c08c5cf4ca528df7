package ru.rallerel.core.license

/**
 * Источник идентификаторов запросов.
 */
interface RequestIdProvider {
    /** Возвращает новый идентификатор запроса. */
    fun newRequestId(): String
}
