/*
 * Defines the fixed set of trip symbols and maps each one to a filled Material icon vector.
 * Callers choose a symbol from domain data elsewhere, and only the vector getter touches the icon
 * library.
 */
package it.selvitro.customer.features.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CarRental
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.House
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Symbol per tipo viaggio: un valore astratto che il renderer
 * (Material Icons in Compose) traduce in un'effettiva icona.
 */
enum class TripSymbol {
    CAR, FERRY, SAILBOAT, HOUSE, SCOOTER, CAR_RENTAL;

    /** Materializza la [TripSymbol] in un [ImageVector] Material Icons. */
    val vector: ImageVector
        get() = when (this) {
            // The when is exhaustive over all six constants, so adding a symbol will not compile
            // until it also gets an icon here.
            CAR -> Icons.Filled.DirectionsCar
            FERRY -> Icons.Filled.DirectionsBoat
            SAILBOAT -> Icons.Filled.Sailing
            HOUSE -> Icons.Filled.House
            SCOOTER -> Icons.Filled.TwoWheeler
            CAR_RENTAL -> Icons.Filled.CarRental
        }
}
