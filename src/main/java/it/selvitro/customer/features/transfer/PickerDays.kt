/*
 * Maps picker dates to epoch millis at UTC midnight and back; for example, 1970-01-02 maps to
 * 86400000.
 */
package it.selvitro.customer.features.transfer

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Day <-> epoch-millis conversions at UTC midnight, so a picked date
 * stays the same date regardless of the device's time zone.
 */
object PickerDays {
    fun toMillis(date: LocalDate): Long = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * Any millis within a UTC day give that date, so 86399999 gives 1970-01-01.
     */
    fun fromMillis(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
}
