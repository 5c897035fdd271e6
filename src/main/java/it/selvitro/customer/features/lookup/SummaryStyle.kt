/*
 * Lists the two summary styles, Found and Add, in declaration order.
 */
package it.selvitro.customer.features.lookup

enum class SummaryStyle { Found, Add }
