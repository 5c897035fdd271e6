/*
 * Names each pill icon as an enum value and resolves it to a Material vector through the vector
 * getter, which is evaluated on every read. A TripPill therefore holds only the enum, and the
 * drawable is chosen when it is drawn.
 */
package it.selvitro.customer.features.trips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The icons used in trip pills, mapped to Material icons.
 */
enum class TripPillIcon {
    CONFIRMED,
    CLOCK,
    CHECK,
    CROSS,
    REFUND,
    HOURGLASS,
    ALERT,
    REVIEW;

    /** The Compose icon this value stands for. */
    val vector: ImageVector
        get() = when (this) {
            CONFIRMED -> Icons.Filled.CheckCircle
            CLOCK -> Icons.Outlined.Schedule
            CHECK -> Icons.Outlined.Check
            CROSS -> Icons.Outlined.Close
            // The auto-mirrored Undo icon is flipped by Compose in right-to-left layouts, unlike
            // the other icons here.
            REFUND -> Icons.AutoMirrored.Outlined.Undo
            HOURGLASS -> Icons.Outlined.HourglassEmpty
            ALERT -> Icons.Outlined.ErrorOutline
            // REVIEW shows a search glass, not a check mark.
            REVIEW -> Icons.Outlined.Search
        }
}
