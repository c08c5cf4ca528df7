/*
 * Lists the feedback kinds; each pairs a lowercase raw value with a Russian-language title.
 */
package ru.rallerel.core.feedback

enum class FeedbackCategory(val rawValue: String, val title: String) {
    Improvement("improvement", "Предложить улучшение"),
    Bug("bug", "Сообщить об ошибке"),
    Supplier("supplier", "Предложить нового поставщика"),
    Other("other", "Другое"),
}
