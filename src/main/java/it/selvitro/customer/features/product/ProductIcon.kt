/*
 * Enumerates the icons a product detail row can show and maps each one onto an outlined Material
 * vector. ProductIcons resolves a constant from row text through its keyword rules, and callers
 * read vector to draw it. The enum holds no state, so the mapping is the same on every call.
 */
package it.selvitro.customer.features.product

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsBike
import androidx.compose.material.icons.outlined.AcUnit
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.BeachAccess
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Desk
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Elevator
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Hiking
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocalLaundryService
import androidx.compose.material.icons.outlined.LocalParking
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Pool
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Waves
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material.icons.outlined.WbTwilight
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WineBar
import androidx.compose.material.icons.outlined.Yard
import androidx.compose.ui.graphics.vector.ImageVector

/** Product detail row icon, each mapped onto a Material vector. */
enum class ProductIcon {
    /**
     * Constants from STAR to GUIDE are returned by the highlight rules in ProductIcons, and CHECK
     * is the fallback shared by highlights and amenities. Declaration order here does not affect
     * matching, which follows the order of the rule lists.
     */
    STAR, SWIM, WAVES, SAIL, WINE, FOOD, HIKE, BIKE, CAMERA, VIEW, CAR, GROUP,
    CLOCK, PLACE, GUIDE, CHECK, CANCELLATION,
    // amenities
    WIFI, SNOW, PARKING, FLAME, TV, WASHER, LIFT, SUN, GARDEN, BEACH, PETS, WIND, DESK,
    // requirements
    LICENSE, DEPOSIT, FUEL, GAUGE, SHIELD, INFO,
    /**
     * MUSEUM and ART come last here, although the ART rule is checked first among highlights;
     * reordering constants changes their ordinals but not which icon a text resolves to.
     */
    MUSEUM, ART;

    /**
     * Resolved through an exhaustive when with no else branch, so adding a constant without a
     * matching branch stops compilation. The getter runs on every access rather than storing a
     * vector in each constant.
     */
    val vector: ImageVector
        get() = when (this) {
            STAR -> Icons.Outlined.StarOutline
            SWIM -> Icons.Outlined.Pool
            WAVES -> Icons.Outlined.Waves
            SAIL -> Icons.Outlined.Sailing
            WINE -> Icons.Outlined.WineBar
            FOOD -> Icons.Outlined.Restaurant
            HIKE -> Icons.Outlined.Hiking
            // The only auto-mirrored vector here, so the bike is flipped in right-to-left layouts
            // while the other icons keep their orientation.
            BIKE -> Icons.AutoMirrored.Outlined.DirectionsBike
            CAMERA -> Icons.Outlined.PhotoCamera
            VIEW -> Icons.Outlined.WbTwilight
            CAR -> Icons.Outlined.DirectionsCar
            GROUP -> Icons.Outlined.Group
            CLOCK -> Icons.Outlined.Schedule
            PLACE -> Icons.Outlined.Place
            GUIDE -> Icons.Outlined.Person
            CHECK -> Icons.Outlined.CheckCircle
            CANCELLATION -> Icons.Outlined.VerifiedUser
            WIFI -> Icons.Outlined.Wifi
            // Chosen for air conditioning amenities such as "Air conditioning" or "A/C", hence
            // AcUnit.
            SNOW -> Icons.Outlined.AcUnit
            PARKING -> Icons.Outlined.LocalParking
            FLAME -> Icons.Outlined.LocalFireDepartment
            TV -> Icons.Outlined.Tv
            WASHER -> Icons.Outlined.LocalLaundryService
            LIFT -> Icons.Outlined.Elevator
            SUN -> Icons.Outlined.WbSunny
            GARDEN -> Icons.Outlined.Yard
            // Beach amenities get BEACH, while sea frontage words resolve to WAVES instead.
            BEACH -> Icons.Outlined.BeachAccess
            PETS -> Icons.Outlined.Pets
            // Chosen for hair dryer amenities in ProductIcons.
            WIND -> Icons.Outlined.Air
            DESK -> Icons.Outlined.Desk
            LICENSE -> Icons.Outlined.Badge
            DEPOSIT -> Icons.Outlined.Lock
            FUEL -> Icons.Outlined.LocalGasStation
            GAUGE -> Icons.Outlined.Speed
            SHIELD -> Icons.Outlined.Shield
            // INFO is the fallback for requirement text that matches no rule.
            INFO -> Icons.Outlined.Info
            MUSEUM -> Icons.Outlined.AccountBalance
            ART -> Icons.Outlined.Image
        }
}
