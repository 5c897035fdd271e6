/*
 * Lists the explore tabs and maps loose debug text onto one of them. Both the input and each enum
 * name are lowercased and stripped of non-letters, then compared for equality.
 */
package it.selvitro.customer.features.explore

enum class ExploreCategory { TRANSFERS, BOAT_TOURS, STAYS, SCOOTERS, CARS, EXPERIENCES;

    companion object {
        /** Resolves a debug name: case-insensitive, non-letters ignored ("boattours",
         * "Boat Tours", "boat-tours" all match).
         * Exact match only, so ambiguous prefixes ("boat"/"car") resolve to null, never a wrong tab. */
        fun fromDebugName(raw: String): ExploreCategory? {
            val key = raw.lowercase().filter(Char::isLetter)
            // Input with no letters, such as "123", returns null before any comparison.
            if (key.isEmpty()) return null
            // BOAT_TOURS becomes "boattours" once the underscore is dropped, so "Boat Tours"
            // matches it, while "boat" matches no entry.
            return entries.firstOrNull { it.name.lowercase().filter(Char::isLetter) == key }
        }
    }
}
