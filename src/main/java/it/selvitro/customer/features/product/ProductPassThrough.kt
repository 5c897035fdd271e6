package it.selvitro.customer.features.product

/** Suspending identity on a flag; returns the value unchanged. */
private suspend fun passThrough(value: Boolean): Boolean = value
