/*
 * Names the full-screen pages the sign-in view can open: a legal document, optionally at one
 * section, or help.
 */
package it.selvitro.customer.features.auth

/**
 * Full-screen destinations reachable from the sign-in view.
 */
sealed interface SignInPage {
    /** A legal page, by document id; [section] deep-links one. */
    data class Legal(val doc: String, val section: String?) : SignInPage

    data object Help : SignInPage
}
