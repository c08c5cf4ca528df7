package ru.rallerel.core.suppliers.autopiter

/** Результат поиска по каталогу: идентификатор позиции и подпись каталога. */
data class AutopiterCatalogItem(
    val articleID: Long,
    val catalogName: String,
    val name: String,
    val number: String,
    val salesRating: Int?,
)
