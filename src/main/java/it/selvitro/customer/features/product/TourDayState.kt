/*
 * Marks a tour day as free, full or closed.
 */
package it.selvitro.customer.features.product

enum class TourDayState { FREE, FULL, CLOSED }
