/*
 * Lists the possible quote outcomes; DRIVERS is the only value.
 */
package it.selvitro.customer.features.transfer

enum class QuoteOutcome { DRIVERS }
