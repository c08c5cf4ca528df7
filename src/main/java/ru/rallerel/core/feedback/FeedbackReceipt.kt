/*
 * Holds an id and status, plus an epoch-millisecond creation time that may be null.
 */
package ru.rallerel.core.feedback

data class FeedbackReceipt(val id: String, val status: String, val createdAtEpochMillis: Long?)
