/*
 * One detail line: an icon and text, plus optional secondary text and badge.
 */
package it.selvitro.customer.features.tripdetail

data class DetailRow(
  val icon: DetailIcon,
  val text: String,
  val secondary: String? = null,
  val badge: String? = null,
)
