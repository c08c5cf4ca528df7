/*
 * Reasons the draft builder rejects a cart. Every case except EmptyCart carries the offending
 * article. All of them extend IllegalArgumentException, so catching that type also catches them.
 */
package ru.rallerel.core.orders.autoeuro

sealed class AutoEuroOrderDraftException(message: String) : IllegalArgumentException(message) {

    data object EmptyCart : AutoEuroOrderDraftException("Корзина AutoEuro пуста.")

    data class MissingOfferKey(val article: String) : AutoEuroOrderDraftException(
        "Для позиции $article отсутствует настоящий offer_key AutoEuro."
    )

    data class InvalidQuantity(val article: String) : AutoEuroOrderDraftException(
        "Некорректное количество для позиции $article."
    )

    data class InvalidPrice(val article: String) : AutoEuroOrderDraftException(
        "Некорректная цена для позиции $article."
    )
}
