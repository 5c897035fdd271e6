/*
 * Holds driving licence form input and checks it with length and pattern rules.
 */
package it.selvitro.customer.api

data class RentalLicenceInput(
    val holderName: String,
    val number: String,
    val categories: Set<String>,
    val expiry: String,
    val birthDate: String,
) {
    /**
     * Example: "ab 12-3" becomes "AB12-3", which matches the number pattern.
     */
    val normalizedNumber: String get() = number.replace(" ", "").uppercase()

    /**
     * Dates are only checked to be ten characters long, not parsed.
     */
    fun isValid(): Boolean =
        holderName.trim().length in 3..120 &&
            normalizedNumber.matches(Regex("^[A-Z0-9-]{4,30}$")) &&
            categories.isNotEmpty() &&
            expiry.length == 10 &&
            birthDate.length == 10

    companion object {
        val ALL_CATEGORIES = listOf("AM", "A1", "A2", "A", "B")
    }
}
