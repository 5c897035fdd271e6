/*
 * Maps the FAQ's loaded content and last API error to one of four render states, and narrows a FAQ
 * list to entries matching a query. Both are stateless.
 */
package it.selvitro.customer.features.profile

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.AppContent
import it.selvitro.customer.format.TextFold

/**
 * All the logic behind Help & support, kept pure (no Compose, no I/O). Covers the FAQ
 * empty/error/success source and the local FAQ search.
 */
object HelpSupport {
    /**
     * Which of the FAQ's four states to render: loaded content wins, no content and no error is
     * still loading, otherwise the error decides between offline and server error.
     */
    enum class FaqSource { LOADED, LOADING, OFFLINE, SERVER_ERROR }

    fun faqSource(content: AppContent?, error: ApiError?): FaqSource = when {
        content != null -> FaqSource.LOADED
        // Loaded content always wins, so an error left over from an earlier attempt never hides
        // FAQs already shown.
        error == null -> FaqSource.LOADING
        error == ApiError.Offline -> FaqSource.OFFLINE
        else -> FaqSource.SERVER_ERROR
    }

    /**
     * Filters FAQs containing [query] in the question or the answer, comparing both sides after
     * folding them with [TextFold]. A blank query returns the list unchanged.
     */
    fun filter(faq: List<AppContent.Faq>, query: String): List<AppContent.Faq> {
        // The query and both texts go through the same fold, so a query made only of spaces
        // returns the full list.
        val q = TextFold.fold(query.trim())
        if (q.isEmpty()) return faq
        return faq.filter { TextFold.fold(it.q).contains(q) || TextFold.fold(it.a).contains(q) }
    }
}
