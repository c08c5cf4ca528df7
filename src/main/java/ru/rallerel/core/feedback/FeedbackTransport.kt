/*
 * Suspending contract that sends a FeedbackDraft and returns its FeedbackReceipt.
 */
package ru.rallerel.core.feedback

interface FeedbackTransport {
    suspend fun submit(feedback: FeedbackDraft): FeedbackReceipt
}
