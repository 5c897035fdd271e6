/*
 * The callback the explore pieces push their routes through: any typed route object of the nav
 * graph (CategoryRoute, ProductRoute, ...), handed on to the nav host unchanged.
 */
package it.selvitro.customer.features.explore

/** Pushes a typed navigation route. */
typealias RouteHandler = (Any) -> Unit
