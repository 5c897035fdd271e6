/*
 * Passes rating, comment, categories and show unchanged, in order, to sendReview.
 */
package it.selvitro.customer.features.links

internal suspend fun LinkFlowModel.sendReviewAction(rating: Int, comment: String, categories: List<String>, show: Boolean) {
    sendReview(rating, comment, categories, show)
}
