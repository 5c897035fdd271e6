/*
 * Maps each filter-chip bucket of the deals list to a string resource id and an outlined Material
 * icon. Both functions are exhaustive `when` expressions over the same enum, so adding a bucket
 * does not compile until it gets both a title and an icon here.
 */
package it.selvitro.customer.features.deals

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Hiking
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.Moped
import androidx.compose.material.icons.outlined.RoomService
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.ui.graphics.vector.ImageVector

import it.selvitro.customer.R

object DealKindLabel {

    fun title(kind: DealsList.Kind): Int = when (kind) {
        DealsList.Kind.BOAT -> R.string.dealkind_boat
        // TRANSFER has no product type of its own: DealsList.kind splits it off from services.
        DealsList.Kind.TRANSFER -> R.string.dealkind_transfer
        DealsList.Kind.TOUR -> R.string.dealkind_tour
        DealsList.Kind.STAY -> R.string.dealkind_stay
        DealsList.Kind.SCOOTER -> R.string.dealkind_scooter
        DealsList.Kind.SERVICE -> R.string.dealkind_service
    }

    fun icon(kind: DealsList.Kind): ImageVector = when (kind) {
        DealsList.Kind.BOAT -> Icons.Outlined.Sailing
        DealsList.Kind.TRANSFER -> Icons.Outlined.DirectionsCar
        DealsList.Kind.TOUR -> Icons.Outlined.Hiking
        DealsList.Kind.STAY -> Icons.Outlined.Hotel
        DealsList.Kind.SCOOTER -> Icons.Outlined.Moped
        DealsList.Kind.SERVICE -> Icons.Outlined.RoomService
    }
}
