/*
 * Supplies fixed privacy-screen text: the legal identity line with a contact address appended, and
 * the storage keys for the two consent purposes.
 */
package it.selvitro.customer.features.profile

/**
 * Wording for the privacy consent screen, kept free of platform APIs.
 */
object PrivacyCopy {
    /**
     * Legal identity line followed by the contact [email]; a fallback address is used when none is
     * given.
     */
    fun companyLine(email: String?): String = "EXAMPLE S.r.l.s. · P.IVA 00000000000 · " + (email ?: "info@company.example")

    /** Consent purpose keys. */
    const val ANALYTICS_KEY = "consent.analytics"
    const val MARKETING_KEY = "consent.marketing"
}
