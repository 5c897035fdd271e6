/*
 * Selects one of three header layouts: large, inline or centered.
 */
package it.selvitro.customer.design

internal enum class HeaderStyle { Large, Inline, Centered }
