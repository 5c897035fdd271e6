/*
 * Pairs each local search group with an outlined Material icon, which callers read through the
 * constant's icon property when drawing that group's glyph.
 */
package it.selvitro.customer.features.tours

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Hiking
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.LocalActivity
import androidx.compose.material.icons.outlined.Moped
import androidx.compose.material.icons.outlined.RoomService
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material.icons.outlined.TransferWithinAStation
import androidx.compose.ui.graphics.vector.ImageVector

/** Local group glyph: “guided tour” uses Hiking; “Experiences” uses LocalActivity. */
internal enum class GroupIcon(val icon: ImageVector) {
    /**
     * DRIVER draws a car and BOAT a sailing boat, each constant fixing its icon at declaration.
     */
    GUIDED(Icons.Outlined.Hiking), DRIVER(Icons.Outlined.DirectionsCar), BOAT(Icons.Outlined.Sailing),
    TRANSFER(Icons.Outlined.TransferWithinAStation), EXPERIENCE(Icons.Outlined.LocalActivity),
    /**
     * RENTAL shows a moped and SERVICE room service; STAY uses the hotel icon.
     */
    STAY(Icons.Outlined.Hotel), RENTAL(Icons.Outlined.Moped), SERVICE(Icons.Outlined.RoomService),
}
