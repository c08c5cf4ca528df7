/*
 * Sealed set of AutoEuro failures, each handing a ready Russian user message to Exception; the
 * data objects carry no fields, while HttpStatus and API keep the raw code or supplier text.
 */
package ru.rallerel.core.suppliers.autoeuro

sealed class AutoEuroAPIException(message: String) : Exception(message) {
    data object MissingAPIKey :
        AutoEuroAPIException("API-key AutoEuro не настроен.")

    data class HttpStatus(val statusCode: Int) :
        AutoEuroAPIException("AutoEuro вернул HTTP $statusCode.")

    data class API(val apiMessage: String) :
        AutoEuroAPIException("Ошибка AutoEuro: $apiMessage")

    data object ChelyabinskNotFound :
        AutoEuroAPIException("В AutoEuro не найдена точка доставки в Челябинске.")

    data object BrandNotFound :
        AutoEuroAPIException("Для этого артикула AutoEuro не найден бренд.")
}
