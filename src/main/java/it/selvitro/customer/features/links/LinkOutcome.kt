/*
 * Lists the results the link spending and review flows can end in; because the interface is
 * sealed, a when over a LinkOutcome can cover every case without an else branch.
 */
package it.selvitro.customer.features.links

/** Every outcome of the database-link spending flows. */
sealed interface LinkOutcome {
    /** A spend confirmed: [ref] is its reference. */
    data class Booked(val ref: String) : LinkOutcome
    /** A purchase recorded as pending payment: [ref] is its reference. */
    data class Pending(val ref: String) : LinkOutcome
    /** A shared group buy-in was accepted. */
    data object GroupOrder : LinkOutcome
    /**
     * These outcomes are data objects with no fields, so each is a single instance that prints by
     * its name, unlike Booked and Pending, which carry a ref.
     */
    data object AlreadyPaid : LinkOutcome
    data object Expired : LinkOutcome
    data object TooLate : LinkOutcome
    data object NoBalance : LinkOutcome
    data object NotFound : LinkOutcome
    data object Closed : LinkOutcome
    /** The buyer canceled before authorising. */
    data object Canceled : LinkOutcome
    data object Failed : LinkOutcome

    // ── Customer review outcomes ──

    /** The review was submitted. */
    data object ReviewSent : LinkOutcome
    /** This order already has a review. */
    data object ReviewAlready : LinkOutcome
    /** The review link expired or is invalid. */
    data object ReviewExpired : LinkOutcome
}
