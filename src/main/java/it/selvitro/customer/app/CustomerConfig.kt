/*
 * The build's identity and settings, read from BuildConfig, plus the version comparison used by
 * the forced-update check.
 */
package it.selvitro.customer.app

import it.selvitro.customer.BuildConfig

/** Build values of the customer app. */
object CustomerConfig {
    /** The version name shown to the user, e.g. "1.6". */
    val appVersion: String = BuildConfig.VERSION_NAME

    /** The build number. */
    val appBuild: String = BuildConfig.VERSION_CODE.toString()

    /** The Google web client id used for Google sign-in; blank when none is configured. */
    val googleWebClientId: String = BuildConfig.GOOGLE_WEB_CLIENT_ID

    /** Whether Google sign-in is configured for this build. */
    val hasGoogleClient: Boolean get() = googleWebClientId.isNotBlank()

    private val VERSION = Regex("""\d+(\.\d+)*""")

    /** Whether [version] is a plain dotted version such as "1.6" or "1.6.2". */
    fun isKnownVersion(version: String): Boolean = VERSION.matches(version)

    /**
     * Whether [version] is older than [minimum], comparing the dotted parts as numbers (a missing
     * part counts as 0, so "1.6" equals "1.6.0"). False when [minimum] is not a known version.
     */
    fun isVersion(version: String, minimum: String): Boolean {
        if (!isKnownVersion(version) || !isKnownVersion(minimum)) return false
        val a = version.split('.').map { it.toBigInteger() }
        val b = minimum.split('.').map { it.toBigInteger() }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { java.math.BigInteger.ZERO }
            val y = b.getOrElse(i) { java.math.BigInteger.ZERO }
            if (x != y) return x < y
        }
        return false
    }
}
