package it.selvitro.customer.features.search

/** How a result row is laid out. */
enum class SearchRowStyle { COMPACT, CARD }
