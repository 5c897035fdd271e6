/*
 * Maps explore categories to the rental type their cards rent through an extension property, and
 * the JvmName annotation fixes the generated JVM class name for this top-level code.
 */
@file:JvmName("RentalNearListKt")

package it.selvitro.customer.features.explore

import it.selvitro.customer.api.RentalKind

/** The rental type this category's cards rent ([ExploreCategory.SCOOTERS] /
 *  [ExploreCategory.CARS]); null for any other category. */
val ExploreCategory.rentalKind: RentalKind?
    get() = when (this) {
        ExploreCategory.SCOOTERS -> RentalKind.SCOOTER
        ExploreCategory.CARS -> RentalKind.CAR
        else -> null
    }
