/*
 * Defines the two calendar styles, Tour and Stay, as enum constants.
 */
package it.selvitro.customer.features.product

enum class CalendarStyle { Tour, Stay }
