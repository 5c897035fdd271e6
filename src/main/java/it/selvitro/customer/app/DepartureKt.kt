@file:JvmName("DepartureKt")

package it.selvitro.customer.app

/** No coarse locator available. */
val NoLocator: CoarseLocator = object : CoarseLocator {
    override suspend fun coarse(): Pair<Double, Double>? = null
}
