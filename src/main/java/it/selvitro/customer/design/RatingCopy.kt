/*
 * Builds the text for a rating. value gives a one-decimal figure with a dot in every locale, for
 * example 4.56 becomes "4.6". accessibilityLabel reuses that figure in its label.
 */
package it.selvitro.customer.design

import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import java.util.Locale

/** Rating copy: the displayed value and its accessibility label. */
object RatingCopy {

    /** One decimal, always a dot (Locale.ROOT). */
    fun value(rating: Double): String = String.format(Locale.ROOT, "%.1f", rating)

    /** Accessibility label: the rating, plus the review count when it is known. */
    fun accessibilityLabel(rating: Double, count: Int?, strings: Strings): String {
        var label = strings.get(R.string.a11y_rating, value(rating))
        // A null count leaves only the rating. A count of zero is still appended, with the plural
        // form chosen by strings.count.
        if (count != null) {
            label += ", " + strings.count(
                count,
                one = R.string.product_review_count_one,
                many = R.string.product_review_count,
            )
        }
        return label
    }

}
