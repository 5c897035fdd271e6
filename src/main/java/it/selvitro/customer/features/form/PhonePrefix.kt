/*
 * Turns one stored phone string into a country plus local number and back again. split normalises
 * the prefix and picks the country by dial code, and join rebuilds the "code space number" form
 * that split reads. Because +1 is listed for both United States and Canada, any +1 number splits
 * to United States.
 */
package it.selvitro.customer.features.form

/**
 * Splits and joins a contact number's international dialling code
 * ("+39 ‥‥"), picked from a short popular-first list of countries.
 */
object PhonePrefix {

    /**
     * code keeps its leading +, which split strips before comparing and join writes back as is.
     */
    data class Country(val flag: String, val code: String, val name: String)

    // Popular-first, then the rest.
    val countries = listOf(
        Country("🇮🇹", "+39", "Italia"),
        Country("🇬🇧", "+44", "United Kingdom"),
        Country("🇺🇸", "+1", "United States"),
        Country("🇩🇪", "+49", "Deutschland"),
        Country("🇫🇷", "+33", "France"),
        Country("🇪🇸", "+34", "España"),
        Country("🇨🇭", "+41", "Schweiz"),
        Country("🇦🇹", "+43", "Österreich"),
        Country("🇳🇱", "+31", "Nederland"),
        Country("🇧🇪", "+32", "Belgique"),
        Country("🇵🇹", "+351", "Portugal"),
        Country("🇮🇪", "+353", "Ireland"),
        Country("🇸🇪", "+46", "Sverige"),
        Country("🇳🇴", "+47", "Norge"),
        Country("🇩🇰", "+45", "Danmark"),
        Country("🇵🇱", "+48", "Polska"),
        Country("🇦🇺", "+61", "Australia"),
        Country("🇧🇷", "+55", "Brasil"),
        Country("🇮🇱", "+972", "Israel"),
        Country("🇨🇦", "+1", "Canada")
    )

    /**
     * Split a stored number like "+39 333 123" into its dialling code +
     * the remainder. A missing/unknown code falls back to the first country
     * with the digits kept as-is.
     */
    fun split(phone: String): Pair<Country, String> {
        /**
         * A leading international 00 is rewritten as +, so "0044 20" is handled like "+44 20";
         * surrounding whitespace is trimmed first.
         */
        val t = phone.trim().let { if (it.startsWith("00")) "+" + it.drop(2) else it }
        /**
         * A number without + defaults to the first country, Italia, with the whole trimmed text
         * kept as the local number.
         */
        if (!t.startsWith("+")) return countries.first() to t
        /**
         * Only the digits right after + are compared, so "+39 333 123" gives "39", stopping at the
         * space.
         */
        val digits = t.drop(1).takeWhile { it.isDigit() }
        // Longest matching dial code wins; on a tie the earlier entry is kept.
        val match = countries.filter { digits.startsWith(it.code.drop(1)) }
            .maxByOrNull { it.code.length }
        /**
         * The remainder drops exactly the code's characters: "+39 333 123" gives Italia and "333
         * 123". With no match, such as "+999 1", the first country is returned and the text keeps
         * its +999.
         */
        return match?.let { it to t.drop(it.code.length).trimStart() } ?: (countries.first() to t)
    }

    /** Join a code + local number into the single string we store. */
    fun join(country: Country, number: String): String = "${country.code} ${number.trimStart()}"
}
