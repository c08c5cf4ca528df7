package ru.rallerel.core.suppliers.autopiter

/** SOAP-контракт Autopiter (WSDL v2). */
interface AutopiterAPI {
    /** Действительна ли текущая авторизация. */
    suspend fun isAuthorized(): Boolean

    /** Выполняет авторизацию, если она требуется. */
    suspend fun ensureAuthorized()

    /** Каталоги/позиции по номеру. */
    suspend fun findCatalog(number: String): List<AutopiterCatalogItem>

    /** Прайс по ArticleID. */
    suspend fun getPrice(articleID: Long, searchCross: Int = 1): List<AutopiterPriceItem>
}
