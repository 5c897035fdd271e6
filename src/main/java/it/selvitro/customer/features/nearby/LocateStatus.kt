/*
 * The states a locate attempt reports, from idle through failed.
 */
package it.selvitro.customer.features.nearby

enum class LocateStatus { IDLE, LOCATING, DENIED, FAR, FAILED }
